/*
 * Client for a policy repository that sends XACML policies inside a signed SAML assertion, wrapped
 * in a WS-Trust RequestSecurityToken over SOAP 1.2, and reads policies back through policy
 * selectors. setLogger and setContainer must be called first, since most operations check both and
 * parseResponse needs the JAXB context that setLogger builds. Submit, discard and update share one
 * pipeline: createBody builds the token request, createMessage wraps it with addressing and
 * security headers, send posts it to the container URI, and parseResponse checks the reply status.
 * Every method is synchronized on the instance, so the logger, container and context are used by
 * one call at a time.
 */
package com.lanbelor.ws.XACML.client;

import com.lanbelor.pr.ConversationException;
import com.lanbelor.pr.PolicyRepositoryClient;
import com.lanbelor.pr.PolicyRepositoryInterface;
import com.lanbelor.pr.PolicySelectorByPolicyId;
import com.lanbelor.pr.PolicySelectorByPolicySetId;
import com.lanbelor.pr.PolicySelectorFactory;
import com.lanbelor.pr.Target;
import com.lanbelor.pr.UnableToRetrievePolicyException;
import com.lanbelor.pr.UpdatablePolicies;
import com.lanbelor.pr.XACMLPolicyException;
import com.lanbelor.pr.XACMLPolicyRetrieveException;
import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.lanbelor.security.soap.SoapSecurity;
import com.lanbelor.security.soap.SoapSecurityException;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.exception.SoapAddressingException;
import com.lanbelor.soap.exception.SoapFaultException;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.soap.util.SoapManipulation;
import com.lanbelor.soap.util.SoapMessagePrinter;
import com.lanbelor.wstrust13.ObjectFactory;
import com.lanbelor.wstrust13.RequestSecurityTokenResponseCollectionType;
import com.lanbelor.wstrust13.RequestSecurityTokenResponseType;
import com.lanbelor.wstrust13.RequestSecurityTokenType;
import com.lanbelor.xacml.utils.XACMLPolicyStatement;
import com.lanbelor.xacml.utils.XACMLUtilsException;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xua.configuration.client.PolicyRepositoryConfigurationContainer;
import com.tmed.archive.log.ArchiveLogMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.opensaml.saml2.core.Assertion;
import org.opensaml.xacml.policy.PolicySetType;
import org.opensaml.xacml.policy.PolicyType;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class provides a client to the SAML XACML recommendation v2
 * 
 */
public class SAMLXACMLv2 extends PolicyRepositoryClient implements PolicyRepositoryInterface {

	/**
	 * Set only by setLogger; its presence is part of the setup check in most operations, and it is
	 * handed to the statement builder, the selectors and the sender.
	 */
	private ArchiveLogMessage					l;

	/**
	 * Source of the repository URI, the signing certificate and key, and the trusted certificates;
	 * set only by setContainer.
	 */
	private PolicyRepositoryConfigurationContainer		container;

	/**
	 * Built in setLogger from the wstrust13 package and used only by parseResponse to unmarshal
	 * replies; createBody builds its own context.
	 */
	JAXBContext					jctx	= null;

	/**
	 * Generic entry point: tokens must hold exactly one DOM Element carrying the SAML assertion.
	 * Any failure in the typed submit, including its own conversation exceptions, is wrapped again
	 * as the cause of a new one.
	 */
	@Override
	public synchronized void submit(Element[] pol, Object[] tokens) throws SAMLXACMLConversationException {
		// Missing setup counts as a programming error and is reported as IllegalStateException,
		// not as a conversation failure.
		if (container == null || l == null) {
			throw new IllegalStateException("No container or log passed");
		}
		if (pol == null || tokens == null || l == null) {
			throw new SAMLXACMLConversationException(
							"No policies or authentication token or logger was passed");
		}
		if (container == null) {
			throw new SAMLXACMLConversationException("Unable to read the configuration");
		}
		Element samlAssertion = null;
		// Example: zero or two tokens give "Wrong authentication token passed"; one String token
		// fails the cast and gives "Security token not understood".
		if (tokens.length == 1) {
			try {
				samlAssertion = (Element) tokens[0];
			} catch (ClassCastException e) {
				throw new SAMLXACMLConversationException("Security token not understood");
			}
		} else {
			throw new SAMLXACMLConversationException("Wrong authentication token passed");
		}

		try {
			submit(pol, samlAssertion);
		} catch (Exception e) {
			throw new SAMLXACMLConversationException(e);
		}
	}

