/*
 * Issues a WS-Trust RequestSecurityToken to the configured STS and extracts the issued SAML 2.0
 * assertion from the reply. The setters supply credentials, configuration, logger and AppliesTo
 * values. send then builds the body, has createSoapMessage wrap it in a SOAP 1.2 envelope with a
 * UsernameToken digest and a timestamp, posts it, and checks the response security header.
 * getSAMLAssertionsFromBody walks Body, RequestSecurityTokenResponseCollection and
 * RequestSecurityTokenResponse, checking token type, lifetime, Context and attached reference, and
 * keeps the unmarshalled assertion for getSAMLAssertion. The messageId field links the two halves:
 * createSoapMessage sets it, and the parser requires the response Context to equal it.
 */
package com.lanbelor.ws.XUA.client.default_request;

import com.lanbelor.security.soap.SoapSecurity;
import com.lanbelor.security.soap.SoapSecurityException;
import com.lanbelor.soap.SoapClient;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.exception.SoapFaultException;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.soap.util.SoapMessagePrinter;
import com.lanbelor.ws.trust.client.RequestSecurityTokenException;
import com.lanbelor.xml.writer.XmlSerializer;
import com.lanbelor.xua.configuration.client.WSTrustConfigurationContainer;
import com.tmed.archive.log.ArchiveLogMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.joda.time.DateTime;
import org.opensaml.Configuration;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.xml.io.Unmarshaller;
import org.opensaml.xml.io.UnmarshallerFactory;
import org.opensaml.xml.io.UnmarshallingException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Build the RequestSecurityToken message adhering to the WS-Trust profile specification 
 * 
 *  This class only supports the standard UsernameToken + Timestamp security. Pwd as Digest.
 */
public class DefaultRequestEnvelope extends SoapClient {
	private String username;
	private String password;
	/**
	 * Supplies the STS URL that is used both as the SOAP endpoint in the request parameters and as
	 * the target of request.
	 */
	private WSTrustConfigurationContainer conf;
	private ArchiveLogMessage l;
	private String[] appliesTo;
	/**
	 * Holds the ID of the latest request, in the form "uuid:" plus a random UUID; a response whose
	 * RSTR Context differs is rejected.
	 */
	private String messageId;
	/**
	 * Set as a side effect of parsing a response; it stays null until a send call reaches a
	 * successful unmarshall.
	 */
	private Assertion samlAssertion;

	public DefaultRequestEnvelope() throws ParserConfigurationException {
		super();

	}

	/**
	 * setLogger, setConfiguration, setAppliesTo, setUsername and setPassword must be called first,
	 * because l and conf are dereferenced without null checks. Returns a one-element array holding
	 * the DOM Assertion element; the same assertion, unmarshalled, is then available from
	 * getSAMLAssertion.
	 */
	public Element[] send() throws ParserConfigurationException, IOException, SOAPException, TransformerConfigurationException, SoapSecurityException,
			TransformerException, RequestSecurityTokenException, SoapFaultException {

		if (l.shouldLogFinest()) {
			l.addFinest("Creating the body");
		}

		DefaultRequestBody body_builder = new DefaultRequestBody();
		Document body = body_builder.createBody(appliesTo);

		if (l.shouldLogFinest()) {
			l.addFinest("Body created");
			// Serializing the body is extra work, so it happens only when finest logging is
			// enabled.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			XmlSerializer serializer = new XmlSerializer();
			serializer.serialize(body, baos);
			l.addFinest(baos.toString());

		}

		if (l.shouldLogFinest()) {
			l.addFinest("Starting the conversation with: " + conf.getSts_url());
		}

		// createSoapMessage runs before request, so messageId is already set when the response is
		// parsed below.
		SOAPMessage response = request(createSoapMessage(body), conf.getSts_url());

		if (l.shouldLogFinest()) {
			SoapMessagePrinter printer = SoapMessagePrinter.getInstance();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			printer.printMessage(response, "Response", baos);
			l.addFinest("Back from the conversation: response is:  " + baos.toString());
		}

		Document responseAsDocument = SoapSecurity.toDocument(response);
		SoapSecurity sec = new SoapSecurity();
		// The response security header is verified before anything is read from the body, so a
		// failure there ends send without extracting an assertion.
		sec.verifySecurityHeader(responseAsDocument, null);

		sec.getTimestampResult();

		// the timestamp is valid
		if (l.shouldLogFinest()) {
			l.addFinest(sec.getTimestampResult().getExpires().toString());
			l.addFinest("The security token is not expired");
		}

		// Extract the assertion from the response.
		Element assertion = this.getSAMLAssertionsFromBody(responseAsDocument);

		Element[] ret_el = new Element[1];
		ret_el[0] = assertion;

		return ret_el;

	}

