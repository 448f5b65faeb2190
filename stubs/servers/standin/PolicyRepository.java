/*
 * Stand-in for the epSOS policy repository (SpiritIdentityProvider2/PolicyRepository): stores,
 * replaces and discards the XACML policies and policy sets of signed policy assertions sent by an
 * authorized caller, and answers XACMLPolicyQuery with a signed assertion holding those asked for.
 * It starts with the policies and policy sets of policies.xml.
 */
package standin;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.soap.SOAPMessage;

import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Statement;
import org.opensaml.saml2.core.StatusCode;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The policy repository: writes (WS-Trust with a policy token type) and policy queries, in memory
 */
class PolicyRepository extends StandIn {
	private final Map<String, Element> held = new HashMap<String, Element>();

	PolicyRepository() throws Exception {
		for (Element p : children(parse(open("policies.xml")).getDocumentElement()))
			held.put(key(p), copy(p));
	}

	/**
	 * @return The key of a policy or policy set: the element name and its id
	 */
	private static String key(Element p) {
		return p.getLocalName() + " " + p.getAttribute(p.getLocalName() + "Id");
	}

	synchronized String answer(Element header, Element payload, SOAPMessage reply) throws Exception {
		if (payload.getLocalName().equals("XACMLPolicyQuery")) {
			Map<String, Element> found = new LinkedHashMap<String, Element>();
			StringBuilder missing = new StringBuilder();
			for (Element r : children(payload))
				if (r.getLocalName().matches("Policy(Set)?IdReference")) {
					String k = r.getLocalName().replace("IdReference", "") + " " + r.getTextContent().trim();
					if (held.containsKey(k))
						found.put(k, held.get(k));
					else
						missing.append(' ').append(k);
				}
			if (missing.length() > 0) {
				put(reply, samlResponse(payload.getAttribute("ID"), StatusCode.RESPONDER_URI, "Not held:" + missing, null));
				return XACML_ACTION;
			}
			Element st = el(newDoc(), XACML_SAML, "xacml-saml:XACMLPolicyStatement", null);
			for (Element p : found.values())
				imp(st, p);
			Assertion a = assertion();
			a.getStatements().add((Statement) read(st));
			sign(a);
			put(reply, samlResponse(payload.getAttribute("ID"), StatusCode.SUCCESS_URI, null, a));
			return XACML_ACTION;
		}
		Element rst = find(payload, "RequestSecurityToken");
		String op = rst == null ? null : text(rst, "TokenType");
		Element token = header == null ? null : find(header, "Assertion"), st = rst == null ? null : find(rst, "XACMLPolicyStatement");
		String why = token == null ? "No authorizing SAML token in the header" : refusal(token);
		if (why == null && (op == null || !op.matches("urn:epsos:acs:acs:2010:(submit|update|discard)policy")))
			why = "Unknown policy operation " + op;
		if (why == null && st == null)
			why = "No XACMLPolicyStatement in the request";
		if (why == null)
			for (Element p : children(st))
				if (op.endsWith("discardpolicy"))
					held.remove(key(p));
				else
					held.put(key(p), copy(p));
		Document d = newDoc();
		el(rstr(d, WST), "urn:epsos:status", "st:Status", why).setAttribute("StatusCode",
						"urn:epsos:status:" + (why == null ? "Success" : "Deny"));
		// indented, as a pretty-printing repository writes it
		reply.getSOAPBody().addTextNode("\n\t");
		put(reply, d.getDocumentElement());
		return WST + "/RSTRC/IssueFinal";
	}
}
