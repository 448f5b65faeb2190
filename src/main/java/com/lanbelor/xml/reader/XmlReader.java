package com.lanbelor.xml.reader;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads XML into namespace aware DOM documents
 */
public class XmlReader {

	/**
	 * Parses a stream
	 * 
	 * @param in
	 *            The XML to parse
	 * @return The parsed document
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public Document read(InputStream in) throws ParserConfigurationException, SAXException,
					IOException {
		// The parser rejects a null stream with an IllegalArgumentException. The stream is not
		// closed here.
		return newBuilder().parse(in);
	}

	/**
	 * Copies an element into a document of its own
	 * 
	 * @param element
	 *            The element to copy
	 * @return A new document whose root is a deep copy of the element
	 * @throws ParserConfigurationException
	 */
	public Document read(Element element) throws ParserConfigurationException {
		Document doc = newBuilder().newDocument();
		// importNode copies deeply, so the element stays in its own document.
		doc.appendChild(doc.importNode(element, true));
		return doc;
	}

	/**
	 * @param parent
	 *            A node
	 * @return Its first child that is an element, passing over text such as indentation, or null
	 */
	public static Element firstElement(Node parent) {
		Node n = parent.getFirstChild();
		// Comments and processing instructions are skipped as well as text. A node with no element
		// child gives null.
		while (n != null && !(n instanceof Element))
			n = n.getNextSibling();
		return (Element) n;
	}

	private DocumentBuilder newBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness makes parsed elements report a namespace URI and a local name.
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder();
	}
}
