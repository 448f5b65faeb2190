/*
 * Stand-in for the XACML policy decision point (SpiritIdentityProvider2/PDP): evaluates the
 * request context of an XACMLAuthzDecisionQuery against the policies of the query with the Sun
 * XACML PDP, and answers the decision in a signed XACMLAuthzDecisionStatement.
 */
package standin;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.soap.SOAPMessage;

import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Statement;
import org.opensaml.saml2.core.StatusCode;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.xacml.AbstractPolicy;
import com.sun.xacml.EvaluationCtx;
import com.sun.xacml.MatchResult;
import com.sun.xacml.PDP;
import com.sun.xacml.PDPConfig;
import com.sun.xacml.Policy;
import com.sun.xacml.PolicySet;
import com.sun.xacml.Target;
import com.sun.xacml.combine.DenyOverridesPolicyAlg;
import com.sun.xacml.ctx.RequestCtx;
import com.sun.xacml.ctx.ResponseCtx;
import com.sun.xacml.ctx.Result;
import com.sun.xacml.finder.AttributeFinder;
import com.sun.xacml.finder.PolicyFinder;
import com.sun.xacml.finder.PolicyFinderModule;
import com.sun.xacml.finder.PolicyFinderResult;
import com.sun.xacml.finder.impl.CurrentEnvModule;
import com.sun.xacml.finder.impl.SelectorModule;

/**
 * The decision point: XACMLAuthzDecisionQuery evaluated by com.sun.xacml.PDP
 */
class DecisionPoint extends StandIn {

	String answer(Element header, Element payload, SOAPMessage reply) throws Exception {
		Element q = find(payload, "XACMLAuthzDecisionQuery"), req = find(q, "Request");
		List<AbstractPolicy> ps = new ArrayList<AbstractPolicy>();
		for (Element p : children(q))
			if (p.getLocalName().equals("Policy"))
				ps.add(Policy.getInstance(v1(p)));
			else if (p.getLocalName().equals("PolicySet"))
				ps.add(PolicySet.getInstance(v1(p)));
		final AbstractPolicy policy = ps.size() == 1 ? ps.get(0) : new PolicySet(URI.create("urn:standin:query"),
						new DenyOverridesPolicyAlg(), new Target(null, null, null), ps);
		PolicyFinder pf = new PolicyFinder();
		pf.setModules(Collections.singleton(new PolicyFinderModule() {
			public void init(PolicyFinder f) {
			}

			public boolean isRequestSupported() {
				return true;
			}

			public PolicyFinderResult findPolicy(EvaluationCtx c) {
				MatchResult m = policy.match(c);
				return m.getResult() == MatchResult.MATCH ? new PolicyFinderResult(policy)
								: m.getResult() == MatchResult.NO_MATCH ? new PolicyFinderResult()
												: new PolicyFinderResult(m.getStatus());
			}
		}));
		AttributeFinder af = new AttributeFinder();
		af.setModules(Arrays.asList(new CurrentEnvModule(), new SelectorModule()));
		ResponseCtx rc = new PDP(new PDPConfig(af, pf, null)).evaluate(RequestCtx.getInstance(v1(req)));
		Element st = el(newDoc(), XACML_SAML, "xacml-saml:XACMLAuthzDecisionStatement", null);
		if ("true".equals(q.getAttribute("ReturnContext")))
			imp(st, req);
		Element r = el(st, XACML_CTX, "xacml-context:Response", null);
		for (Object o : rc.getResults()) {
			Result res = (Result) o;
			Element x = el(r, XACML_CTX, "xacml-context:Result", null);
			if (res.getResource() != null)
				x.setAttributeNS(null, "ResourceId", res.getResource());
			el(x, XACML_CTX, "xacml-context:Decision", Result.DECISIONS[res.getDecision()]);
			Element s = el(x, XACML_CTX, "xacml-context:Status", null);
			el(s, XACML_CTX, "xacml-context:StatusCode", null).setAttributeNS(null, "Value", (String) res.getStatus().getCode().get(0));
			if (res.getStatus().getMessage() != null)
				el(s, XACML_CTX, "xacml-context:StatusMessage", res.getStatus().getMessage());
		}
		Assertion a = assertion();
		a.getStatements().add((Statement) read(st));
		sign(a);
		put(reply, samlResponse(q.getAttribute("ID"), StatusCode.SUCCESS_URI, null, a));
		return XACML_ACTION;
	}

	/**
	 * @return A copy in the XACML 1.0 namespaces without prefixes, as sunxacml reads it, with the
	 *         XACML 2.0 Condition/Apply turned into the XACML 1.0 Condition
	 */
	private static Element v1(Element e) throws Exception {
		Document d = newDoc();
		d.appendChild(v1(d, e));
		return d.getDocumentElement();
	}

	private static Node v1(Document d, Node n) {
		if (!(n instanceof Element))
			return d.importNode(n, false);
		Element e = (Element) n;
		String ns = e.getNamespaceURI();
		boolean x = XACML.equals(ns) || XACML_CTX.equals(ns);
		ns = XACML.equals(ns) ? "urn:oasis:names:tc:xacml:1.0:policy" : XACML_CTX.equals(ns) ? "urn:oasis:names:tc:xacml:1.0:context" : ns;
		List<Element> kids = children(e);
		if (x && e.getLocalName().equals("Condition") && !e.hasAttribute("FunctionId") && kids.size() == 1
						&& kids.get(0).getLocalName().equals("Apply"))
			return d.renameNode(v1(d, kids.get(0)), ns, "Condition");
		Element c = d.createElementNS(ns, x ? e.getLocalName() : e.getNodeName());
		for (int i = 0; i < e.getAttributes().getLength(); i++)
			c.setAttributeNode((org.w3c.dom.Attr) d.importNode(e.getAttributes().item(i), false));
		for (Node k = e.getFirstChild(); k != null; k = k.getNextSibling())
			c.appendChild(v1(d, k));
		return c;
	}
}
