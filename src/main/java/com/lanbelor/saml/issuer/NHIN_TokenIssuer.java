package com.lanbelor.saml.issuer;

import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.lanbelor.xua.configuration.server.ServerXUAConfiguration;
import com.tmed.archive.log.ArchiveLogMessage;

import java.security.cert.X509Certificate;

import org.opensaml.saml2.core.Action;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AuthnContext;
import org.opensaml.saml2.core.AuthzDecisionStatement;
import org.opensaml.saml2.core.DecisionTypeEnumeration;
import org.opensaml.saml2.core.NameIDType;
import org.w3c.dom.Element;

/**
 * Issues NHIN-profile assertions, signed with the issuer key of the server configuration.
 */
public class NHIN_TokenIssuer extends AssertionIssuer {

	/**
	 * @param l	The logger, may be null
	 * @throws GeneralSAMLException	When OpenSAML cannot be initialised
	 */
	public NHIN_TokenIssuer(ArchiveLogMessage l) throws GeneralSAMLException {
		super(l);
	}

	/**
	 * @param subjectDN	The X.509 subject name of the user
	 * @param subjectName	The name of the user
	 * @param resourceId	The patient id, added only when not null
	 * @param cert	The certificate of the issuer signing key of the server configuration
	 * @param wsaTo	The resource of the authorisation decision
	 * @param action	The permitted action on the resource
	 * @return The signed assertion
	 * @throws GeneralSAMLException	When building or signing fails
	 */
	public Element issueNHIN(String subjectDN, String subjectName, String role, String organization, String organizationId,
					String purposeOfUse, String homeCommunityId, String resourceId, X509Certificate cert, String wsaTo, String action)
					throws GeneralSAMLException {
		ServerXUAConfiguration conf = ServerXUAConfiguration.getInstance();
		// No audiences are passed, so there is no AudienceRestriction. The issuer URI and the
		// lifetime come from the server configuration.
		Assertion a = createAssertion(conf.getIssue_uri(), conf.getAssertion_lifetime());
		// The subject is named by its X.509 subject name, matching the X.509 authentication
		// context.
		a.setSubject(createSubject(subjectDN, NameIDType.X509_SUBJECT, null));
		a.getAuthnStatements().add(createAuthnStatement(AuthnContext.X509_AUTHN_CTX));

		// Each null argument leaves its attribute out.
		AttributeStatement as = build(AttributeStatement.DEFAULT_ELEMENT_NAME);
		addAttribute(as, "urn:oasis:names:tc:xspa:1.0:subject:subject-id", subjectName);
		addAttribute(as, SAML2Utils.ROLE, role);
		addAttribute(as, SAML2Utils.ORGANIZATION, organization);
		addAttribute(as, SAML2Utils.ORGANIZATION_ID, organizationId);
		addAttribute(as, SAML2Utils.PURPOSE_OF_USE, purposeOfUse);
		addAttribute(as, "urn:nhin:names:saml:homeCommunityId", homeCommunityId);
		addAttribute(as, SAML2Utils.RESOURCE_ID, resourceId);
		a.getAttributeStatements().add(as);

		// A PERMIT decision on the wsaTo resource for one action in the RWEDC namespace.
		AuthzDecisionStatement ads = build(AuthzDecisionStatement.DEFAULT_ELEMENT_NAME);
		ads.setDecision(DecisionTypeEnumeration.PERMIT);
		ads.setResource(wsaTo);
		Action act = build(Action.DEFAULT_ELEMENT_NAME);
		act.setNamespace(Action.RWEDC_NS_URI);
		act.setAction(action);
		ads.getActions().add(act);
		a.getAuthzDecisionStatements().add(ads);

		// One certificate fills both the KeyInfo and the credential; the key is the configured
		// issuer signing key.
		return sign(a, cert, cert, conf.getIssuer_signing_key());
	}
}
