package com.lanbelor.soap;

import com.lanbelor.soap.exception.SoapFaultException;

import java.net.URL;

import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

/**
 * Posts SOAP messages over HTTP(S) and returns the answers
 */
public class SoapClient {
	private final String name;

	public SoapClient() {
		this(null);
	}

	/**
	 * @param name
	 *            A name for the client, put in front of fault messages
	 */
	public SoapClient(String name) {
		this.name = name;
	}

	/**
	 * Posts a message to an address
	 * 
	 * @param message
	 *            The request
	 * @param endpoint
	 *            The address
	 * @return The answer
	 * @throws SOAPException
	 *             If the message can not be sent or the answer not read
	 * @throws SoapFaultException
	 *             If the answer is a SOAP fault
	 */
	public SOAPMessage request(SOAPMessage message, String endpoint) throws SOAPException, SoapFaultException {
		return call(message, endpoint);
	}

	/**
	 * Posts a message to a URL, e.g. one bound to an SSL handler
	 * 
	 * @see #request(SOAPMessage, String)
	 */
	public SOAPMessage request(SOAPMessage message, URL endpoint) throws SOAPException, SoapFaultException {
		return call(message, endpoint);
	}

	private SOAPMessage call(SOAPMessage message, Object endpoint) throws SOAPException, SoapFaultException {
		// A new connection for each call, closed in finally even when the call fails or the answer
		// is a fault.
		SOAPConnection con = SOAPConnectionFactory.newInstance().createConnection();
		try {
			// The endpoint is either a String or a URL; SAAJ accepts both.
			SOAPMessage response = con.call(message, endpoint);
			SOAPBody body = response.getSOAPBody();
			if (body.hasFault())
				throw new SoapFaultException((name == null ? "" : name + ": ") + body.getFault().getFaultString());
			return response;
		} finally {
			con.close();
		}
	}
}
