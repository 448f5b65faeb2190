/*
 * Acts as a WS-Trust client to a security token service. It builds RequestSecurityToken bodies as
 * DOM elements, wraps them in SOAP 1.2 messages addressed to the configured STS, adds WS-Security
 * headers, sends them and reads the reply. Callers inject state first: setLogger, then
 * setContainer, which also creates the token issuer whose builder factory the attribute-based
 * request needs. A request is built as a body, then a SOAP envelope, then a DOM Document that gets
 * a username token and/or timestamp, then SOAP again; after optional finest logging it is sent and
 * parsed. Issue replies become OpenSAML Assertion objects, while validate replies are unmarshalled
 * with JAXB and checked for a status code.
 */
package com.lanbelor.ws.XUA.client;

import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.issuer.XUASignedTokenIssuer;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.lanbelor.security.soap.SoapSecurity;
import com.lanbelor.security.soap.SoapSecurityException;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.soap.util.SoapManipulation;
import com.lanbelor.soap.util.SoapMessagePrinter;
import com.lanbelor.user.dataobject.SpiritUser;
import com.lanbelor.ws.trust.client.RequestSecurityTokenException;
import com.lanbelor.wstrust.notgenerated.WSTUtils;
import com.lanbelor.wstrust13.ObjectFactory;
import com.lanbelor.wstrust13.RequestSecurityTokenResponseCollectionType;
import com.lanbelor.wstrust13.RequestSecurityTokenResponseType;
import com.lanbelor.wstrust13.RequestSecurityTokenType;
import com.lanbelor.wstrust13.StatusType;
import com.lanbelor.wstrust13.ValidateTargetType;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xml.writer.XmlSerializer;
import com.lanbelor.xua.configuration.client.WSTrustConfigurationContainer;
import com.tmed.archive.log.ArchiveLogMessage;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.UUID;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.core.impl.AttributeBuilder;
import org.opensaml.saml2.core.impl.AttributeStatementBuilder;
import org.opensaml.xacml.policy.PolicySetType;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.schema.impl.XSStringBuilder;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * State is injected through the setters rather than a constructor, so an instance is unusable
 * until setLogger and setContainer have been called.
 */
public class DefaultRequest extends RequestSecurityTokenClient {

	/**
	 * Logger for finest-level tracing, set through setLogger and dereferenced by the request
	 * methods, including validate.
	 */
	public ArchiveLogMessage l;
	/**
	 * Configuration supplying the STS URL that createMessage and createMessageValidation put into
	 * each SOAP endpoint and that the issue requests are sent to.
	 */
	WSTrustConfigurationContainer conf;
	private SAMLAssertionContainer authenticationTokenList;
	/**
	 * OpenSAML builder factory taken from the issuer in setContainer; the user, password and
	 * purpose-of-use request dereferences it, so setContainer must have run first.
	 */
	private XMLObjectBuilderFactory bf;
	/**
	 * Created in setContainer with whatever logger is set at that moment; used to build the XSPA
	 * attributes.
	 */
	private XUASignedTokenIssuer issuer;
	/**
	 * Holds the most recently created JAXB context; createJaxbContext overwrites it on every call,
	 * and callers use the returned local instead.
	 */
	private JAXBContext jctx;

	/**
	 * Sets the logger; null is rejected.
	 * @param l
	 */
	@Override
	public void setLogger(ArchiveLogMessage l) {
		// Null is refused here because the request methods call l.shouldLogFinest() without
		// checking the logger again.
		if (l == null) {
			throw new IllegalArgumentException("No logger passed");
		}
		this.l = l;
	}

