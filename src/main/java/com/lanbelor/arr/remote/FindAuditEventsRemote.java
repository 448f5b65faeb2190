/*
 * Queries a remote audit service over TLS SOAP for events matching a patient, user and time
 * window. The constructor builds the JAXB context and reads key material, trust material, SOAP
 * action, response namespace and response element name from the configuration entry "SPIRIT_IDP".
 * If no shared "AUDIT-CLIENT" SSL handler is registered yet, it registers one. Callers set filters
 * through the setters and then call doQuery. doQuery marshals the request into a DOM, send wraps
 * it in a SOAP envelope and posts it, and process unmarshals the response into an Element array.
 */
package com.lanbelor.arr.remote;

import com.lanbelor.arr.remote.generated.FindAuditEvents;
import com.lanbelor.arr.remote.generated.FindAuditEventsResponse;
import com.lanbelor.configuration.exception.ConfigurationException;
import com.lanbelor.security.ssl.ClientHTTPSSocket;
import com.lanbelor.security.ssl.HttpsSocketSetup;
import com.lanbelor.security.ssl.SSLHandlerNotFoundException;
import com.lanbelor.soap.SoapClient;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.xml.writer.XmlSerializer;
import com.lanbelor.xua.configuration.client.ClientXUAConfiguration;
import com.lanbelor.xua.configuration.client.WSTrustConfigurationContainer;

