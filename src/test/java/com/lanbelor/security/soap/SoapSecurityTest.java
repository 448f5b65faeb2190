/*
 * Checks the WS-Security header of SoapSecurity. A message with a password-digest username token
 * and a timestamp is serialised to SOAP and back, then passes verification with a callback giving
 * the same password. A timestamp moved into the past fails verification.
 */
package com.lanbelor.security.soap;

import static org.junit.Assert.assertTrue;

import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.ws.security.WSPasswordCallback;
import org.junit.Test;
import org.w3c.dom.Document;

public class SoapSecurityTest {
	private static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";

	private static Document envelope() throws Exception {
		// A namespace-aware builder, so createElementNS gives a proper namespaced element.
		Document body = DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder().newDocument();
		body.appendChild(body.createElementNS("urn:t", "t:Req"));
		return SoapSecurity.toDocument(new SoapMessageCreator().createSoap(new SoapParameter(new SoapEndpoint(
						"http://127.0.0.1/x", "SOAP 1.2 Protocol"), "urn:act"), body));
	}

	@Test
	public void digestTokenAndTimestampPassVerification() throws Exception {
		SoapSecurity sec = new SoapSecurity();
		Document doc = envelope();
		// The token is added first and the 60-second timestamp goes onto the document that call
		// returns.
		sec.addTimestamp(sec.addUsernameTokenDigest(doc, "admin", "a"), 60);
		// Gives every callback the password used for the digest, so the verifier can recompute it;
		// the cast means only WSPasswordCallback instances are expected.
		CallbackHandler passwords = cbs -> {
			for (Callback c : cbs)
				((WSPasswordCallback) c).setPassword("a");
		};
		SoapSecurity verifier = new SoapSecurity();
		verifier.verifySecurityHeader(SoapSecurity.toDocument(SoapSecurity.toSoap(doc)), passwords);
		assertTrue(verifier.getTimestampResult().getExpires().getTime() > System.currentTimeMillis());
	}

	@Test(expected = SoapSecurityException.class)
	public void expiredTimestampFailsVerification() throws Exception {
		SoapSecurity sec = new SoapSecurity();
		Document doc = sec.addTimestamp(envelope(), 60);
		// Both fields are set to a fixed instant long past, one minute apart, so the timestamp is
		// expired; with no token present the handler can be null.
		doc.getElementsByTagNameNS(WSU, "Created").item(0).setTextContent("2000-01-01T00:00:00Z");
		doc.getElementsByTagNameNS(WSU, "Expires").item(0).setTextContent("2000-01-01T00:01:00Z");
		sec.verifySecurityHeader(doc, null);
	}
}