	/**
	 * Same pipeline as submit with the DISCARD token type. tokens is not checked for null or
	 * length here, and a failed cast raises a plain ConversationException.
	 */
	@Override
	public synchronized void discardPolicy(Element[] pol, Object[] tokens) throws ConversationException {
		
		if (container == null || l == null) {
			throw new IllegalStateException("No container or log passed");
		}
		Element samlAssertion = null;
		try {
			samlAssertion = (Element) tokens[0];
		} catch (ClassCastException e) {
			throw new ConversationException(
							"The security token is not understood. A SAML Assertion as Element"
											+ "is required by this implementation");
		}

		Element body;
		try {

			// The body is built first because createMessage embeds it in the SOAP message it signs
			// with headers.
			body = createBody(pol, "DISCARD");
			SOAPMessage message = createMessage(body, samlAssertion);

			// The whole message is serialized only when finest logging is on, so normal calls skip
			// the printing cost.
			if (l.shouldLogFinest()) {
				l.addFinest("Creating a new message");
				SoapMessagePrinter printer = SoapMessagePrinter.getInstance();
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				printer.printMessage(message, "Request", b);
				l.addFinest(b.toString());
			}

			l.info("SAMLXACMLv2 send DISCARD to URI :" + container.getUri());
			SOAPMessage response = send(message, container.getUri());
			// A Deny status raises a conversation exception here, which the catch below wraps once
			// more.
			parseResponse(response, message);

		} catch (Exception e) {
			throw new SAMLXACMLConversationException(e);
		}
	}

	/**
	 * Typed submit: the policies are sent with the submitpolicy token type, and the assertion goes
	 * into the security header.
	 */
	public synchronized void submit(Element[] pol, Element samlAssertion) throws SAMLXACMLConversationException {
		if (container == null || l == null) {
			throw new IllegalStateException("No container or log passed");
		}
		// Create the required Request Payload
		if (pol == null || samlAssertion == null) {
			throw new SAMLXACMLConversationException(
							"Unable to understand the parameters");
		}

		Element body;
		try {
			body = createBody(pol, "SUBMIT");
			SOAPMessage message = createMessage(body, samlAssertion);

			if (l.shouldLogFinest()) {
				l.addFinest("Creating a new message");
				SoapMessagePrinter printer = SoapMessagePrinter.getInstance();
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				printer.printMessage(message, "Request", b);
				l.addFinest(b.toString());
			}

			l.info("SAMLXACMLv2 send SUBMIT to URI :" + container.getUri());
			SOAPMessage response = send(message, container.getUri());
			parseResponse(response, message);

		} catch (Exception e) {
			throw new SAMLXACMLConversationException(e);
		}
	}

	/**
	 * Used to validate the SOAP Message
	 * 
	 * @param response
	 * @param request
	 * @throws SOAPException
	 * @throws SoapAddressingException
	 * @throws SAMLXACMLConversationException
	 */
	private synchronized void parseResponse(SOAPMessage response, SOAPMessage request)
					throws SOAPException, SoapAddressingException, SAMLXACMLConversationException {
		// The reply is checked against the request before its body is read; a mismatch surfaces as
		// SoapAddressingException.
		SoapManipulation man = new SoapManipulation();
		man.matchRequestResponse(request, response);

		SOAPBody body = response.getSOAPBody();

		if (body == null) {
			throw new SOAPException("No body found");
		}

		// The first body child that is an Element; leading text or whitespace is passed over.
		Element bodyElement = XmlReader.firstElement(body);
		if (bodyElement == null) {
			throw new SOAPException("No body element found");
		}

		try {
			Unmarshaller unmarshaller = jctx.createUnmarshaller();
			// Unmarshalling with an explicit declared type binds the element to the collection
			// type whatever its element name is.
			JAXBElement<RequestSecurityTokenResponseCollectionType> rstrc = 
				unmarshaller.unmarshal(bodyElement, 
					RequestSecurityTokenResponseCollectionType.class);
			RequestSecurityTokenResponseCollectionType rstrcValue = rstrc.getValue();
			List<RequestSecurityTokenResponseType> rstrS = rstrcValue.getRequestSecurityTokenResponse();
			// Exactly one response is allowed: an empty collection, or two responses, both give
			// "Invalid response format".
			if (rstrS.size() != 1) {
				throw new SOAPException("Invalid response format");
			}
			RequestSecurityTokenResponseType rstr = rstrS.get(0);
			if (rstr.getAny() == null || rstr.getAny().size() != 1) {
				throw new SOAPException("Malformed response");
			}
			Object status = rstr.getAny().get(0);

			if (!(status instanceof Element)) {
				throw new SOAPException("Invalid status message");
			}

			Element statusEl = (Element) status;

			// DOM returns an empty string for a missing attribute, so a status without StatusCode
			// is not Deny and counts as success.
			String value = statusEl.getAttribute("StatusCode");

			l.addFinest("Found value: " + value);

			// Only this exact URN is a failure; any other status value lets the call return
			// normally.
			if (value.equals("urn:epsos:status:Deny")) {
				// The status element's text becomes part of the exception message, so the caller
				// sees the reason the server gave.
				String code = statusEl.getTextContent();
				throw new SAMLXACMLConversationException("Unable to submit the policy. "
								+ code);
			}

		} catch (JAXBException e) {
			// JAXB errors are logged and turned into SOAPException, which the public callers then
			// wrap as a conversation exception.
			l.addError(e.getMessage(), e);
			throw new SOAPException(e);
		}
	}

