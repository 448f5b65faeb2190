package com.lanbelor.saml.validators;

import com.lanbelor.saml.sign.validators.DefaultSignatureValidator;
import com.tmed.archive.log.ArchiveLogMessage;

import java.security.cert.X509Certificate;

import org.joda.time.DateTime;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.xml.validation.ValidationException;

/**
 * Accepts an assertion signed by a trusted certificate whose conditions hold now.
 */
public class DefaultSAMLAssertionValidator {

	private final ArchiveLogMessage l;

	/**
	 * @param l	The logger, may be null
	 */
	public DefaultSAMLAssertionValidator(ArchiveLogMessage l) {
		this.l = l;
	}

	/**
	 * @param assertion	The assertion (marshalled or unmarshalled, so that its DOM exists)
	 * @param trustedCerts	The certificates whose signatures are accepted
	 * @throws SamlValidationException	When the signature does not verify, or now is before
	 *             NotBefore or not before NotOnOrAfter
	 */
	public void validate(Assertion assertion, X509Certificate[] trustedCerts) throws SamlValidationException {
		try {
			// Checked before the times; a missing signature also ends here, wrapped in
			// SamlValidationException.
			new DefaultSignatureValidator(l).validate(assertion.getSignature(), trustedCerts);
		} catch (ValidationException e) {
			throw new SamlValidationException("Invalid signature of assertion " + assertion.getID(), e);
		}
		Conditions c = assertion.getConditions();
		// Joda compares instants, so the local zone of now does not matter against UTC conditions.
		DateTime now = new DateTime();
		// NotBefore is inclusive and no clock skew is allowed.
		if (c != null && c.getNotBefore() != null && now.isBefore(c.getNotBefore())) {
			throw new SamlValidationException("Assertion " + assertion.getID() + " not valid before " + c.getNotBefore());
		}
		// NotOnOrAfter is exclusive: at 12:05:00 it rejects NotOnOrAfter 12:05:00. Missing
		// Conditions or bounds skip the check.
		if (c != null && c.getNotOnOrAfter() != null && !now.isBefore(c.getNotOnOrAfter())) {
			throw new SamlValidationException("Assertion " + assertion.getID() + " expired at " + c.getNotOnOrAfter());
		}
	}
}
