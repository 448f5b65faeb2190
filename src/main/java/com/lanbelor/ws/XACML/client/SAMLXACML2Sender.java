/*
 * Sends a SOAP message over a connection from a named SSL handler and returns the reply, logging
 * the reply at finest level.
 */
package com.lanbelor.ws.XACML.client;

import com.lanbelor.security.ssl.ClientHTTPSSocket;
import com.lanbelor.soap.SoapClient;
import com.lanbelor.soap.exception.SoapFaultException;
import com.lanbelor.soap.util.SoapMessagePrinter;
import com.tmed.archive.log.ArchiveLogMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

public class SAMLXACML2Sender extends SoapClient {
	

	/**
	 * Synchronized, so one instance sends one message at a time. Null arguments throw before any
	 * connection work.
	 */
	public synchronized SOAPMessage send(SOAPMessage msg, String uri, ArchiveLogMessage log) throws SOAPException, SoapFaultException, IOException{
		if (log==null)
			throw new SOAPException("Parameter Mismatch");
		if ((uri==null) || (msg==null))
			throw new SOAPException("Parameter Mismatch");
		try {
			ClientHTTPSSocket factory = ClientHTTPSSocket.getSSLHandler("SAMLXACML");
			URL url = factory.Connect(uri);
			url.openConnection();
			
			SOAPMessage response = request(msg, url);

		  if (log.shouldLogFinest()) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
    		SoapMessagePrinter printer = SoapMessagePrinter.getInstance();
            printer.printMessage(response, "Response", baos);
    		log.addFinest (baos.toString());
		  }
			 
			return response;
		} catch (Exception e) {
			throw new SOAPException(e);
		}
	}
}
