package com.lanbelor.saml.issuer;

import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.tmed.archive.log.ArchiveLogMessage;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.joda.time.DateTime;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.Condition;
import org.opensaml.saml2.core.NameID;
import org.opensaml.samlext.saml2delrestrict.Delegate;
import org.opensaml.samlext.saml2delrestrict.DelegationRestrictionType;
import org.w3c.dom.Element;

/**
 * Issues signed assertions that delegate a subject's rights to a new name id.
 */
public class DelegateTokenIssuer extends AssertionIssuer {

	/** The attribute carrying the last patient contact */
	public static final String LAST_PATIENT_CONTACT = "urn:oasis:names:tc:xacml:1.0:subject:starttime";

	/**
	 * Overwritten by each issue call; it holds only the DOM of the last assertion this instance
	 * issued.
	 */
	private Element assertionElement;

	/**
	 * @param l	The logger, may be null
	 * @throws GeneralSAMLException	When OpenSAML cannot be initialised
	 */
	public DelegateTokenIssuer(ArchiveLogMessage l) throws GeneralSAMLException {
		super(l);
	}

	/**
	 * Issues the assertion: the subject, a delegation condition naming newNameId, an
	 * authentication statement and the XSPA attributes, the last patient contact and the patient
	 * id (the last two only when given).
	 * @return The signed assertion; {@link #getAssertionElement()} gives its DOM
	 * @throws GeneralSAMLException	When building or signing fails
	 */
	public Assertion issue(int lifetime, String authnContextClassRef, String nameIdFormat, String subject, String newNameId,
					X509Certificate issuerCert, String issuerUri, String[] audienceRestrictions, String role, String organization,
					String organizationId, String purposeOfUse, X509Certificate signingCert, PrivateKey signingKey,
					DateTime lastPatientContactInfo, String patientId) throws GeneralSAMLException {
		Assertion a = createAssertion(issuerUri, lifetime, audienceRestrictions);
		a.setSubject(createSubject(subject, nameIdFormat, null));

		// The type builder with the generic Condition element name marshals it as a Condition with
		// xsi:type DelegationRestrictionType.
		DelegationRestrictionType restriction = (DelegationRestrictionType) bf.getBuilder(DelegationRestrictionType.TYPE_NAME)
						.buildObject(Condition.DEFAULT_ELEMENT_NAME, DelegationRestrictionType.TYPE_NAME);
		Delegate delegate = build(Delegate.DEFAULT_ELEMENT_NAME);
		NameID delegatee = build(NameID.DEFAULT_ELEMENT_NAME);
		delegatee.setValue(newNameId);
		delegate.setNameID(delegatee);
		restriction.getDelegates().add(delegate);
		// createAssertion always sets Conditions, so this is not null.
		a.getConditions().getConditions().add(restriction);

		a.getAuthnStatements().add(createAuthnStatement(authnContextClassRef));
		AttributeStatement as = build(AttributeStatement.DEFAULT_ELEMENT_NAME);
		addAttribute(as, SAML2Utils.ROLE, role);
		addAttribute(as, SAML2Utils.ORGANIZATION, organization);
		addAttribute(as, SAML2Utils.ORGANIZATION_ID, organizationId);
		addAttribute(as, SAML2Utils.PURPOSE_OF_USE, purposeOfUse);
		// Joda's toString gives ISO 8601 with offset; a null contact leaves the attribute out.
		addAttribute(as, LAST_PATIENT_CONTACT, lastPatientContactInfo == null ? null : lastPatientContactInfo.toString());
		addAttribute(as, SAML2Utils.RESOURCE_ID, patientId);
		a.getAttributeStatements().add(as);

		// Signing marshals the assertion, so the returned OpenSAML object carries this signed DOM.
		assertionElement = sign(a, issuerCert, signingCert, signingKey);
		return a;
	}

	/**
	 * @return The DOM of the assertion issued last
	 */
	public Element getAssertionElement() {
		return assertionElement;
	}
}
