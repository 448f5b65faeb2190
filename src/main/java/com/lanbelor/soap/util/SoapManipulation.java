package com.lanbelor.soap.util;

import com.lanbelor.soap.exception.SoapAddressingException;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.NodeList;

/**
 * Checks on SOAP messages
 */
public class SoapManipulation {
	private static final String WSA = "http://www.w3.org/2005/08/addressing";

	/**
	 * Checks that the wsa:RelatesTo of the response equals the wsa:MessageID of the request
	 * 
	 * @param request
	 *            The message sent
	 * @param response
	 *            Its answer
	 * @throws SOAPException
	 * @throws SoapAddressingException
	 *             If they do not match
	 */
	public void matchRequestResponse(SOAPMessage request, SOAPMessage response) throws SOAPException,
					SoapAddressingException {
		String id = wsa(request, "MessageID");
		String relatesTo = wsa(response, "RelatesTo");
		// A request without a MessageID never matches, even when the response has no RelatesTo
		// either.
		if (id == null || !id.equals(relatesTo))
			throw new SoapAddressingException("RelatesTo " + relatesTo + " does not match MessageID " + id);
	}

	private String wsa(SOAPMessage msg, String name) throws SOAPException {
		SOAPHeader header = msg.getSOAPHeader();
		NodeList nl = header == null ? null : header.getElementsByTagNameNS(WSA, name);
		// Only the first element of that name counts, with surrounding whitespace trimmed; a
		// message without a header gives null.
		return nl == null || nl.getLength() == 0 ? null : nl.item(0).getTextContent().trim();
	}
}
