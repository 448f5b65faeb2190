package com.lanbelor.soap;

import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.io.SoapSecurityEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds SOAP messages with WS-Addressing headers
 */
public class SoapMessageCreator {
	private static final String WSA = "http://www.w3.org/2005/08/addressing";
	private static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";

	/**
	 * Creates a message in the SOAP version of the endpoint, with wsa:To, wsa:Action, wsa:MessageID
	 * and, when given, wsa:RelatesTo; the header elements of a {@link SoapSecurityEndpoint} go into
	 * wsse:Security
	 * 
	 * @param parameter
	 *            Endpoint and addressing values
	 * @param body
	 *            The document whose root becomes the content of the Body
	 * @return The message
	 * @throws SOAPException
	 */
	public SOAPMessage createSoap(SoapParameter parameter, Document body) throws SOAPException {
		SoapEndpoint ep = parameter.getEndpoint();
		SOAPMessage msg = MessageFactory.newInstance(ep.getProtocol()).createMessage();
		SOAPPart part = msg.getSOAPPart();
		SOAPHeader header = msg.getSOAPHeader();
		// Header elements appear in this order, and a null value leaves its element out.
		addWsa(header, "To", ep.getUrl());
		addWsa(header, "Action", parameter.getAction());
		addWsa(header, "MessageID", parameter.getMessageId());
		addWsa(header, "RelatesTo", parameter.getRelatesTo());
		// The wsse:Security header is added only for a security endpoint with a non-null array; an
		// empty array gives an empty header.
		if (ep instanceof SoapSecurityEndpoint && ((SoapSecurityEndpoint) ep).getSecurityHeaderElements() != null) {
			SOAPHeaderElement sec = header.addHeaderElement(new QName(WSSE, "Security", "wsse"));
			for (Element e : ((SoapSecurityEndpoint) ep).getSecurityHeaderElements())
				sec.appendChild(part.importNode(e, true));
		}
		// Only the root element of the body document is copied in; the source document is not
		// changed.
		msg.getSOAPBody().appendChild(part.importNode(body.getDocumentElement(), true));
		// SOAP 1.1 also carries the action in the quoted SOAPAction HTTP header; SOAP 1.2 does not
		// use that header.
		if (SOAPConstants.SOAP_1_1_PROTOCOL.equals(ep.getProtocol()))
			msg.getMimeHeaders().setHeader("SOAPAction", "\"" + parameter.getAction() + "\"");
		// Brings the MIME headers in line with the built content before the message is sent.
		msg.saveChanges();
		return msg;
	}

	private void addWsa(SOAPHeader header, String name, String value) throws SOAPException {
		if (value != null)
			header.addHeaderElement(new QName(WSA, name, "wsa")).setTextContent(value);
	}
}
