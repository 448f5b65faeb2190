package com.lanbelor.saml.issuer;

import com.lanbelor.saml.signer.GeneralSAMLException;
import com.tmed.archive.log.ArchiveLogMessage;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.AuthnContext;
import org.w3c.dom.Element;

/**
 * Issues signed IHE XUA identity assertions.
 */
public class XUASignedTokenIssuer extends AssertionIssuer {

	/**
	 * @param l	The logger, may be null
	 * @throws GeneralSAMLException	When OpenSAML cannot be initialised
	 */
	public XUASignedTokenIssuer(ArchiveLogMessage l) throws GeneralSAMLException {
		super(l);
	}

	/**
	 * @param issuer	The issuer of the assertion
	 * @param subject	The NameID of the subject
	 * @param nameIdFormat	The format of the NameID, may be null
	 * @param nameQualifier	The domain of the subject's name
	 * @param validitySeconds	The lifetime of the assertion
	 * @param cert	The certificate of the signing key
	 * @param key	The signing key
	 * @param audiences	The audiences the assertion is restricted to
	 * @return The signed assertion
	 * @throws GeneralSAMLException	When building or signing fails
	 */
	public Element createXUAToken(String issuer, String subject, String nameIdFormat, String nameQualifier, int validitySeconds,
					X509Certificate cert, PrivateKey key, String[] audiences) throws GeneralSAMLException {
		// Audiences are passed on as given; null or empty means no AudienceRestriction.
		Assertion a = createAssertion(issuer, validitySeconds, audiences);
		a.setSubject(createSubject(subject, nameIdFormat, nameQualifier));
		// An identity-only token has no attribute or authorisation statement and an unspecified
		// authentication context.
		a.getAuthnStatements().add(createAuthnStatement(AuthnContext.UNSPECIFIED_AUTHN_CTX));
		// One certificate serves as both the KeyInfo and the signing credential.
		return sign(a, cert, cert, key);
	}
}
