/*
 * Integration test that submits a large policy file through PolicyUtilsClient with a freshly
 * signed XUA token, then retrieves a policy set by id and combines it into a new set, printing how
 * long each step takes. It has no assertions, so it passes unless a call throws.
 */
package com.lanbelor.ws.XACML.client;

import com.lanbelor.junit.TestTools;
import com.lanbelor.pr.ConversationException;
import com.lanbelor.pr.PolicyUtilsClient;
import com.lanbelor.pr.PolicyUtilsException;
import com.lanbelor.pr.UnableToRetrievePolicyException;
import com.lanbelor.saml.issuer.XUASignedTokenIssuer;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.lanbelor.xacml.utils.XACMLUtilsException;
import com.lanbelor.xml.reader.XmlReader;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.log.base.Action;
import com.tmed.log.util.LogFactory;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.logging.Level;

import javax.xml.parsers.ParserConfigurationException;

import org.junit.Test;
import org.opensaml.xml.signature.SignatureException;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * This tests a big policy
 * 
 */
public class TestBigPolicy extends TestTools {
	@Test
	public void testBigPolicy() throws ParserConfigurationException, SAXException, IOException,
					KeyStoreException, NoSuchAlgorithmException, CertificateException,
					GeneralSAMLException, PolicyUtilsException, UnrecoverableKeyException,
					XACMLUtilsException, SignatureException, ConversationException,
					UnableToRetrievePolicyException {
		Element policy = getPolicy();
		X509Certificate cert = getCert();
		PrivateKey key = getKey();
		// The submit time covers creating the logger, the client and the token as well as the
		// submit call, because the clock starts before all of them.
		long start = System.currentTimeMillis();
		ArchiveLogMessage l = new ArchiveLogMessage(new Action("A"), "A", "A");
		LogFactory.getAuditLogger("A").setLevel(Level.parse("INFO"));

		PolicyUtilsClient pu = PolicyUtilsClient.getInstance(l, "SPIRIT_POLICY_REPOSITORY");
		XUASignedTokenIssuer s = new XUASignedTokenIssuer(l);

		// The token is signed with the keystore's server1 certificate and key and is passed as the
		// authentication token for the submit.
		Element token = s.createXUAToken("urn:example-vendor:sts", "admin", null,
						"urn:example-vendor", 800, cert, key,
						new String[] { "urn:example-vendor:polrep" });

		pu.submitPolicy(policy, token);

		long end = System.currentTimeMillis();
		long time = end - start;
		System.out.println("Submit policy took: " + time);

		start = System.currentTimeMillis();

		// The fetched sets are combined under permit-overrides into a new set with the id
		// newPolicySetId.
		pu.retrievePolicySetsAndCreatePolicySet(
						new String[] { "EH112883381446791-2.16.840.1.113883.2.16.3.1.3.100.901.1.1.3.1-2.16.840.1.113883.2.16.3.1.3.100" },
						"urn:oasis:names:tc:xacml:1.0:policy-combining-algorithm:permit-overrides",
						"newPolicySetId");

		end = System.currentTimeMillis();
		time = end - start;
		System.out.println("Retrieve policy took: " + time);

	}

	/**
	 * Loads the test policy through TestTools and returns its root element.
	 */
	public Element getPolicy() throws ParserConfigurationException, SAXException, IOException {
		XmlReader reader = new XmlReader();
		return reader.read(getInputStream("testData/bigpolicy.xml")).getDocumentElement();
	}

	private X509Certificate getCert() throws KeyStoreException, NoSuchAlgorithmException,
					CertificateException, IOException {
		// getCert and getKey each load the keystore separately; try-with-resources closes the
		// stream even when loading fails.
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = getInputStream("testData/test_keystore_server1.jks")) {
			ks.load(in, "KEYSTORE_PASSWORD".toCharArray());
		}
		return (X509Certificate) ks.getCertificate("server1");
	}

	private PrivateKey getKey() throws KeyStoreException, UnrecoverableKeyException,
					NoSuchAlgorithmException, CertificateException, IOException {
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = getInputStream("testData/test_keystore_server1.jks")) {
			ks.load(in, "KEYSTORE_PASSWORD".toCharArray());
		}
		// The key entry uses the same password as the store itself.
		return (PrivateKey) ks.getKey("server1", "KEYSTORE_PASSWORD".toCharArray());
	}
}
