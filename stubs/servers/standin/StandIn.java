/*
 * Shared plumbing of the stand-ins for the outside servers (token service, audit record repository,
 * policy repository, decision point): parses the SOAP request, lets the server answer, and replies
 * in the request's SOAP version with WS-Addressing, or with a SOAP Fault.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Status;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.saml2.core.StatusMessage;
import org.opensaml.security.SAMLSignatureProfileValidator;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.security.keyinfo.KeyInfoHelper;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureConstants;
import org.opensaml.xml.signature.SignatureValidator;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.validation.ValidationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xua.configuration.server.ServerXUAConfiguration;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * One stand-in server endpoint: subclasses compute the answer from the request
 */
abstract class StandIn implements HttpHandler {
	static final String WST = "http://docs.oasis-open.org/ws-sx/ws-trust/200512";
	static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
	static final String XACML = "urn:oasis:names:tc:xacml:2.0:policy:schema:os";
	static final String XACML_CTX = "urn:oasis:names:tc:xacml:2.0:context:schema:os";
	static final String XACML_SAML = "urn:oasis:names:tc:xacml:2.0:profile:saml2.0:v2:schema:assertion";
	static final String XACML_ACTION = "http://www.oasis-open.org/committees/security";
	static final ServerXUAConfiguration CONF = ServerXUAConfiguration.getInstance();