	/**
	 * Builds a new context on each call, for createBody's marshalling.
	 */
	private synchronized JAXBContext createJaxbContext() throws XACMLUtilsException {
		JAXBContext jctx;
		try {
			jctx = JAXBContext.newInstance("com.lanbelor.wstrust13");
		} catch (JAXBException e1) {
			throw new XACMLUtilsException(e1);
		}
		return jctx;
	}

	/**
	 * Creates the Body as per the SAMLXACML recommendation v2
	 * 
	 * @param policies
	 * @param type
	 * @throws XACMLUtilsException
	 */
	private synchronized Element createBody(Element[] policies, String type)
					throws XACMLUtilsException {
		if (container == null || l == null) {
			throw new IllegalStateException("No container or log passed");
		}
		// The policies are signed into one assertion with the container's certificate and key,
		// passing this class's name, the repository URI and the value 800.
		XACMLPolicyStatement stmt = new XACMLPolicyStatement(l);

		Element assertion = stmt.createSignedXACMLPolicyAssertion(policies,
						container.getCertificate(), container.getSigning_key(),
						SAMLXACMLv2.class.getName(), container.getUri(), 800);

		JAXBContext jctx = createJaxbContext();
		ObjectFactory objFactory = new ObjectFactory();
		RequestSecurityTokenType rst = objFactory.createRequestSecurityTokenType();
		// The RST carries the Issue request type first and then, for a known operation, one token
		// type.
		JAXBElement<String> requestType = objFactory
						.createRequestType("http://docs.oasis-open.org/ws-sx/ws-trust/200512/Issue");
		rst.getAny().add(requestType);
		// Each operation name selects one token type URN; any other string adds no token type, and
		// the RST holds only the request type.
		if (type.equals("UPDATE")) {
			JAXBElement<String> tokenType = objFactory
							.createTokenType("urn:epsos:acs:acs:2010:updatepolicy");
			rst.getAny().add(tokenType);
		}
		if (type.equals("SUBMIT")) {
			JAXBElement<String> tokenType = objFactory
							.createTokenType("urn:epsos:acs:acs:2010:submitpolicy");
			rst.getAny().add(tokenType);
		}
		if (type.equals("DISCARD")) {
			JAXBElement<String> tokenType = objFactory
							.createTokenType("urn:epsos:acs:acs:2010:discardpolicy");
			rst.getAny().add(tokenType);
		}

		try {
			// Namespace awareness keeps the wst namespace and prefix of the marshalled root and
			// the namespaces of the imported assertion.
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			Document doc = dbf.newDocumentBuilder().newDocument();
			Marshaller marshaller = jctx.createMarshaller();

			// Marshalling into the empty document makes the RequestSecurityToken element its
			// document element.
			marshaller.marshal(new JAXBElement<RequestSecurityTokenType>(new QName(
							"http://docs.oasis-open.org/ws-sx/ws-trust/200512",
							"RequestSecurityToken", "wst"), RequestSecurityTokenType.class,
							rst), doc);
			// The assertion belongs to another Document, and DOM refuses to append a node owned by
			// a different document, so a deep copy is imported first.
			Node newNode = doc.importNode(assertion, true);

			Element rstEl = doc.getDocumentElement();
			rstEl.appendChild(newNode);

			return rstEl;
		} catch (Throwable e) {
			throw new XACMLUtilsException(e);
		}
	}

