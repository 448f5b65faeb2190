package com.lanbelor.ws.XUA.client.default_request;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds the body of a WS-Trust 1.3 request for a SAML 2 assertion.
 */
public class DefaultRequestBody {

	private static final String WST = "http://docs.oasis-open.org/ws-sx/ws-trust/200512";
	private static final String WSA = "http://www.w3.org/2005/08/addressing";

	/**
	 * @param appliesTo	The addresses the token is requested for
	 * @return A document whose root is wst:RequestSecurityToken (issue request, SAML 2 token
	 *         type, wsp:AppliesTo with one endpoint reference per address)
	 */
	public Document createBody(String[] appliesTo) throws ParserConfigurationException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().newDocument();
		// Children are appended in the order RequestType, TokenType, AppliesTo, which is the order
		// they are written in.
		Element rst = (Element) doc.appendChild(doc.createElementNS(WST, "wst:RequestSecurityToken"));
		// The request type URI is the WS-Trust namespace followed by /Issue.
		rst.appendChild(doc.createElementNS(WST, "wst:RequestType")).setTextContent(WST + "/Issue");
		rst.appendChild(doc.createElementNS(WST, "wst:TokenType")).setTextContent("urn:oasis:names:tc:SAML:2.0:assertion");
		Element at = (Element) rst.appendChild(doc.createElementNS("http://schemas.xmlsoap.org/ws/2004/09/policy", "wsp:AppliesTo"));
		// Each address gets its own wsa:EndpointReference. Two addresses give two references, an
		// empty array gives an empty wsp:AppliesTo, and a null array fails here.
		for (String address : appliesTo) {
			// appendChild returns the appended node, so the text is set on the wsa:Address inside
			// the new reference.
			at.appendChild(doc.createElementNS(WSA, "wsa:EndpointReference")).appendChild(doc.createElementNS(WSA, "wsa:Address"))
							.setTextContent(address);
		}
		return doc;
	}
}
