package com.lanbelor.xacml.utils;

import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.issuer.AssertionIssuer;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.tmed.archive.log.ArchiveLogMessage;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.opensaml.saml2.core.Assertion;
import org.opensaml.xacml.policy.PolicySetType;
import org.opensaml.xacml.policy.PolicyType;
import org.opensaml.xacml.profile.saml.XACMLPolicyStatementType;
import org.opensaml.xml.XMLObject;
import org.w3c.dom.Element;

/**
 * Wraps XACML policies in a signed SAML 2 assertion with an xacml-saml:XACMLPolicyStatement.
 */
public class XACMLPolicyStatement {

	private final ArchiveLogMessage l;

	/**
	 * @param l	The logger, may be null
	 */
	public XACMLPolicyStatement(ArchiveLogMessage l) {
		this.l = l;
	}

	/**
	 * @param policies	XACML 2.0 Policy or PolicySet elements; they are copied, not moved
	 * @param cert	The certificate of the signing key
	 * @param key	The signing key
	 * @param issuer	The issuer of the assertion
	 * @param audienceOrDestinationUri	The audience the assertion is restricted to
	 * @param lifetimeSeconds	The lifetime of the assertion
	 * @return The signed assertion
	 * @throws XACMLUtilsException	When an element is no policy, or building or signing fails
	 */
	public Element createSignedXACMLPolicyAssertion(Element[] policies, X509Certificate cert, PrivateKey key, String issuer,
					String audienceOrDestinationUri, int lifetimeSeconds) throws XACMLUtilsException {
		try {
			AssertionIssuer ai = new AssertionIssuer(l);
			XACMLPolicyStatementType stmt = ai.build(XACMLPolicyStatementType.DEFAULT_ELEMENT_NAME_XACML20);
			// Policies and policy sets go into separate lists of the statement, so their input
			// order is lost. Policy, PolicySet, Policy comes out grouped by kind.
			for (Element p : policies) {
				// Cloned so the caller's elements stay in their own documents.
				XMLObject policy = SAML2Utils.fromElement((Element) p.cloneNode(true));
				if (policy instanceof PolicySetType) {
					stmt.getPolicySets().add((PolicySetType) policy);
				} else if (policy instanceof PolicyType) {
					stmt.getPolicies().add((PolicyType) policy);
				} else {
					// This is thrown inside the try but is not a GeneralSAMLException, so it
					// passes out unchanged before anything is built or signed.
					throw new XACMLUtilsException("Not a XACML policy: " + p.getNamespaceURI() + " " + p.getLocalName());
				}
			}
			Assertion a = ai.createAssertion(issuer, lifetimeSeconds, audienceOrDestinationUri);
			a.getStatements().add(stmt);
			return ai.sign(a, cert, cert, key);
		} catch (GeneralSAMLException e) {
			throw new XACMLUtilsException(e);
		}
	}
}