	/**
	 * Sends the SOAP Message to the destination specified in the URI
	 * 
	 * @param msg
	 * @param url
	 * @throws SOAPException
	 * @throws SoapFaultException
	 * @throws IOException
	 */
	private synchronized SOAPMessage send(SOAPMessage msg, String url)
					throws SOAPException, SoapFaultException, IOException {
		// A new sender is made for each call and given this instance's logger.
		return new SAMLXACML2Sender().send(msg, url, l);
	}

	/**
	 * Creates the SOAP Message for the URI inside the properties container
	 * 
	 * @param body
	 * @param saml
	 * @throws SOAPException
	 * @throws ParserConfigurationException
	 * @throws SoapSecurityException
	 * @throws GeneralSAMLException
	 */
	public synchronized SOAPMessage createMessage(Element body, Element saml) throws SOAPException,
					ParserConfigurationException, SoapSecurityException, GeneralSAMLException {
		if (container == null || l == null) {
			throw new IllegalStateException("No container or log passed");
		}
		// Each message gets a fresh random UUID as its message id.
		String messageId = UUID.randomUUID().toString();

		// Create the SOAP Message
		SoapMessageCreator creator = new SoapMessageCreator();
		SoapParameter soap_parameter = new SoapParameter(new SoapEndpoint(container.getUri(),
						"SOAP 1.2 Protocol"),
						"http://docs.oasis-open.org/ws-sx/ws-trust/200512/RST/Issue",
						messageId, null, null, null);
		SOAPMessage message = creator.createSoap(soap_parameter, new XmlReader().read(body));

		SoapSecurity sec = new SoapSecurity();
		Document newDoc = null;
		try {
			// The SOAP message is turned into a DOM document so the security header can be edited,
			// and then turned back at the return.
			newDoc = SoapSecurity.toDocument(message);
			// The timestamp is added before the SAML token, with 500 passed as given.
			sec.addTimestamp(newDoc, 500);
			// The element is parsed as an OpenSAML object and cast to Assertion; a non-assertion,
			// like any other failure here, becomes GeneralSAMLException.
			sec.addSamlToken(newDoc, (Assertion) SAML2Utils.fromElement(saml));
		} catch (Throwable e) {
			throw new GeneralSAMLException("Unable to add the element header", e);
		}

		return SoapSecurity.toSoap(newDoc);
	}

	@Override
	public synchronized Element[] retrievePolicies(String[] ids) throws SAMLXACMLConversationException {
		if (container == null || l == null) {
			throw new IllegalStateException("No container or log passed");
		}

		if (ids == null || ids.length == 0) {
			throw new SAMLXACMLConversationException("No valid policy Ids found");
		}

		// Create a policy selector
		PolicySelectorByPolicyId selector;
		try {
			// The cast relies on the factory returning the by-policy-id selector for this type.
			selector = (PolicySelectorByPolicyId) PolicySelectorFactory
							.getSelector(PolicySelectorFactory.PolicySelectorType.SELECT_BY_POLICY_ID, l);
		} catch (IOException e1) {
			throw new SAMLXACMLConversationException(e1);
		}

		// Fill in the values of the policy selectors
		selector.setCertificate(container.getCertificate());
		selector.setIssuerFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:entity");
		selector.setPolicyId(ids);
		selector.setPrivateKey(container.getSigning_key());
		selector.setTrustedCertificates(container.getTrusted_certs());

		try {
			selector
							.prepare(SAMLXACMLv2.class.getCanonicalName(), container.getUri());
			selector.fire(container.getUri());
		} catch (XACMLPolicyException e) {
			throw new SAMLXACMLConversationException(e);
		} catch (XACMLPolicyRetrieveException e) {
			throw new SAMLXACMLConversationException(e);
		}

		return selector.getResultAsElement();
	}

