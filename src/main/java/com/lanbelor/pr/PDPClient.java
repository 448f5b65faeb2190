/*
 * Sends a request body to the given address as a SOAP 1.2 message and returns the reply.
 * doAuthorization wraps the body's owner document in a SOAP envelope with a fresh random message
 * ID. It then converts the message to a DOM document to add a security timestamp, converts it
 * back, logs it when finest logging is on, and hands it to the inherited request method.
 */
package com.lanbelor.pr;

import com.lanbelor.security.soap.SoapSecurity;
import com.lanbelor.soap.SoapClient;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.soap.util.SoapMessagePrinter;
import com.lanbelor.ws.XACML.client.SAMLXACMLConversationException;
import com.tmed.archive.log.ArchiveLogMessage;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PDPClient extends SoapClient {
	private ArchiveLogMessage l;
	
	public PDPClient (ArchiveLogMessage l) throws SAMLXACMLConversationException {
		super();
		// A logger is required because doAuthorization calls it without a null check to test the
		// log level.
		if (l==null){
			throw new SAMLXACMLConversationException("No logger passed");
		}
		this.l=l;		
	}
	
	public SOAPMessage doAuthorization  (Element body, String address) throws XACMLPolicyException {
		
		UUID msg_id = UUID.randomUUID();
		SoapParameter soap_parameter = new SoapParameter(
				new SoapEndpoint(address, 
						"SOAP 1.2 Protocol"),  "http://www.oasis-open.org/committees/security" , 
						null, msg_id.toString(), null);
		try {
			SOAPMessage soapMsg = (new SoapMessageCreator()).createSoap(soap_parameter, body.getOwnerDocument());
			SoapSecurity sec = new SoapSecurity();
			Document newDoc = null;

			try {
				// The timestamp is added on the DOM form, so the message is converted to a
				// Document here and back to a SOAPMessage afterwards.
				newDoc = SoapSecurity.toDocument(soapMsg);
				sec.addTimestamp (newDoc, 500);
			}
			catch (Throwable e) {
				throw new XACMLPolicyException ("Unable to add the element header" , e);
			}
			SOAPMessage newMsg = SoapSecurity.toSoap( newDoc);
			if (l.shouldLogFinest()){
				ByteArrayOutputStream baos = new ByteArrayOutputStream ();
				SoapMessagePrinter p = SoapMessagePrinter.getInstance();			
				p.printMessage(newMsg, "Request", baos);
				l.addFinest(baos.toString());
			}
			
			try {
				return request (newMsg, address);
			} catch (Exception e){
				throw new  XACMLPolicyException(e);
			}
			
		} catch (Exception e) {
			throw new XACMLPolicyException(e);
		}
	}
}
