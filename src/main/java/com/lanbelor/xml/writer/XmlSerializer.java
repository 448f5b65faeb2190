package com.lanbelor.xml.writer;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Writes DOM nodes as XML
 */
public class XmlSerializer {

	/**
	 * Writes a node, unchanged, to a stream
	 * 
	 * @param node
	 *            The document or element to write
	 * @param out
	 *            Where to write it
	 * @throws IOException
	 *             If the node can not be written
	 */
	public void serialize(Node node, OutputStream out) throws IOException {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			// Only whole documents get an XML declaration, so an element's output can be embedded
			// in other XML.
			if (!(node instanceof Document))
				t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			t.transform(new DOMSource(node), new StreamResult(out));
			// The stream is flushed but left open, because the caller owns it.
			out.flush();
		} catch (TransformerException te) {
			throw new IOException(te);
		}
	}
}
