package com.lanbelor.soap.util;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Prints SOAP messages, labelled and indented
 */
public class SoapMessagePrinter {
	private static final SoapMessagePrinter INSTANCE = new SoapMessagePrinter();

	private SoapMessagePrinter() {
	}

	/**
	 * @return The printer
	 */
	public static SoapMessagePrinter getInstance() {
		return INSTANCE;
	}

	/**
	 * Prints a message to stdout
	 * 
	 * @see #printMessage(SOAPMessage, String, OutputStream)
	 */
	public void printMessage(SOAPMessage message, String label) throws SOAPException, IOException {
		printMessage(message, label, System.out);
	}

	/**
	 * Writes the label and the indented envelope of a message
	 * 
	 * @param message
	 *            The message
	 * @param label
	 *            Written before it
	 * @param out
	 *            Where to write
	 * @throws SOAPException
	 *             If the envelope can not be read
	 * @throws IOException
	 *             If it can not be written
	 */
	public void printMessage(SOAPMessage message, String label, OutputStream out) throws SOAPException,
					IOException {
		// The label is always written as UTF-8, whatever the platform encoding.
		out.write(("---- " + label + " ----\n").getBytes("UTF-8"));
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			// This property name is read by Xalan-based transformers, the JDK's included; INDENT
			// alone may indent by zero spaces.
			t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			t.transform(new DOMSource(message.getSOAPPart().getEnvelope()), new StreamResult(out));
		} catch (TransformerException e) {
			// Transformer failures surface as IOException, the method's declared write error.
			throw new IOException(e);
		}
		out.write('\n');
		// Flushed but not closed, so System.out stays usable.
		out.flush();
	}
}