	/**
	 * Each structural check throws RequestSecurityTokenException on a mismatch. On success the
	 * method returns the DOM Assertion element and sets samlAssertion.
	 */
	private Element getSAMLAssertionsFromBody(Document responseAsDocument) throws RequestSecurityTokenException {
		Element foundAssertion = null;
		UnmarshallerFactory unmf = Configuration.getUnmarshallerFactory();

		// Only SOAP 1.2 envelopes are understood, and exactly one Body element must be present.
		// Zero or two Body elements both end in "Unable to understand the SOAP Response".
		NodeList nl = responseAsDocument.getElementsByTagNameNS("http://www.w3.org/2003/05/soap-envelope", "Body");
		if (nl != null && nl.getLength() == 1) {

			// Get the body
			Element body = (Element) nl.item(0);

			// Get the RSTRC
			Element rstrc = (Element) body.getFirstChild();

			// The first child node of Body is cast to Element, so the collection must come first
			// with no text or whitespace node before it.
			if (rstrc != null && rstrc.getLocalName().equals("RequestSecurityTokenResponseCollection")
					&& rstrc.getNamespaceURI().equals("http://docs.oasis-open.org/ws-sx/ws-trust/200512")) {

				// Get the RSTR
				Element rstr = (Element) rstrc.getFirstChild();

				// Only the first RSTR in the collection is read; any later RSTR elements are
				// ignored.
				if (rstr != null && rstr.getLocalName().equals("RequestSecurityTokenResponse")
						&& rstr.getNamespaceURI().equals("http://docs.oasis-open.org/ws-sx/ws-trust/200512")) {

					// Compare the messageID and the Context. Must stay the same.
					String context = rstr.getAttribute("Context");

					// getAttribute returns an empty string for a missing Context, which can never
					// equal a "uuid:" ID, so a missing Context is rejected as a mismatch.
					if (!messageId.equals(context)) {
						throw new RequestSecurityTokenException("The message ID is not equal to the context");
					}

					// Is there an assertion here?
					NodeList rstr_nl = rstr.getChildNodes();

					int rstr_nl_len = rstr_nl.getLength();

					if (rstr_nl_len == 0) {
						throw new RequestSecurityTokenException("No children RSTR found");
					}

					Unmarshaller unm;

					String reference = null;
					boolean found_tt = false;
					boolean found_lt = false;

					// Every child node is cast to Element and matched against three names:
					// TokenType, Lifetime and RequestedAttachedReference. Elements with other
					// names pass through unchanged.
					for (int i = 0; i < rstr_nl_len; i++) {

						Element t = (Element) rstr_nl.item(i);

						if (t.getLocalName().equals("TokenType") && t.getNamespaceURI().equals("http://docs.oasis-open.org/ws-sx/ws-trust/200512")) {
							if (!t.getTextContent().equals("urn:oasis:names:tc:SAML:2.0:assertion")) {
								throw new RequestSecurityTokenException("The value of the TokenType: " + t.getTextContent() + " is unknown");
							} else {
								found_tt = true;
							}
						}

						if (t.getLocalName().equals("Lifetime") && t.getNamespaceURI().equals("http://docs.oasis-open.org/ws-sx/ws-trust/200512")) {
							NodeList nl_childs_life = t.getChildNodes();
							// Lifetime must hold exactly two child nodes, read as the wsu Created
							// and Expires values.
							if (nl_childs_life.getLength() != 2) {
								throw new RequestSecurityTokenException("Unable to get the value of the lifetime element");
							}

							DateTime cDt = null;
							DateTime eDt = null;
							for (int j = 0; j < nl_childs_life.getLength(); j++) {
								Element y = (Element) nl_childs_life.item(j);

								if (y.getLocalName().equals("Created")
										&& y.getNamespaceURI().equals(
												"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd")) {
									cDt = new DateTime(y.getTextContent());
								}

								if (y.getLocalName().equals("Expires")
										&& y.getNamespaceURI().equals(
												"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd")) {
									eDt = new DateTime(y.getTextContent());
								}
							}

							// The token must be valid now. For example, with Created 10:00 and
							// Expires 11:00, a check at 10:30 passes, while a check at 09:59 fails
							// as not yet valid and a check at 11:01 fails as expired.
							DateTime dtNow = new DateTime();

							if (cDt.isAfter(dtNow)) {
								throw new RequestSecurityTokenException("The token is not yet valid");
							}

							if (eDt.isBefore(dtNow)) {
								throw new RequestSecurityTokenException("The token is expired");
							}

							found_lt = true;
						}

						if (t.getLocalName().equals("RequestedAttachedReference")
								&& t.getNamespaceURI().equals("http://docs.oasis-open.org/ws-sx/ws-trust/200512")) {
							NodeList nl_rar = t.getChildNodes();
							// Expected nesting is RequestedAttachedReference, then one
							// SecurityTokenReference, then one Reference whose text names the
							// assertion ID.
							if (nl_rar.getLength() != 1) {
								throw new RequestSecurityTokenException("Unable to understand the RequestedAttachedReference");
							}

							Element h = (Element) nl_rar.item(0);

							if (!h.getLocalName().equals("SecurityTokenReference")
									|| !h.getNamespaceURI().equals(
											"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd")) {
								throw new RequestSecurityTokenException("No SecurityTokenReference found");
							}

							NodeList nl_str = h.getChildNodes();
							if (nl_str.getLength() != 1) {
								throw new RequestSecurityTokenException(
										"Unable to understand the Reference of the SecurityTokenReference");
							}

							Element r = (Element) nl_str.item(0);
							if (!r.getLocalName().equals("Reference")
									|| !r.getNamespaceURI().equals(
											"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd")) {
								throw new RequestSecurityTokenException("No Reference found");
							}

							// This reference is later required to equal the assertion ID; when no
							// RequestedAttachedReference was present it stays null and is not
							// compared.
							reference = r.getTextContent();
							if (reference == null) {
								throw new RequestSecurityTokenException("No reference value found");
							}

						}

					}

					// head to the RSTD
					// found one or more

					Element rstd = (Element) rstr_nl.item(0);
					// Only the first RSTR child is examined as RequestedSecurityToken, so that
					// element must precede TokenType, Lifetime and the reference.
					if (!rstd.getLocalName().equals("RequestedSecurityToken")
							|| !rstd.getNamespaceURI().equals("http://docs.oasis-open.org/ws-sx/ws-trust/200512")) {
						throw new RequestSecurityTokenException("No Requested Security Token found");
					}

					NodeList rstd_nl = rstd.getChildNodes();
					if (rstd_nl.getLength() == 0) {
						throw new RequestSecurityTokenException("No Requested Security Token found in the response");
					}

					int rstd_nl_len = rstd_nl.getLength();

					boolean found_aa = false;

					String assertionReference = null;
					// Every SAML 2.0 Assertion child is unmarshalled. If several are present, the
					// last one decides samlAssertion, assertionReference and the returned element.
					for (int i = 0; i < rstd_nl_len; i++) {
						Element t = (Element) rstd_nl.item(i);
						if (t.getLocalName().equals("Assertion") && t.getNamespaceURI().equals("urn:oasis:names:tc:SAML:2.0:assertion")) {
							unm = unmf.getUnmarshaller(t);
							try {
								samlAssertion = (Assertion) unm.unmarshall(t);
								assertionReference = samlAssertion.getID();
								foundAssertion = t;
								found_aa = true;
							} catch (UnmarshallingException e) {
								throw new RequestSecurityTokenException("Unable to unmarshall the assertion");
							}
						}
					}

					// A response counts as valid only if it carried a Lifetime, a recognised
					// TokenType and at least one Assertion; a missing one of any of the three
					// fails here.
					if (!(found_lt && found_tt && found_aa)) {
						throw new RequestSecurityTokenException("Unable to understand the response");
					}

					if (reference != null && !reference.equals(assertionReference)) {
						throw new RequestSecurityTokenException("Token reference mismatch");
					} else {
						return foundAssertion;
					}

				} else {
					throw new RequestSecurityTokenException("Unable to understand the WS-Trust RSTRC/RSTR message");
				}

			} else {
				throw new RequestSecurityTokenException("Unable to understand the WS-Trust RSTRC message");
			}

		} else {
			throw new RequestSecurityTokenException("Unable to understand the SOAP Response");
		}

	}