	/**
	 * Sets the configuration; null is rejected.
	 */
	@Override
	public void setContainer(WSTrustConfigurationContainer conf) {
		if (conf == null) {
			throw new IllegalArgumentException("No configuration passed");
		}
		this.conf = conf;

		// The issuer is built from the current logger field, so calling setLogger first hands it
		// the configured logger rather than null. A GeneralSAMLException is rethrown unchecked,
		// leaving conf already assigned but issuer and bf unchanged.
		try {
			// initialise issuer too
			this.issuer = new XUASignedTokenIssuer(l);
			this.bf = issuer.bf;
		} catch (GeneralSAMLException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void setAuthenticationToken(SAMLAssertionContainer container) {
		if (container == null) {
			throw new IllegalArgumentException("No container passed");
		}
		this.authenticationTokenList = container;
	}

	@Override
	public Assertion[] sendRequest(String user, String role, String purpose_of_use, Element[] additionalAttributes) throws RequestSecurityTokenException {
		// Guards against use before setLogger and setContainer; the same check opens the other
		// request methods, except validate.
		if (l == null || conf == null) {
			throw new IllegalStateException("No logger passed or no configuration passed");
		}
		return null;
	}

	@Override
	public Assertion[] sendRequest(String purposeOfUse) throws RequestSecurityTokenException {
		if (l == null || conf == null) {
			throw new IllegalStateException("No logger passed or no configuration passed");
		}
		return null;
	}

	@Override
	public Assertion[] sendRequest(String purpose_of_use, String newSubject) throws RequestSecurityTokenException {
		if (l == null || conf == null) {
			throw new IllegalStateException("No logger passed or no configuration passed");
		}
		return null;
	}

	@Override
	public Assertion[] sendRequest(PolicySetType policySet, String purposeOfUse, String newSubject) throws RequestSecurityTokenException {
		if (l == null || conf == null) {
			throw new IllegalStateException("No logger passed or no configuration passed");
		}
		return null;
	}

	@Override
	public Assertion[] obtainTRCAssertion(String ncpUrl, String patient_id, String purposeOfUse) throws RequestSecurityTokenException {
		if (l == null || conf == null) {
			throw new IllegalStateException("No logger passed or no configuration passed");
		}
		return null;
	}

	@Override
	public Assertion[] sendRequest(String user, String password, String purposeOfUse) throws RequestSecurityTokenException {
		if (l == null || conf == null) {
			throw new IllegalStateException("No logger passed or no configuration passed");
		}
		// Create the assertion via the OpenSAML Builder
		SpiritUser userObj = null;
		String organization = null;
		String locality = null;
		String role = null;
		String subject = null;

		try {
			// add XSPA Organisation 
			// add role
			AttributeStatementBuilder asb = (AttributeStatementBuilder) bf.getBuilder(AttributeStatement.DEFAULT_ELEMENT_NAME);
			AttributeStatement as = asb.buildObject();

			AttributeBuilder ab = (AttributeBuilder) bf.getBuilder(Attribute.DEFAULT_ELEMENT_NAME);

			@SuppressWarnings("unchecked")
			XSStringBuilder xsb = (XSStringBuilder) bf.getBuilder(XSString.TYPE_NAME);
			XSString organizationXS = (XSString) xsb.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
			organizationXS.setValue(organization);
			Attribute org = issuer.createAttribute(ab, "XSPA Organization", "urn:oasis:names:tc:SAML:2.0:attrname-format:uri", "urn:oasis:names:tc:xspa:1.0:subject:organization",
					new XSString[] { organizationXS });
			as.getAttributes().add(org);

			XSString purposeOfUseXS = (XSString) xsb.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
			purposeOfUseXS.setValue(purposeOfUse);
			Attribute pou = issuer.createAttribute(ab, "XSPA Purpose of Use", "urn:oasis:names:tc:SAML:2.0:attrname-format:uri", "urn:oasis:names:tc:xspa:1.0:subject:purposeofuse",
					new XSString[] { purposeOfUseXS });
			as.getAttributes().add(pou);

			XSString roleXS = (XSString) xsb.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
			roleXS.setValue(role);
			Attribute roleAtt = issuer.createAttribute(ab, "XSPA Role", "urn:oasis:names:tc:SAML:2.0:attrname-format:uri", "urn:oasis:names:tc:xacml:2.0:subject:role", new XSString[] { roleXS });
			as.getAttributes().add(roleAtt);

			// createWsTrustBody deep-imports the statement into the RST document after the
			// RequestType and TokenType elements.
			Element body = createWsTrustBody(as, "http://docs.oasis-open.org/ws-sx/ws-trust/200512/Issue");
			SOAPMessage message = createMessage(body);
			// Print

			SoapMessagePrinter.getInstance().printMessage(message, "REQUEST");

			// SoapSecurity's header methods work on a DOM Document, so the message is converted
			// here and turned back into SOAP with toSoap before sending.
			SoapSecurity soapSecurity = new SoapSecurity();
			Document newEnvelope = SoapSecurity.toDocument(message);		

			XmlSerializer xmls = new XmlSerializer();
			xmls.serialize(newEnvelope, System.out);

			// add username token plain
			soapSecurity.addUsernameTokenPlain(newEnvelope, user, password);		

			SOAPMessage newMessageWithSecurity = SoapSecurity.toSoap(newEnvelope);
			// Send the message

			if (l.shouldLogFinest()) {
				l.addFinest("Creating a new message");
				SoapMessagePrinter printer = SoapMessagePrinter.getInstance();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// The printed request is captured in memory so the password can be masked before
				// logging. With password "abc", every occurrence of "abc" in the text becomes
				// "****". An empty password is left alone because replacing "" would insert "****"
				// between every character.
				printer.printMessage(newMessageWithSecurity, "Request", baos);
				// keep the plain password out of the log
				l.addFinest(password == null || password.isEmpty() ? baos.toString() : baos.toString().replace(password, "****"));
			}

			MessageSender sender = new MessageSender();
			// Sent to the configured STS URL, the same one createMessage wrote into the SOAP
			// endpoint.
			SOAPMessage response = sender.send(newMessageWithSecurity, conf.getSts_url());
			// The response's owner document is passed through SoapSecurity.workaround, and only
			// the first saml2 Assertion anywhere in the envelope is converted; unlike
			// parseResponseNoJaxb, no WS-Trust structure is checked here.
			Element envelope = SoapSecurity.workaround(response.getSOAPBody().getOwnerDocument()).getDocumentElement();
			Element t = (Element) envelope.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Assertion").item(0);
			return new Assertion[] { (Assertion) SAML2Utils.fromElement(t) };
		} catch (Throwable e) {
			// Any Throwable, runtime exceptions and errors included, leaves this method as a
			// RequestSecurityTokenException.
			throw new RequestSecurityTokenException(e);
		}

	}

	@Override
	public Assertion[] sendRequest(String user, String password, String purposeOfUse,
			String xsiType, String code, String codeSystem, String codeSystemName,
			String displayName) {
		if (l == null || conf == null) {
			throw new IllegalStateException("No logger passed or no configuration passed");
		}
		return null;
	}

	@Override
	public Assertion[] sendRequest(X509Certificate cert, PrivateKey key, String purpose_of_use) {
		if (l == null || conf == null) {
			throw new IllegalStateException("No logger passed or no configuration passed");
		}
		return null;
	}

	/**
	 * Builds the wst:RequestSecurityToken element with the given request type
	 * and, if present, the attribute statement.
	 * @param as
	 * @param requestTypeStr
	 * @return
	 * @throws DOMException
	 * @throws ParserConfigurationException
	 * @throws GeneralSAMLException
	 */
	private Element createWsTrustBody(AttributeStatement as,
			String requestTypeStr) throws DOMException,
			ParserConfigurationException, GeneralSAMLException {
		WSTUtils wstUtils = new WSTUtils();
		Element rst = wstUtils.createRST();

		Element rt = wstUtils.createRequestType(requestTypeStr);
		// Children made by WSTUtils are imported before appendChild because DOM raises
		// WRONG_DOCUMENT_ERR when a node owned by another document is appended; the deep import
		// copies the whole subtree.
		Node tRst = rst.getOwnerDocument().importNode(rt, true);
		rst.appendChild(tRst);

		// TokenType here is the WSS SAML token profile 2.0 URI, whereas
		// obtainXUATokenOLD_WITHOUT_JAXB and createValidateBody use the SAML 2.0 assertion
		// namespace.
		Element tt = wstUtils.createTokenType("http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV2.0");
		Node tTt = rst.getOwnerDocument().importNode(tt, true);
		rst.appendChild(tTt);

		// obtainXUAToken passes null, giving a body with only RequestType and TokenType; otherwise
		// SAML2Utils.toElement turns the statement into DOM and it is appended last.
		if (as != null) {		
			Node newNode = rst.getOwnerDocument().importNode(SAML2Utils.toElement(as), true);
			rst.appendChild(newNode);

		}		

		return rst;
	}

	/**
	 * Builds wst:RequestSecurityToken document
	 * @param as
	 * @param requestTypeStr
	 * @return
	 * @throws WsTrustConversationException
	 */
	private Document createWsTrustBodyJAXB(AttributeStatement as,
			String requestTypeStr) throws WsTrustConversationException {
		JAXBContext jctx = createJaxbContext();
		ObjectFactory objFactory = new ObjectFactory();
		RequestSecurityTokenType rst = objFactory.createRequestSecurityTokenType();
		JAXBElement<String> requestType = objFactory.createRequestType(requestTypeStr);
		JAXBElement<String> tokenType = objFactory.createTokenType("urn:oasis:names:tc:SAML:2.0:assertion");
		rst.getAny().add(requestType);
		rst.getAny().add(tokenType);
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			Document doc = dbf.newDocumentBuilder().newDocument();
			Marshaller marshaller = jctx.createMarshaller();
			marshaller.marshal(new JAXBElement<RequestSecurityTokenType>(new QName("http://docs.oasis-open.org/ws-sx/ws-trust/200512", "RequestSecurityToken", "wst"), RequestSecurityTokenType.class,
					rst), doc);

			if (as != null) {
				Node newNode = doc.importNode(SAML2Utils.toElement(as), true);
				Element rstEl = doc.getDocumentElement();
				rstEl.appendChild(newNode);

			}
			return doc;

		} catch (JAXBException e) {
			throw new WsTrustConversationException(e);
		}
		catch (ParserConfigurationException e) {
			throw new WsTrustConversationException(e);
		}
		catch (DOMException e) {
			throw new WsTrustConversationException(e);
		} catch (GeneralSAMLException e) {
			throw new WsTrustConversationException(e);
		}

	}

	/**
	 * Builds a new JAXB context for the generated WS-Trust 1.3 package on each call, stores it in
	 * the jctx field and returns it; a JAXBException is wrapped in WsTrustConversationException.
	 */
	private JAXBContext createJaxbContext() throws WsTrustConversationException {
		JAXBContext jctx;
		try {
			jctx = JAXBContext.newInstance("com.lanbelor.wstrust13");
		} catch (JAXBException e) {
			throw new WsTrustConversationException(e);
		}
		this.jctx = jctx;
		return jctx;
	}

	/**
	 * Wraps the body in a SOAP 1.2 message with the WS-Trust issue action
	 * @param body
	 * @return
	 * @throws SOAPException
	 * @throws ParserConfigurationException
	 * @throws SoapSecurityException
	 * @throws GeneralSAMLException
	 */
	public SOAPMessage createMessage(Element body) throws SOAPException,
			ParserConfigurationException, SoapSecurityException,
			GeneralSAMLException {

		// Each call gets a new random UUID as its message id; createMessageValidation does the
		// same.
		String messageId = UUID.randomUUID().toString();
		SoapMessageCreator creator = new SoapMessageCreator();

		// The endpoint address comes from conf, so setContainer must have run; the action URI
		// marks this as a WS-Trust Issue request.
		SoapParameter soap_parameter = new SoapParameter(new SoapEndpoint(
				conf.getSts_url(),
				"SOAP 1.2 Protocol"), "http://docs.oasis-open.org/ws-sx/ws-trust/200512/RST/Issue",
				messageId, null, null, null);
		SOAPMessage message = creator.createSoap(soap_parameter, new XmlReader().read(body));

		return message;
	}

	/**
	 * Obtains an XUA token, building the request body by hand with DOM
	 * @param username
	 * @param password
	 * @param isDigested
	 * @return
	 * @throws RequestSecurityTokenException
	 */
	public Assertion[] obtainXUATokenOLD_WITHOUT_JAXB(String username,
			String password, boolean isDigested)
			throws RequestSecurityTokenException {
		if (l == null || conf == null) {
			throw new IllegalStateException("No logger passed or no configuration passed");
		}
		if (l.shouldLogFinest()) {
			l.addFinest("Creating the body");
		}
		try {
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// The root is made through DOMImplementation.createDocument with a namespace URI, so
			// it is a namespaced wst:RequestSecurityToken element even though the factory is not
			// set namespace aware.
			Document bodyDoc = db.getDOMImplementation().createDocument("http://docs.oasis-open.org/ws-sx/ws-trust/200512", "wst:RequestSecurityToken",  null);
			Element body =  bodyDoc.getDocumentElement();
			// create request type here
			Element requestType = bodyDoc.createElementNS("http://docs.oasis-open.org/ws-sx/ws-trust/200512", "RequestType");
			requestType.setTextContent("http://docs.oasis-open.org/ws-sx/ws-trust/200512/Issue");
			Node  requestTypeTmp = bodyDoc.importNode(requestType, true);
			body.appendChild(requestTypeTmp);
			Element tokenType =  bodyDoc.createElementNS("http://docs.oasis-open.org/ws-sx/ws-trust/200512", "TokenType");
			// TokenType is the SAML 2.0 assertion namespace here, not the token profile URI used
			// by createWsTrustBody.
			tokenType.setTextContent("urn:oasis:names:tc:SAML:2.0:assertion");
			Node tokenTypeTmp =  bodyDoc.importNode(tokenType, true);
			body.appendChild(tokenTypeTmp);
			SOAPMessage message = createMessage(bodyDoc.getDocumentElement());

			SoapSecurity soapSecurity = new SoapSecurity();
			Document newEnvelope = SoapSecurity.toDocument(message);
			Document newEnvelopeWithUT  = null;
			// isDigested chooses between a digest and a plain-text username token; either way, the
			// returned Document is the one passed on.
			if (isDigested) {				
				newEnvelopeWithUT = soapSecurity.addUsernameTokenDigest(newEnvelope, username, password);
			} else {
				newEnvelopeWithUT = soapSecurity.addUsernameTokenPlain(newEnvelope, username, password);
			}		

			// The timestamp goes onto the Document that already carries the username token, with a
			// lifetime argument of 360; validate uses 600.
			Document newEnvelopeWithTS = soapSecurity.addTimestamp(newEnvelopeWithUT, 360);

			SOAPMessage newEnvelopeAsEnvelope = SoapSecurity.toSoap(newEnvelopeWithTS);
			if (l.shouldLogFinest()) {
				l.addFinest("Creating a new message");
				SoapMessagePrinter printer = SoapMessagePrinter.getInstance();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				printer.printMessage(newEnvelopeAsEnvelope, "Request", baos);
				// keep the plain password out of the log
				l.addFinest(password == null || password.isEmpty() ? baos.toString() : baos.toString().replace(password, "****"));
			}

			MessageSender sender = new MessageSender();
			SOAPMessage response = sender.send(newEnvelopeAsEnvelope, conf.getSts_url());
			if (l.shouldLogFinest()) {
				l.addFinest("Creating a new message");
				SoapMessagePrinter printer = SoapMessagePrinter.getInstance();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				printer.printMessage(response, "Response", baos);
				l.addFinest(baos.toString());
			}

			// Both messages go to matchRequestResponse before the body is read, so any exception
			// it raises stops parsing and is wrapped below.
			SoapManipulation manip = new SoapManipulation();
			manip.matchRequestResponse(newEnvelopeAsEnvelope, response);

			SOAPBody responseBody = response.getSOAPBody();
			// The response element is the body's first element child, read from a plain copy of
			// the envelope that OpenSAML can unmarshall; whitespace before it is passed over.
			Element rstrc = XmlReader.firstElement(SoapSecurity.workaround(responseBody.getOwnerDocument())
					.getElementsByTagNameNS(responseBody.getNamespaceURI(), "Body").item(0));
			// parseResponseNoJaxb enforces the WS-Trust structure and returns a one-element array.
			return parseResponseNoJaxb(rstrc);
		} catch (Throwable e) {
			throw new RequestSecurityTokenException(e);
		}
	}

	/**
	 * Parses the WS-Trust response collection and returns its single assertion
	 * @param rstrc
	 * @return
	 * @throws Exception
	 */
	private Assertion[] parseResponseNoJaxb(Element rstrc) throws Exception {

		// Should be only 1 response 
		if (!rstrc.getLocalName().equals("RequestSecurityTokenResponseCollection")|| !rstrc.getNamespaceURI().equals("http://docs.oasis-open.org/ws-sx/ws-trust/200512")) {
			// Reached when the element is not wst:RequestSecurityTokenResponseCollection; both the
			// local name and the namespace must match.
			throw new Exception("No RSTRC given in the response");
		}

		// Get the RSTR in the collection tag
		NodeList nlrstrc = rstrc.getElementsByTagNameNS("http://docs.oasis-open.org/ws-sx/ws-trust/200512", "RequestSecurityTokenResponse");
		// getElementsByTagNameNS counts descendants at any depth, so exactly one
		// RequestSecurityTokenResponse must appear anywhere under the collection. Zero fails, and
		// so does two, for example a collection answering with two tokens.
		if (nlrstrc == null || nlrstrc.getLength() != 1) {
			throw new Exception("Wrong count value for the RSTRC childs");
		}

		Element rstr  = (Element) nlrstrc.item(0);
		// In the RSTR get one document /RequestSecurityTokenResponse/RequestedSecurityToken 
		NodeList nlrstd = rstr.getElementsByTagNameNS("http://docs.oasis-open.org/ws-sx/ws-trust/200512", "RequestedSecurityToken");
		// Likewise, exactly one RequestedSecurityToken must appear anywhere under that response.
		if (nlrstd == null || nlrstd.getLength() != 1) {
			throw new Exception("Wrong count value for RSTR childs");
		}

		Element rstd =(Element) nlrstd.item(0);
		// get the first child in it
		Element assertion  = XmlReader.firstElement(rstd);

		// Only the first element child of RequestedSecurityToken is used; null means it holds no
		// element at all.
		if (assertion == null  ) {
			throw new Exception("Wrong assertion count in RSTD");
		}


		// convert the element to an assertion
		Assertion assertionObject = (Assertion) SAML2Utils.fromElement(assertion);			
		Assertion[] individualToken = new Assertion[1];

		individualToken[0] = assertionObject;

		return individualToken;
	}	

	public Element changeImplementation(Element assertion) {
		return null;
	}

	/**
	 * Obtains an XUA token from the STS using a username token
	 * @param username
	 * @param password
	 * @param isDigested
	 * @return
	 * @throws RequestSecurityTokenException
	 */
	@Override
	public Assertion[] obtainXUAToken(String username, String password, boolean isDigested) throws RequestSecurityTokenException {
		if (l == null || conf == null) {
			throw new IllegalStateException("No logger passed or no configuration passed");
		}
		if (l.shouldLogFinest()) {
			l.addFinest("Creating the body");
		}
		try {
			Element body = createWsTrustBody(null, "http://docs.oasis-open.org/ws-sx/ws-trust/200512/Issue");
			SOAPMessage message = createMessage(body);

			SoapSecurity soapSecurity = new SoapSecurity();
			Document newEnvelope = SoapSecurity.toDocument(message);
			Document newEnvelopeWithUT  = null;
			if (isDigested) {				
				newEnvelopeWithUT = soapSecurity.addUsernameTokenDigest(newEnvelope, username, password);
			} else {
				newEnvelopeWithUT = soapSecurity.addUsernameTokenPlain(newEnvelope, username, password);
			}		

			Document newEnvelopeWithTS = soapSecurity.addTimestamp(newEnvelopeWithUT, 360);

			SOAPMessage newEnvelopeAsEnvelope = SoapSecurity.toSoap(newEnvelopeWithTS);
			if (l.shouldLogFinest()) {
				l.addFinest("Creating a new message");
				SoapMessagePrinter printer = SoapMessagePrinter.getInstance();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				printer.printMessage(newEnvelopeAsEnvelope, "Request", baos);
				// keep the plain password out of the log
				l.addFinest(password == null || password.isEmpty() ? baos.toString() : baos.toString().replace(password, "****"));
			}

			MessageSender sender = new MessageSender();
			SOAPMessage response = sender.send(newEnvelopeAsEnvelope, conf.getSts_url());
			if (l.shouldLogFinest()) {
				l.addFinest("Obtained messae");
				SoapMessagePrinter printer = SoapMessagePrinter.getInstance();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				printer.printMessage(response, "Response", baos);
				l.addFinest(baos.toString());
			}

			SoapManipulation manip = new SoapManipulation();
			manip.matchRequestResponse(newEnvelopeAsEnvelope, response);

			SOAPBody responseBody = response.getSOAPBody();
			// The body's first element is located only to reach its owner document. workaround is
			// applied to that whole document, and the document element it returns is searched, not
			// the body child itself.
			Element wrongrstrc = XmlReader.firstElement(responseBody);
			Element rstrc = SoapSecurity.workaround(wrongrstrc.getOwnerDocument()).getDocumentElement();

			// Extract the assertion and convert it
			Element t = (Element) rstrc.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Assertion").item(0);
			// Only the first saml2:Assertion in document order is converted; any later ones are
			// ignored.
			Assertion assertion = (Assertion) SAML2Utils.fromElement(t);

			Assertion[] individualToken = new Assertion[1];
			individualToken[0] = assertion;

			return individualToken;
		} catch (Throwable e) {
			throw new RequestSecurityTokenException(e);
		}
	}

	@Override
	public void validate(Element assertion, URL stsUrl) throws RequestSecurityTokenException {
		// validate has no null guard for l or conf, though both are dereferenced: the logger for
		// tracing, conf inside createMessageValidation. The resulting NullPointerException is
		// caught by the Throwable handler and wrapped.
		try {
			SoapSecurity sec = new SoapSecurity();
			Element body = createValidateBody(assertion);
			SOAPMessage envelope = createMessageValidation(body);
			Document docEnvelope = SoapSecurity.toDocument(envelope);
			// Only a timestamp is added, with a lifetime argument of 600; no username token is
			// sent on validation.
			Document newEnv  = sec.addTimestamp(docEnvelope, 600);
			envelope = SoapSecurity.toSoap(newEnv);
			if (l.shouldLogFinest()) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				SoapMessagePrinter smp = SoapMessagePrinter.getInstance();
				smp.printMessage(envelope, "REQUEST", baos);
				l.addFinest(baos.toString());
			}
			if (l.shouldLogFinest()) {  
				l.addFinest("Connecting to: " + stsUrl.toString());
			}
			// Sent to the stsUrl argument, while the endpoint recorded in the message by
			// createMessageValidation comes from conf.
			SOAPMessage response = new MessageSender().send(envelope, stsUrl.toString());
			if (l.shouldLogFinest()) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				SoapMessagePrinter smp = SoapMessagePrinter.getInstance();
				smp.printMessage(response, "RESPONSE", baos);
				l.addFinest(baos.toString());
			}
			SoapManipulation sm = new SoapManipulation();
			sm.matchRequestResponse(envelope, response);
			// The collection is read straight from the SOAP body, without workaround, and handed
			// to JAXB. unmarshall throws on an invalid or missing status, so returning normally
			// means the STS reported some non-invalid status.
			Element rstrc = XmlReader.firstElement(response.getSOAPBody());
			unmarshall(rstrc);
		} catch (Throwable e) {
			throw new RequestSecurityTokenException(e);

		}
	}

	/**
	 * This function checks the contents of the unmarshalled element
	 * @param rstrc
	 */
	private void unmarshall(Element rstrc) throws Exception {
		// A fresh JAXB context is built for every validation through createJaxbContext.
		JAXBContext jctx = createJaxbContext();
		Unmarshaller unm = jctx.createUnmarshaller();
		boolean status = false; // status exists?

		if (l.shouldLogFinest()) {
			l.addFinest("Unmarshalling");
		}
		// Unmarshalling against a declared type binds the element to the collection type whatever
		// its root element name is.
		JAXBElement<RequestSecurityTokenResponseCollectionType> rstrc2 = 
				unm.unmarshal(rstrc, RequestSecurityTokenResponseCollectionType.class);
		if (l.shouldLogFinest()) {
			l.addFinest("Unmarshalled the request");
		}
		try {
			// only the first response in the collection is examined
			RequestSecurityTokenResponseType rstr = rstrc2.getValue().getRequestSecurityTokenResponse().get(0);
			// If the collection holds no response, get(0) throws IndexOutOfBoundsException, which
			// is not caught here and reaches validate's handler; a null list or value raises
			// NullPointerException instead, mapped to the generic message below.
			int size = rstr.getAny().size();
			for (int i = 0 ; i < size; i++) {
				@SuppressWarnings("unchecked")
				JAXBElement<Object> jaxbElement = (JAXBElement<Object>) rstr.getAny().get(i);
				// Every Status element in the response is checked. Any code other than invalid,
				// such as .../status/valid, marks a status as found. With two Status elements,
				// valid then invalid, the second still throws.
				if (jaxbElement.getName().equals(new QName ("http://docs.oasis-open.org/ws-sx/ws-trust/200512", "Status"))) {
					StatusType statusType = (StatusType) jaxbElement.getValue();
					// an invalid status rejects the token
					if (statusType.getCode().equals("http://docs.oasis-open.org/ws-sx/ws-trust/200512/status/invalid")) {
						throw new RequestSecurityTokenException(statusType.getReason());
					}
					status = true;
				}
			}	
			// A response with no Status element at all is treated as a failure.
			if (!status) {
				throw new RequestSecurityTokenException("Unable to find the status field");
			}
		} catch (NullPointerException e) {
			throw new Exception ("Unable to understand the response");
		}

	}

	/**
	 * Create the token body when validation occurs
	 * @return
	 */
	public Element createValidateBody(Element assertion) throws DOMException, ParserConfigurationException {
		WSTUtils wstUtils = new WSTUtils();
		Element rst = wstUtils.createRST();

		Element rt = wstUtils.createRequestType("http://docs.oasis-open.org/ws-sx/ws-trust/200512/Validate");
		Node tRst = rst.getOwnerDocument().importNode(rt, true);
		rst.appendChild(tRst);

		Element tt = wstUtils.createTokenType("urn:oasis:names:tc:SAML:2.0:assertion");
		Node tTt = rst.getOwnerDocument().importNode(tt, true);
		rst.appendChild(tTt);

		// WSTUtils wraps the assertion in a wst:ValidateTarget, and importNode adds a deep copy of
		// that target to the RST.
		Element validateTarget = wstUtils.createValidateTarget(assertion);
		Node tValidateTarget = rst.getOwnerDocument().importNode(validateTarget, true);
		rst.appendChild(tValidateTarget);
		// The returned element is the document element of the document WSTUtils assembles after
		// addRST, not rst itself.
		wstUtils.addRST(rst);
		return wstUtils.getAsDocument().getDocumentElement();

	}
	/**
	 * Create the validate target with JAXB
	 * @param assertion
	 * @return
	 * @throws WsTrustConversationException
	 * @throws JAXBException
	 * @throws ParserConfigurationException
	 */
	private Element createValidateBodyJAXB(Element assertion) throws WsTrustConversationException, JAXBException, ParserConfigurationException {
		JAXBContext jctx = createJaxbContext();
		ObjectFactory objFactory = new ObjectFactory();
		RequestSecurityTokenType rst = objFactory.createRequestSecurityTokenType();
		JAXBElement<String> requestType = objFactory.createRequestType("http://docs.oasis-open.org/ws-sx/ws-trust/200512/Validate");
		JAXBElement<String> tokenType = objFactory.createTokenType("urn:oasis:names:tc:SAML:2.0:assertion");

		ValidateTargetType vt  = objFactory.createValidateTargetType();

		rst.getAny().add(requestType);
		rst.getAny().add(tokenType);

		vt.setAny(assertion);
		rst.getAny().add(vt);

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().newDocument();
		Marshaller marshaller = jctx.createMarshaller();
		marshaller.marshal(new JAXBElement<RequestSecurityTokenType>(new QName("http://docs.oasis-open.org/ws-sx/ws-trust/200512", "RequestSecurityToken", "wst"), RequestSecurityTokenType.class,
				rst), doc);
		return doc.getDocumentElement();
	}


	/**
	 * Wraps the body in a SOAP 1.2 message with the WS-Trust validate action
	 * @param body
	 * @return
	 * @throws SOAPException
	 * @throws ParserConfigurationException
	 * @throws SoapSecurityException
	 * @throws GeneralSAMLException
	 */
	public SOAPMessage createMessageValidation(Element body) throws SOAPException,
			ParserConfigurationException, SoapSecurityException,
			GeneralSAMLException {

		String messageId = UUID.randomUUID().toString();
		SoapMessageCreator creator = new SoapMessageCreator();

		// Same as createMessage apart from the action URI, which marks a WS-Trust Validate
		// request; the endpoint again comes from conf.
		SoapParameter soap_parameter = new SoapParameter(new SoapEndpoint(
				conf.getSts_url(),
				"SOAP 1.2 Protocol"), "http://docs.oasis-open.org/ws-sx/ws-trust/200512/RST/Validate",
				messageId, null, null, null);
		SOAPMessage message = creator.createSoap(soap_parameter, new XmlReader().read(body));

		return message;
	}

}
