package com.lanbelor.security.soap;

import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xml.writer.XmlSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

import javax.security.auth.callback.CallbackHandler;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.ws.security.WSConstants;
import org.apache.ws.security.WSEncryptionPart;
import org.apache.ws.security.WSSConfig;
import org.apache.ws.security.WSSecurityEngine;
import org.apache.ws.security.WSSecurityEngineResult;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.components.crypto.Merlin;
import org.apache.ws.security.message.WSSecEncrypt;
import org.apache.ws.security.message.WSSecHeader;
import org.apache.ws.security.message.WSSecSignature;
import org.apache.ws.security.message.WSSecTimestamp;
import org.apache.ws.security.message.WSSecUsernameToken;
import org.apache.ws.security.message.token.Timestamp;
import org.apache.ws.security.util.WSSecurityUtil;
import org.apache.xml.security.algorithms.MessageDigestAlgorithm;
import org.apache.xml.security.signature.XMLSignature;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.xml.io.MarshallingException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Converts SOAP messages to and from DOM and adds or checks their WS-Security header (through
 * WSS4J). The instance methods change the document passed in place and return it; a SAAJ
 * document is copied to a plain DOM first and the changed copy is returned.
 */
public class SoapSecurity {
	/**
	 * The SOAP 1.2 envelope namespace; toSoap treats a root in any other namespace as SOAP 1.1.
	 */
	private static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";
	/**
	 * Password under which signSoapNHIN stores the key in its in-memory key store and then reads
	 * it back, so both uses must agree.
	 */
	private static final char[] KEY_PW = "nhin".toCharArray();

	/**
	 * Set by verifySecurityHeader; an instance holds the result of only its last verification.
	 */
	private Timestamp timestamp;

	static {
		// WSS4J is initialised once per class load, before any builder or the security engine is
		// used.
		WSSConfig.init();
	}

	/**
	 * @param message
	 *            A SOAP message
	 * @return Its envelope as a namespace aware DOM document
	 * @throws SoapSecurityException
	 */
	public static Document toDocument(SOAPMessage message) throws SoapSecurityException {
		try {
			// Writing the envelope out and parsing it again gives a plain DOM detached from the
			// SAAJ message.
			return parse(serialize(message.getSOAPPart().getEnvelope()));
		} catch (SOAPException | ParserConfigurationException | SAXException | IOException e) {
			throw new SoapSecurityException(e);
		}
	}

	/**
	 * @param envelope
	 *            A SOAP envelope document
	 * @return A message of the SOAP version of the envelope's namespace, holding a copy of it
	 * @throws SOAPException
	 */
	public static SOAPMessage toSoap(Document envelope) throws SOAPException {
		// The SOAP version follows the root namespace, and the Content-Type must match it
		// (application/soap+xml for 1.2, text/xml for 1.1) for the factory to read the stream.
		boolean soap12 = SOAP12.equals(envelope.getDocumentElement().getNamespaceURI());
		MimeHeaders mh = new MimeHeaders();
		mh.addHeader("Content-Type", soap12 ? "application/soap+xml; charset=utf-8" : "text/xml; charset=utf-8");
		try {
			return MessageFactory.newInstance(soap12 ? SOAPConstants.SOAP_1_2_PROTOCOL : SOAPConstants.SOAP_1_1_PROTOCOL)
							.createMessage(mh, new ByteArrayInputStream(serialize(envelope)));
		} catch (IOException e) {
			throw new SOAPException(e);
		}
	}

	/**
	 * @param doc
	 *            A document
	 * @return A copy of it, written out and parsed again
	 * @throws SoapSecurityException
	 */
	public static Document workaround(Document doc) throws SoapSecurityException {
		try {
			// Changes to the copy do not reach the document passed in.
			return parse(serialize(doc));
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new SoapSecurityException(e);
		}
	}