	// by default it will send username + timestamp(now+60)
	private SOAPMessage createSoapMessage(Document body) throws SOAPException, IOException, TransformerConfigurationException, SoapSecurityException,
			TransformerException, ParserConfigurationException, RequestSecurityTokenException {

		// A new ID is drawn on every call, so each send pairs its response with only its own
		// request.
		messageId = "uuid:" + UUID.randomUUID().toString();

		// The STS endpoint, the WS-Trust Issue action and the new messageId are packed into the
		// SOAP parameters used to build the envelope.
		SoapParameter soap_parameter = new SoapParameter(new SoapEndpoint(conf.getSts_url(), "SOAP 1.2 Protocol"),
				"http://docs.oasis-open.org/ws-sx/ws-trust/200512/RST/Issue", messageId, null, null, null);

		SOAPMessage soapMsg = new SoapMessageCreator().createSoap(soap_parameter, body);

		if (l.shouldLogFinest()) {
			SoapMessagePrinter printer = SoapMessagePrinter.getInstance();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			printer.printMessage(soapMsg, "Request Before security", baos);
			l.addFinest(baos.toString());
		}

		// Soap Security
		SoapSecurity sec = new SoapSecurity();
		// Add the UsernameToken with the password as digest
		Document newEnvelopeAsDocument = sec.addUsernameTokenDigest(soapMsg.getSOAPBody().getOwnerDocument(), username, password);

		// Add timestamp
		Document newEnvelopeWithTimestamp = sec.addTimestamp(newEnvelopeAsDocument, 60);

		// The security headers were added to the DOM document, so that document is converted back
		// into a SOAPMessage for request.
		SOAPMessage soapMsg2 = SoapSecurity.toSoap(newEnvelopeWithTimestamp);
		if (l.shouldLogFinest()) {
			SoapMessagePrinter printer = SoapMessagePrinter.getInstance();
			printer.printMessage(soapMsg2, "tester");
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			printer.printMessage(soapMsg2, "Request", baos);
			l.addFinest(baos.toString());
		}

		return soapMsg2;

	}

	/**
	 * Returns the assertion stored by the latest successful response parse. It throws if send has
	 * not yet completed a parse on this instance.
	 */
	public Assertion getSAMLAssertion() throws RequestSecurityTokenException {
		if (samlAssertion == null) {
			throw new RequestSecurityTokenException("No SAML Assertion found for this object instance");
		} else {
			return samlAssertion;
		}
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setConfiguration(WSTrustConfigurationContainer conf) {
		this.conf = conf;
	}

	public void setLogger(ArchiveLogMessage l) {
		this.l = l;

	}

	/**
	 * The array is stored as given and passed unchanged to DefaultRequestBody.createBody by send.
	 */
	public void setAppliesTo(String[] appliesTo) {
		this.appliesTo = appliesTo;
	}

}