import java.io.IOException;
import java.net.URL;
import java.util.UUID;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FindAuditEventsRemote extends SoapClient{

	private String nhinNs;
	private String patientId;
	private String userId;
	private XMLGregorianCalendar endDate;
	private XMLGregorianCalendar beginDate;
	/**
	 * Defaults to SOAP 1.1; setSoap12(true) must be called before doQuery to build a 1.2 envelope
	 * instead.
	 */
	private boolean isSoap12 = false;
	private String SOAP_ACTION;
	private String localNameResponse;
	
	/**
	 * One context for the generated package serves both marshalling the request and unmarshalling
	 * the response.
	 */
	private JAXBContext jctx;
					
	public FindAuditEventsRemote() throws JAXBException, FindAuditEventsException {
		jctx = JAXBContext.newInstance("com.lanbelor.arr.remote.generated");
		try {
			
			ClientXUAConfiguration conf = ClientXUAConfiguration.getInstance();
			
			WSTrustConfigurationContainer container = conf.getConfigurationFor("SPIRIT_IDP");
			
			byte[] trustb = container.getTruststoreByte();
			byte[] keysb = container.getKeystoreByte();
			KeyManager[] km = HttpsSocketSetup.getInstance().getPrivateKeyManager(keysb, container.getKeystorePassword().toCharArray());
			TrustManager[] tm = HttpsSocketSetup.getInstance().getTrustedKeyManager(trustb, container.getTruststorePassword().toCharArray());
			
			// create the shared SSL handler only if it is not registered yet
			try{
				// getSSLHandler throws SSLHandlerNotFoundException when the name is unregistered;
				// that is the trigger to create it, so later instances reuse the first handler and
				// its key material.
				ClientHTTPSSocket.getSSLHandler("AUDIT-CLIENT");
			}catch(SSLHandlerNotFoundException snf){
				// The handler is limited to TLSv1.2 and two ECDHE-RSA AES-GCM cipher suites.
				ClientHTTPSSocket.initSSLHandler("AUDIT-CLIENT", km,tm,null,"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", "TLSv1.2");
			}				
			
			this.SOAP_ACTION = container.getNhinAuditQuerySOAPAction();				
			this.nhinNs = container.getNhinAuditQueryNS();
			
			this.localNameResponse = container.getNhinAuditQueryLocalNameResponse();

		} catch (ConfigurationException e) {
			// Both catches wrap the cause identically, so beyond JAXBException from the context
			// callers see only FindAuditEventsException.
			throw new FindAuditEventsException(e);
		} catch (Exception e) {
			throw new FindAuditEventsException(e);
		}
	}
	
	public void setSoap12(boolean value){
		isSoap12 = value;
	}
	
	public boolean isSoap12(){
		return isSoap12;
	}
	
	public void setPatientId(String string){
		patientId = string;
	}
	
	public void setUserId(String string){
		userId = string;
	}
	
	public void setBeginDateTime(XMLGregorianCalendar cal){
		beginDate = cal;
	}
	
	public void setEndDateTime(XMLGregorianCalendar cal){
		endDate = cal;
	}
	/**
	 * Filter fields never set stay null and are copied into the request as null; any failure,
	 * including transport and parsing, is wrapped with its message prefixed.
	 */
	public Element[] doQuery(String endpoint) throws FindAuditEventsException{
		FindAuditEvents fae = new FindAuditEvents();
		fae.setBeginDateTime(beginDate);
		fae.setEndDateTime(endDate);
		fae.setPatientId(patientId);
		fae.setUserId(userId);
		
		try{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			 // Namespace awareness keeps the marshalled elements in their namespaces inside the
			 // DOM.
			 dbf.setNamespaceAware(true);
			 DocumentBuilder db = dbf.newDocumentBuilder();
			 Document document = db.newDocument();
			    	
			 Marshaller mar = jctx.createMarshaller();
			    
			 mar.marshal(fae, document);
			
			return send(endpoint, document);
		}
		catch(Throwable e){
			throw new FindAuditEventsException("Unable to get the audits: "+e.getMessage(), e);
		}
	}
	
	private Element[] send(String endpoint, Document document) throws Exception{
		System.err.println("TODO:  AND ASSERTION");
		
		// Each request gets a fresh random UUID string, and the protocol string follows isSoap12.
		SoapParameter soap_parameter = new SoapParameter(new SoapEndpoint(endpoint, isSoap12?"SOAP 1.2 Protocol":"SOAP 1.1 Protocol"),
				SOAP_ACTION, UUID.randomUUID().toString(), null, null, null);
		
		SOAPMessage soapMsg = new SoapMessageCreator().createSoap(soap_parameter, document);
		
		// The URL comes from the handler registered in the constructor, so the TLS settings chosen
		// there apply to this request.
		URL u = ClientHTTPSSocket.getSSLHandler("AUDIT-CLIENT").Connect(endpoint);
			u.openConnection();
			
		//check for the response
		return process(request(soapMsg, u));
	}
	
	/**
	 * A null response throws; otherwise only the first element matching nhinNs and
	 * localNameResponse is read, and if none exists, item(0) is null and unmarshal throws, which
	 * doQuery wraps.
	 */
	private Element[] process(SOAPMessage response) throws FindAuditEventsException, SOAPException, JAXBException{
		if (response == null)
			throw new FindAuditEventsException("No soap response found");
		
		SOAPBody body = response.getSOAPBody();
				
		Unmarshaller unm = jctx.createUnmarshaller();
		
		JAXBElement<?> result = unm.unmarshal(body.getElementsByTagNameNS(nhinNs, localNameResponse).item(0), FindAuditEventsResponse.class);
		
		FindAuditEventsResponse responseObject = (FindAuditEventsResponse)result.getValue();
		
		System.out.println(responseObject.getFindAuditEventsReturn().size());
		// No returned events yields a zero-length array rather than null.
		if (responseObject.getFindAuditEventsReturn().isEmpty())
			return new Element[0];
		
		System.out.println(responseObject.getFindAuditEventsReturn().get(0).getClass().getName());
		
		try{
			// Prints only the first entry, cast to Element; an IOException while printing is
			// logged and the result is still returned.
			new XmlSerializer().serialize((Element)responseObject.getFindAuditEventsReturn().get(0), System.out);
		}catch( IOException e){
			e.printStackTrace();
		}
		// toArray into Element[] throws ArrayStoreException if any returned entry is not an
		// Element.
		return responseObject.getFindAuditEventsReturn().toArray(new Element[0]);
	}

}
