package com.lanbelor.saml.sign.validators;

import com.tmed.archive.log.ArchiveLogMessage;

import java.security.cert.X509Certificate;

import org.opensaml.security.SAMLSignatureProfileValidator;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureValidator;
import org.opensaml.xml.validation.ValidationException;

/**
 * Checks a SAML signature against the profile and against a set of trusted certificates.
 */
public class DefaultSignatureValidator {

	private final ArchiveLogMessage l;

	/**
	 * @param l	The logger, may be null
	 */
	public DefaultSignatureValidator(ArchiveLogMessage l) {
		this.l = l;
	}

	/**
	 * @param signature	The signature of a marshalled or unmarshalled SAML object
	 * @param trustedCerts	The certificates whose keys are accepted
	 * @throws ValidationException	When the signature is missing, breaks the SAML profile or
	 *             verifies with none of the certificates
	 */
	public void validate(Signature signature, X509Certificate[] trustedCerts) throws ValidationException {
		if (signature == null) {
			throw new ValidationException("No signature");
		}
		// Runs once, before any key is tried; a profile failure propagates without trying the
		// certificates.
		new SAMLSignatureProfileValidator().validate(signature);
		for (X509Certificate cert : trustedCerts) {
			try {
				// The credential needs only the certificate's public key; a null private key
				// suffices for verifying.
				new SignatureValidator(SecurityHelper.getSimpleCredential(cert, null)).validate(signature);
				if (l != null && l.shouldLogFinest()) {
					l.addFinest("Signature verified with " + cert.getSubjectX500Principal());
				}
				// The first certificate that verifies ends the search.
				return;
			} catch (ValidationException e) {
				// try the next certificate
			}
		}
		// An empty certificate array also ends here.
		throw new ValidationException("The signature does not verify with any trusted certificate");
	}
}