	@Override
	public synchronized Element[] retrievePolicySets(String[] ids) throws SAMLXACMLConversationException,
					UnableToRetrievePolicyException {
		if (container == null || l == null) {
			throw new IllegalStateException("No container or log passed");
		}

		if (ids == null || ids.length == 0) {
			throw new SAMLXACMLConversationException("No valid policy Ids found");
		}

		// Create a policy selector
		PolicySelectorByPolicySetId selector;
		try {
			selector = (PolicySelectorByPolicySetId) PolicySelectorFactory
							.getSelector(PolicySelectorFactory.PolicySelectorType.SELECT_BY_POLICY_SET_ID, l);
		} catch (IOException e1) {
			throw new SAMLXACMLConversationException(e1);
		}

		// Fill in the values of the policy selectors
		selector.setCertificate(container.getCertificate());
		selector.setIssuerFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:entity");
		// The set ids go through the same setter name that the policy selector uses.
		selector.setPolicyId(ids);
		selector.setPrivateKey(container.getSigning_key());
		selector.setTrustedCertificates(container.getTrusted_certs());

		// Perform the query
		try {
			selector.prepare(SAMLXACMLv2.class.getCanonicalName(), container.getUri());
			selector.fire(container.getUri());
		} catch (XACMLPolicyException e) {
			throw new SAMLXACMLConversationException(e);
		} catch (XACMLPolicyRetrieveException e) {
			throw new SAMLXACMLConversationException(e);
		} catch (UnableToRetrievePolicyException e) {
			throw e;
		}

		return selector.getResultAsElement();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.lanbelor.pr.PolicyRepositoryInterface#retrieve(org.w3c.dom.Element)
	 */
	@Override
	public synchronized Element[] retrieve(Element request) throws SAMLXACMLConversationException {
		// Always fails: retrieval by request element is not supported here.
		throw new SAMLXACMLConversationException("Not yet implemented");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.lanbelor.pr.PolicyRepositoryInterface#retrieve(com.lanbelor.pr.Target)
	 */
	@Override
	public synchronized Element[] retrieve(Target target) throws SAMLXACMLConversationException {
		// Always fails: retrieval by target is not supported here.
		throw new SAMLXACMLConversationException("Not yet implemented");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lanbelor.pr.PolicyRepositoryInterface#update(com.lanbelor.pr.UpdatablePolicies)
	 */
	@Override
	public synchronized void update(UpdatablePolicies pol) throws SAMLXACMLConversationException {
		// The logger and container are not checked here. If they are missing, createBody's
		// IllegalStateException reaches the catch below and comes out as a conversation exception.
		if (pol == null) {
			throw new SAMLXACMLConversationException("No policies to update");
		}

		HashMap<String, PolicyType> policy = pol.getPolicyMap();
		HashMap<String, PolicySetType> policySet = pol.getPolicySetMap();

		LinkedList<Element> li = new LinkedList<Element>();

		// Policies are converted before policy sets, each group in HashMap iteration order.
		// Example: two policies and one set give three elements, with the policies at indexes 0
		// and 1.
		for (String policyId : policy.keySet()) {
			PolicyType p = policy.get(policyId);
			try {
				li.add(SAML2Utils.toElement(p));
			} catch (GeneralSAMLException e) {
				throw new SAMLXACMLConversationException(e);
			}
		}

		for (String policyId : policySet.keySet()) {
			PolicySetType p = policySet.get(policyId);
			try {
				li.add(SAML2Utils.toElement(p));
			} catch (GeneralSAMLException e) {
				throw new SAMLXACMLConversationException(e);
			}
		}

		// The list is copied into an array because createBody takes Element[].
		int size = li.size();
		Element[] forBody = new Element[size];
		for (int i = 0; i < size; i++) {
			forBody[i] = li.get(i);
		}
		Element body;
		try {
			body = createBody(forBody, "UPDATE");
			// The signing assertion comes from the policies object rather than from a separate
			// token argument.
			SOAPMessage message = createMessage(body, pol.getAssertion());

			if (l.shouldLogFinest()) {
				l.addFinest("Creating a new message");
				SoapMessagePrinter printer = SoapMessagePrinter.getInstance();
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				printer.printMessage(message, "Request", b);
				l.addFinest(b.toString());
			}

			l.info("SAMLXACMLv2 send UPDATE to URI :" + container.getUri());
			SOAPMessage response = send(message, container.getUri());
			parseResponse(response, message);

		} catch (Exception e) {
			throw new SAMLXACMLConversationException(e);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.lanbelor.pr.PolicyRepositoryInterface#setLogger(com.tmed.archive.log.ArchiveLogMessage
	 * )
	 */
	@Override
	public synchronized void setLogger(ArchiveLogMessage l) {
		// A null logger is rejected before any field changes.
		if (l == null) {
			throw new IllegalStateException("No logger was passed");
		}
		this.l = l;

		try {
			// The reply-parsing context is built here, so parseResponse works only after this call
			// has succeeded.
			jctx = JAXBContext.newInstance("com.lanbelor.wstrust13");
		} catch (JAXBException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public synchronized void setContainer(PolicyRepositoryConfigurationContainer pr) {
		// A null container is rejected, leaving any earlier container in place.
		if (pr == null) {
			throw new IllegalStateException("No container was passed");
		}
		this.container = pr;
	}
}
