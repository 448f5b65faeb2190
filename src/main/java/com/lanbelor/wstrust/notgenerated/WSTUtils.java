package com.lanbelor.wstrust.notgenerated;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds WS-Trust 1.3 elements in a document of its own.
 */
public class WSTUtils {

	private static final String WST = "http://docs.oasis-open.org/ws-sx/ws-trust/200512";

	/**
	 * Every element made here belongs to this document, so it can only be appended within it, and
	 * the document takes a single root.
	 */
	private final Document doc;

	public WSTUtils() throws ParserConfigurationException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		doc = dbf.newDocumentBuilder().newDocument();
	}

	/**
	 * @return An empty wst:RequestSecurityToken
	 */
	public Element createRST() {
		return doc.createElementNS(WST, "wst:RequestSecurityToken");
	}

	/**
	 * @return wst:RequestType with the URI
	 */
	public Element createRequestType(String uri) {
		return createText("wst:RequestType", uri);
	}

	/**
	 * @return wst:TokenType with the URI
	 */
	public Element createTokenType(String uri) {
		return createText("wst:TokenType", uri);
	}

	/**
	 * @return wst:ValidateTarget holding a copy of the assertion
	 */
	public Element createValidateTarget(Element assertion) {
		// importNode copies the assertion deeply and leaves the original in its own document.
		Element e = doc.createElementNS(WST, "wst:ValidateTarget");
		e.appendChild(doc.importNode(assertion, true));
		return e;
	}

	/**
	 * Makes the element, built by this object, the document element
	 */
	public void addRST(Element rst) {
		// A second call fails because a document holds only one document element. An element from
		// another document is refused as well.
		doc.appendChild(rst);
	}

	/**
	 * @return The document of the built elements
	 */
	public Document getAsDocument() {
		return doc;
	}

	private Element createText(String name, String text) {
		Element e = doc.createElementNS(WST, name);
		e.setTextContent(text);
		return e;
	}
}