	static {
		try {
			DefaultBootstrap.bootstrap();
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Answers a request: adds the answer to the reply and returns its wsa:Action
	 */
	abstract String answer(Element header, Element payload, SOAPMessage reply) throws Exception;

	/**
	 * Parses the request, answers it (a SOAP Fault on any exception) and sends the reply
	 */
	public void handle(HttpExchange x) throws IOException {
		byte[] out;
		String type = "text/plain";
		try {
			Element env = parse(x.getRequestBody()).getDocumentElement();
			boolean v12 = SOAPConstants.URI_NS_SOAP_1_2_ENVELOPE.equals(env.getNamespaceURI());
			MessageFactory mf = MessageFactory.newInstance(v12 ? SOAPConstants.SOAP_1_2_PROTOCOL
							: SOAPConstants.SOAP_1_1_PROTOCOL);
			List<Element> parts = children(env);
			Element header = parts.size() > 1 ? parts.get(0) : null;
			Element id = header == null ? null : find(header, "MessageID");
			String wsa = id == null ? "http://www.w3.org/2005/08/addressing" : id.getNamespaceURI();
			SOAPMessage reply = mf.createMessage();
			String action;
			try {
				action = answer(header, children(parts.get(parts.size() - 1)).get(0), reply);
			} catch (Exception e) {
				reply = mf.createMessage();
				reply.getSOAPBody().addFault().setFaultString(String.valueOf(e.getMessage()));
				action = wsa + "/soap/fault";
			}
			SOAPHeader h = reply.getSOAPHeader();
			if (id != null)
				h.addHeaderElement(new QName(wsa, "RelatesTo", "wsa")).setTextContent(id.getTextContent());
			h.addHeaderElement(new QName(wsa, "MessageID", "wsa")).setTextContent("urn:uuid:" + UUID.randomUUID());
			h.addHeaderElement(new QName(wsa, "Action", "wsa")).setTextContent(action);
			h.addHeaderElement(new QName(wsa, "To", "wsa")).setTextContent(wsa + "/anonymous");
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			reply.writeTo(b);
			out = b.toByteArray();
			type = v12 ? "application/soap+xml; charset=utf-8" : "text/xml; charset=utf-8";
			x.getResponseHeaders().set("Content-Type", type);
			x.sendResponseHeaders(200, out.length);
		} catch (Exception e) {
			out = String.valueOf(e).getBytes("UTF-8");
			x.getResponseHeaders().set("Content-Type", type);
			x.sendResponseHeaders(500, out.length);
		}
		OutputStream o = x.getResponseBody();
		o.write(out);
		o.close();
	}

	/**
	 * Opens a data file of the stand-ins: a class path resource beside this class, else the file
	 * under stubs/servers/standin
	 */
	static InputStream open(String name) throws IOException {
		InputStream in = StandIn.class.getResourceAsStream(name);
		return in != null ? in : new FileInputStream("stubs/servers/standin/" + name);
	}

	static Document parse(InputStream in) throws Exception {
		try {
			return new XmlReader().read(in);
		} finally {
			in.close();
		}
	}

	static Document newDoc() throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().newDocument();
	}

	/**
	 * @return The first element with that local name, the node itself or a descendant, or null
	 */
	static Element find(Node n, String local) {
		if (n instanceof Element && local.equals(n.getLocalName()))
			return (Element) n;
		List<Element> l = all(n, local);
		return l.isEmpty() ? null : l.get(0);
	}

	static List<Element> all(Node n, String local) {
		NodeList nl = n instanceof Document ? ((Document) n).getElementsByTagNameNS("*", local)
						: ((Element) n).getElementsByTagNameNS("*", local);
		List<Element> l = new ArrayList<Element>();
		for (int i = 0; i < nl.getLength(); i++)
			l.add((Element) nl.item(i));
		return l;
	}

	static List<Element> children(Node n) {
		List<Element> l = new ArrayList<Element>();
		for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
			if (c instanceof Element)
				l.add((Element) c);
		return l;
	}

	/**
	 * @return The trimmed text of the first element with that local name, or null
	 */
	static String text(Node n, String local) {
		Element e = n == null ? null : find(n, local);
		return e == null ? null : e.getTextContent().trim();
	}

	/**
	 * Appends a new element, declaring its namespace, with the text if non-null
	 */
	static Element el(Node parent, String ns, String qname, String text) {
		Document d = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
		Element e = d.createElementNS(ns, qname);
		String p = e.getPrefix();
		if (!ns.equals(parent.lookupNamespaceURI(p)))
			e.setAttributeNS("http://www.w3.org/2000/xmlns/", p == null ? "xmlns" : "xmlns:" + p, ns);
		if (text != null)
			e.setTextContent(text);
		parent.appendChild(e);
		return e;
	}

	/**
	 * Appends a deep copy of the element, declaring the namespaces the copy lost
	 */
	static Element imp(Node parent, Element e) {
		Document d = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
		Element c = (Element) parent.appendChild(d.importNode(e, true));
		d.normalizeDocument();
		return c;
	}

	static Element copy(Element e) throws Exception {
		return imp(newDoc(), e);
	}

	/**
	 * Puts the element into the body of the reply
	 */
	static void put(SOAPMessage reply, Element e) throws Exception {
		Node b = reply.getSOAPBody();
		b.appendChild(b.getOwnerDocument().importNode(e, true));
	}

	/**
	 * Adds wsse:Security/wsu:Timestamp (valid from 2 seconds ago for 5 minutes) to the reply header
	 */
	static void timestamp(SOAPMessage reply) throws Exception {
		Element s = el(reply.getSOAPHeader(), WSSE, "wsse:Security", null);
		Element t = el(s, WSU, "wsu:Timestamp", null);
		DateTime now = new DateTime(DateTimeZone.UTC);
		el(t, WSU, "wsu:Created", now.minusSeconds(2).toString());
		el(t, WSU, "wsu:Expires", now.plusMinutes(5).toString());
	}

	/**
	 * Appends wst:RequestSecurityTokenResponseCollection/wst:RequestSecurityTokenResponse
	 *
	 * @return The RequestSecurityTokenResponse
	 */
	static Element rstr(Document d, String wst) {
		return el(el(d, wst, "wst:RequestSecurityTokenResponseCollection", null), wst,
						"wst:RequestSecurityTokenResponse", null);
	}

	@SuppressWarnings("unchecked")
	static <T extends XMLObject> T make(QName name) {
		return (T) Configuration.getBuilderFactory().getBuilder(name).buildObject(name);
	}

	@SuppressWarnings("unchecked")
	static <T extends XMLObject> T make(QName name, QName type) {
		return (T) Configuration.getBuilderFactory().getBuilder(type).buildObject(name, type);
	}

	static XMLObject read(Element e) throws Exception {
		return Configuration.getUnmarshallerFactory().getUnmarshaller(e).unmarshall(e);
	}

	static Issuer issuer() {
		Issuer i = make(Issuer.DEFAULT_ELEMENT_NAME);
		i.setValue(CONF.getIssue_uri());
		return i;
	}

	/**
	 * @return A new assertion with ID, IssueInstant and Issuer
	 */
	static Assertion assertion() {
		Assertion a = make(Assertion.DEFAULT_ELEMENT_NAME);
		a.setID("_" + UUID.randomUUID());
		a.setIssueInstant(new DateTime());
		a.setIssuer(issuer());
		return a;
	}

	/**
	 * Signs the assertion with the issuer key (enveloped, exc-c14n, certificate in KeyInfo)
	 *
	 * @return The DOM of the signed assertion
	 */
	static Element sign(Assertion a) throws Exception {
		X509Certificate cert = CONF.getIssuer_certificate();
		Signature s = make(Signature.DEFAULT_ELEMENT_NAME);
		s.setSigningCredential(SecurityHelper.getSimpleCredential(cert, CONF.getIssuer_signing_key()));
		s.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA1);
		s.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
		KeyInfo k = make(KeyInfo.DEFAULT_ELEMENT_NAME);
		KeyInfoHelper.addCertificate(k, cert);
		s.setKeyInfo(k);
		a.setSignature(s);
		Element e = Configuration.getMarshallerFactory().getMarshaller(a).marshall(a);
		Signer.signObject(s);
		return e;
	}

