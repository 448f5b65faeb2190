/*
 * Checks that DefaultSAMLAssertionValidator, given the server's trusted certificates, accepts an
 * assertion issued with the server issuer certificate and key. It must refuse the assertion once
 * its NameID is edited after signing, and also when its validity has already ended.
 */
package com.lanbelor.saml;

import com.lanbelor.saml.issuer.XUASignedTokenIssuer;
import com.lanbelor.saml.validators.DefaultSAMLAssertionValidator;
import com.lanbelor.saml.validators.SamlValidationException;
import com.lanbelor.xua.configuration.server.ServerXUAConfiguration;

import org.junit.Test;
import org.opensaml.saml2.core.Assertion;
import org.w3c.dom.Element;

public class DefaultSAMLAssertionValidatorTest {

	private static final ServerXUAConfiguration CONF = ServerXUAConfiguration.getInstance();

	private static Element token(int validitySeconds) throws Exception {
		// validitySeconds is the token lifetime, so a negative value gives a token already expired
		// when it is issued.
		return new XUASignedTokenIssuer(null).createXUAToken("urn:sts", "admin", null, "urn:domain", validitySeconds,
						CONF.getIssuer_certificate(), CONF.getIssuer_signing_key(), new String[] { "urn:audience" });
	}

	private static void validate(Element token) throws Exception {
		new DefaultSAMLAssertionValidator(null).validate((Assertion) SAML2Utils.fromElement(token), CONF.getTrusted_certs());
	}

	@Test
	public void acceptsAnIssuedAssertion() throws Exception {
		validate(token(800));
	}

	@Test(expected = SamlValidationException.class)
	public void rejectsATamperedAssertion() throws Exception {
		Element token = token(800);
		// Changing the subject's NameID after signing no longer matches the signature.
		token.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "NameID").item(0).setTextContent("mallory");
		validate(token);
	}

	@Test(expected = SamlValidationException.class)
	public void rejectsAnExpiredAssertion() throws Exception {
		// With -60 the assertion expired a minute before it is validated.
		validate(token(-60));
	}
}
