package com.lanbelor.ws.XUA.client;

import com.lanbelor.security.ssl.ClientHTTPSSocket;
import com.lanbelor.soap.SoapClient;
import com.lanbelor.soap.exception.SoapFaultException;

import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.SSLException;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

/**
 * This class implements the communication with the WS-Trust Security token service.
 * The relevant interfaces are in the spirit Soap API.
 *
 */

public class MessageSender extends SoapClient {

	public MessageSender() {
		super();
	}

	public MessageSender(String s) {
		super(s);
	}
	
	/**
	 * Sends the request through the WS-TRUST SSL handler and returns the response to the client implementation for processing
	 * 
	 * @param message
	 * @param uri
	 * @return the response message
	 * @throws SSLException
	 * @throws MalformedURLException
	 * @throws SOAPException
	 * @throws SoapFaultException
	 */

	public SOAPMessage send(SOAPMessage message, String uri) throws SSLException, MalformedURLException, SOAPException, SoapFaultException {		
		try {
			// The SSL handler is looked up by the name "WS-TRUST", so this channel's socket
			// settings come from that handler, not a default.
			URL u = ClientHTTPSSocket.getSSLHandler("WS-TRUST").Connect(uri); 
			u.openConnection();
			return request(message, u);
		} catch (SSLException | SoapFaultException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new SOAPException(e);
		}
	}

}