	/**
	 * Adds a wsu:Timestamp created now to the wsse:Security header
	 * 
	 * @param envelope
	 *            The SOAP envelope
	 * @param seconds
	 *            How long it is valid
	 * @return The envelope
	 * @throws SoapSecurityException
	 */
	public Document addTimestamp(Document envelope, int seconds) throws SoapSecurityException {
		// For a SAAJ input this is a new copy, so callers must use the returned document.
		envelope = plain(envelope);
		WSSecTimestamp ts = new WSSecTimestamp();
		// The Expires time is the creation time plus this many seconds.
		ts.setTimeToLive(seconds);
		return ts.build(envelope, header(envelope));
	}

	/**
	 * Adds a wsse:UsernameToken with the password as text
	 * 
	 * @see #addUsernameTokenDigest(Document, String, String)
	 */
	public Document addUsernameTokenPlain(Document envelope, String user, String password) throws SoapSecurityException {
		return usernameToken(envelope, user, password, WSConstants.PASSWORD_TEXT);
	}

	/**
	 * Adds a wsse:UsernameToken with a password digest, nonce and creation time
	 * 
	 * @param envelope
	 *            The SOAP envelope
	 * @param user
	 *            The user name
	 * @param password
	 *            The password
	 * @return The envelope
	 * @throws SoapSecurityException
	 */
	public Document addUsernameTokenDigest(Document envelope, String user, String password) throws SoapSecurityException {
		return usernameToken(envelope, user, password, WSConstants.PASSWORD_DIGEST);
	}

	/**
	 * Puts a SAML assertion first in the wsse:Security header
	 * 
	 * @param envelope
	 *            The SOAP envelope
	 * @param assertion
	 *            The assertion
	 * @return The envelope
	 * @throws SoapSecurityException
	 */
	public Document addSamlToken(Document envelope, Assertion assertion) throws SoapSecurityException {
		envelope = plain(envelope);
		try {
			// An assertion that already has a DOM is used as it is; otherwise it is marshalled
			// now, which needs the OpenSAML configuration loaded.
			Element el = assertion.getDOM() != null ? assertion.getDOM() : org.opensaml.xml.Configuration
							.getMarshallerFactory().getMarshaller(assertion).marshall(assertion);
			// importNode copies the assertion into this document, and prepending puts it before
			// any element already in the header, e.g. a timestamp added earlier.
			WSSecurityUtil.prependChildElement(header(envelope).getSecurityHeader(), (Element) envelope.importNode(el, true));
			return envelope;
		} catch (MarshallingException e) {
			throw new SoapSecurityException(e);
		}
	}

	/**
	 * Signs an element of the envelope (NHIN style): the ds:Signature refers to its key by a
	 * wsse:KeyIdentifier holding the ID of the SAML assertion
	 * 
	 * @param envelope
	 *            The SOAP envelope
	 * @param assertion
	 *            The assertion that names the key
	 * @param cert
	 *            The certificate of the key
	 * @param key
	 *            The signing key
	 * @param refLocalName
	 *            The local name of the element to sign
	 * @param refNamespace
	 *            Its namespace
	 * @return The envelope
	 * @throws SoapSecurityException
	 */
	public Document signSoapNHIN(Document envelope, Assertion assertion, X509Certificate cert, PrivateKey key,
					String refLocalName, String refNamespace) throws SoapSecurityException {
		envelope = plain(envelope);
		try {
			KeyStore ks = KeyStore.getInstance("JKS");
			// Loading with null makes an empty store; setKeyEntry fails on a store that was never
			// loaded.
			ks.load(null, null);
			ks.setKeyEntry("nhin", key, KEY_PW, new Certificate[] { cert });
			Merlin crypto = new Merlin();
			crypto.setKeyStore(ks);
			WSSecSignature sig = new WSSecSignature();
			// Alias and password must equal those given to setKeyEntry, or the signer can not find
			// the key.
			sig.setUserInfo("nhin", new String(KEY_PW));
			sig.setSignatureAlgorithm(XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256);
			sig.setDigestAlgo(MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256);
			// The key is named by the assertion ID with the SAML 2 value type rather than by the
			// certificate.
			sig.setKeyIdentifierType(WSConstants.CUSTOM_KEY_IDENTIFIER);
			sig.setCustomTokenValueType(WSConstants.WSS_SAML2_KI_VALUE_TYPE);
			sig.setCustomTokenId(assertion.getID());
			// Only the element with this local name and namespace is referenced by the signature.
			sig.setParts(Collections.singletonList(new WSEncryptionPart(refLocalName, refNamespace, "")));
			return sig.build(envelope, crypto, header(envelope));
		} catch (GeneralSecurityException | IOException | WSSecurityException e) {
			throw new SoapSecurityException(e);
		}
	}