	/**
	 * @return Why the assertion is refused (not signed by a trusted certificate, or outside its
	 *         time window), or null when it is accepted
	 */
	static String refusal(Element e) {
		try {
			Assertion a = (Assertion) read(e);
			if (a.getSignature() == null)
				return "The assertion is not signed";
			new SAMLSignatureProfileValidator().validate(a.getSignature());
			boolean trusted = false;
			for (X509Certificate c : CONF.getTrusted_certs())
				try {
					new SignatureValidator(SecurityHelper.getSimpleCredential(c, null)).validate(a.getSignature());
					trusted = true;
					break;
				} catch (ValidationException x) {
					// not this certificate
				}
			if (!trusted)
				return "The assertion signature is not valid for any trusted certificate";
			Conditions c = a.getConditions();
			DateTime now = new DateTime();
			if (c != null && (c.getNotBefore() != null && c.getNotBefore().isAfter(now.plusMinutes(1))
							|| c.getNotOnOrAfter() != null && !c.getNotOnOrAfter().isAfter(now)))
				return "The assertion is outside its validity period";
			return null;
		} catch (Exception x) {
			return "The assertion is not valid: " + x.getMessage();
		}
	}

	/**
	 * @return A samlp:Response to the request ID with the status code and message, holding the
	 *         signed assertion if non-null
	 */
	static Element samlResponse(String inResponseTo, String code, String message, Assertion signed)
					throws Exception {
		Response r = make(Response.DEFAULT_ELEMENT_NAME);
		r.setID("_" + UUID.randomUUID());
		r.setIssueInstant(new DateTime());
		r.setInResponseTo(inResponseTo.length() == 0 ? null : inResponseTo);
		r.setIssuer(issuer());
		Status s = make(Status.DEFAULT_ELEMENT_NAME);
		StatusCode c = make(StatusCode.DEFAULT_ELEMENT_NAME);
		c.setValue(code);
		s.setStatusCode(c);
		if (message != null) {
			StatusMessage m = make(StatusMessage.DEFAULT_ELEMENT_NAME);
			m.setMessage(message);
			s.setStatusMessage(m);
		}
		r.setStatus(s);
		if (signed != null)
			r.getAssertions().add(signed);
		return Configuration.getMarshallerFactory().getMarshaller(r).marshall(r);
	}
}
