/*
 * Sends a DOM element as the body of a SOAP 1.2 message to an address and returns the reply. The
 * element's owner document is wrapped in a SOAP message with a new random UUID, and a security
 * timestamp is added. The result is stored in newMsg so callers can match it against the reply.
 * The connection goes through the SSL handler that PolicyUtilsClient's constructor registers under
 * "SAMLXACML".
 */
package com.lanbelor.pr;

import com.lanbelor.security.soap.SoapSecurity;
import com.lanbelor.security.ssl.ClientHTTPSSocket;
import com.lanbelor.soap.SoapClient;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.soap.util.SoapManipulation;
import com.lanbelor.soap.util.SoapMessagePrinter;
import com.tmed.archive.log.ArchiveLogMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

import javax.net.ssl.SSLException;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SOAPEnvelopeSAMLXACML extends SoapClient {
	/**
	 * Outgoing message from the latest send, replaced by every call; callers read it right after
	 * send returns.
	 */
	public SOAPMessage newMsg; 
	
	/**
	 * Requires a non-null address, body and logger. Each failure, including the reply not matching
	 * the request, is wrapped in XACMLPolicyException.
	 */
	public synchronized SOAPMessage send(String address, Element body, ArchiveLogMessage logger) throws XACMLPolicyException {
		UUID msg_id = UUID.randomUUID();

		if(address == null){
			throw new XACMLPolicyException("No address was passed");
		}

		if(body == null){
			throw new XACMLPolicyException("No body was passed");
		}

		if(logger == null){
			throw new XACMLPolicyException("No logger was passed");
		}

		// The endpoint is declared as SOAP 1.2, and the random UUID string is passed along with
		// it.
		SoapParameter soap_parameter = new SoapParameter(new SoapEndpoint(address, "SOAP 1.2 Protocol"), "http://www.oasis-open.org/committees/security", null, msg_id.toString(), null, null);


		try {
			// The SOAP message is built from body's owner document, not from the body element
			// alone.
			SOAPMessage soapMsg = new SoapMessageCreator().createSoap(soap_parameter, body.getOwnerDocument()); 
			SoapSecurity sec = new SoapSecurity();

			Document newDoc = null;
			try{
				// The message is turned into a DOM document so the timestamp can be added, then
				// converted back. Any Throwable here, Errors included, becomes
				// XACMLPolicyException.
				newDoc = SoapSecurity.toDocument(soapMsg);
				sec.addTimestamp(newDoc, 500);
			}catch (Throwable e) {
				throw new XACMLPolicyException("Unable to add the element header", e);
			}
			
	
			newMsg = SoapSecurity.toSoap(newDoc);

			if(logger.shouldLogFinest()) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				SoapMessagePrinter p = SoapMessagePrinter.getInstance();
				p.printMessage(newMsg, "Request", baos);
				logger.addFinest(baos.toString());
			}

			try {
				// The handler turns the address into a URL set up with the "SAMLXACML" TLS
				// settings, and that URL is used for the request.
				URL u = ClientHTTPSSocket.getSSLHandler("SAMLXACML").Connect(address);
				u.openConnection();
				
				SOAPMessage response = request(newMsg, u);

				SoapManipulation sm = new SoapManipulation();
				// The reply is matched against the request before it is returned, so a mismatch
				// never reaches the caller.
				sm.matchRequestResponse(newMsg, response);

				return response;
	
			} catch (Exception e) {
				throw new XACMLPolicyException(e);
			}
		} catch (SOAPException e) {
			e.printStackTrace();
			throw new XACMLPolicyException(e);
		} catch (SSLException e) {
			e.printStackTrace();
			throw new XACMLPolicyException(e);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw new XACMLPolicyException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new XACMLPolicyException(e);
		}

	}
}