	/**
	 * Encrypts the content of the SOAP Body for the holder of a certificate
	 * 
	 * @param envelope
	 *            The SOAP envelope
	 * @param cert
	 *            The certificate of the recipient
	 * @return The envelope
	 * @throws SoapSecurityException
	 */
	public Document encryptSoapBody(Document envelope, X509Certificate cert) throws SoapSecurityException {
		envelope = plain(envelope);
		try {
			WSSecEncrypt enc = new WSSecEncrypt();
			enc.setUseThisCert(cert);
			// No crypto is passed; the symmetric key is encrypted for the certificate set above.
			return enc.build(envelope, null, header(envelope));
		} catch (WSSecurityException e) {
			throw new SoapSecurityException(e);
		}
	}

	/**
	 * Processes the wsse:Security header: checks its timestamp, signatures and username tokens,
	 * and remembers the timestamp
	 * 
	 * @param envelope
	 *            The SOAP envelope
	 * @param passwords
	 *            Gives the passwords of username tokens, may be null when there are none
	 * @throws SoapSecurityException
	 *             If a check fails or there is no timestamp
	 */
	public void verifySecurityHeader(Document envelope, CallbackHandler passwords) throws SoapSecurityException {
		// Cleared first, so a failed check leaves no timestamp from an earlier call.
		timestamp = null;
		try {
			// The null actor selects the security header that has no actor.
			List<WSSecurityEngineResult> results = new WSSecurityEngine().processSecurityHeader(envelope, null, passwords, null);
			// Results are null when there is no security header; if several timestamps are found,
			// the last one is kept.
			for (int i = 0; results != null && i < results.size(); i++)
				if (results.get(i).get(WSSecurityEngineResult.TAG_TIMESTAMP) != null)
					timestamp = (Timestamp) results.get(i).get(WSSecurityEngineResult.TAG_TIMESTAMP);
		} catch (WSSecurityException e) {
			throw new SoapSecurityException(e);
		}
		// A header without a timestamp, or no header at all, fails here.
		if (timestamp == null)
			throw new SoapSecurityException("No timestamp in the security header");
	}

	/**
	 * @return The timestamp found by the last {@link #verifySecurityHeader(Document, CallbackHandler)}
	 */
	public Timestamp getTimestampResult() {
		return timestamp;
	}

	private Document usernameToken(Document envelope, String user, String password, String type)
					throws SoapSecurityException {
		envelope = plain(envelope);
		WSSecUsernameToken ut = new WSSecUsernameToken();
		ut.setPasswordType(type);
		ut.setUserInfo(user, password);
		return ut.build(envelope, header(envelope));
	}

	/**
	 * SAAJ documents are copied and the copy is changed and returned; other documents are changed
	 * in place.
	 */
	private static Document plain(Document doc) throws SoapSecurityException {
		return doc instanceof javax.xml.soap.Node ? workaround(doc) : doc;
	}

	private WSSecHeader header(Document envelope) throws SoapSecurityException {
		// insertSecurityHeader reuses an existing wsse:Security header or adds one, so repeated
		// add calls fill a single header.
		WSSecHeader h = new WSSecHeader();
		try {
			h.insertSecurityHeader(envelope);
		} catch (WSSecurityException e) {
			throw new SoapSecurityException(e);
		}
		return h;
	}

	private static byte[] serialize(Node node) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new XmlSerializer().serialize(node, out);
		return out.toByteArray();
	}

	private static Document parse(byte[] xml) throws ParserConfigurationException, SAXException, IOException {
		return new XmlReader().read(new ByteArrayInputStream(xml));
	}
}
