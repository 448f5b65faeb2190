/*
 * A JUnit test that builds a signed SOAP request carrying a SAML assertion and sends it to a local
 * endpoint. It loads two JKS stores from disk and takes the issuer certificate and signing key
 * from the server XUA configuration. It then builds an envelope from one of two XML body files
 * depending on isXCPD and issues an assertion. After that it adds a timestamp, signs the envelope
 * and inserts the SAML token, in that order. If encrypt is set, the body is encrypted before the
 * message is printed, sent with the inherited request method and the response printed.
 */
import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.issuer.NHIN_TokenIssuer;
import com.lanbelor.security.soap.SoapSecurity;
import com.lanbelor.soap.SoapClient;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.soap.util.SoapMessagePrinter;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xml.writer.XmlSerializer;
import com.lanbelor.xua.configuration.server.ServerXUAConfiguration;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.log.base.Action;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.log4j.BasicConfigurator;
import org.junit.Test;
import org.opensaml.saml2.core.Assertion;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class NHINInstance extends SoapClient{

	/**
	 * Used both as the endpoint written into the envelope and as the address the request is posted
	 * to.
	 */
	private String endpoint="http://localhost:8888/SpiritIdentityProvider2/sts";
    /**
     * Selects which body file and SOAP action the envelope is built from.
     */
    boolean isXCPD=true;
	/**
	 * While false, the body-encryption step is skipped and the signed message is sent in clear.
	 */
	boolean encrypt=false;
  @Test public void newTest() throws Exception {
	  BasicConfigurator.configure();
	  try{
		  ArchiveLogMessage l=new ArchiveLogMessage(new Action("NHIN"), "NHIN");			

			SoapSecurity security=new SoapSecurity();
			
			KeyStore ks=KeyStore.getInstance("JKS");
			
			try (FileInputStream in = new FileInputStream("/Users/user/Documents/Connectathons/CAT 2011/EHR_Vendor_0/ehr_keystore.jks")) {
				ks.load(in, "keystore-password".toCharArray());
			}
			
			KeyStore ts=KeyStore.getInstance("JKS");			
			
			try (FileInputStream in = new FileInputStream("/Users/user/Documents/Connectathons/CAT 2011/EHR_Vendor_0/ehr_truststore.jks")) {
				ts.load(in, "keystore-password".toCharArray());
			}
			
			X509Certificate cert=ServerXUAConfiguration.getInstance().getIssuer_certificate();
			
			PrivateKey key=ServerXUAConfiguration.getInstance().getIssuer_signing_key();

			SOAPMessage envAsEnv = null;
			if (isXCPD) envAsEnv=createSoapEnvelopeFromFileXCPD();
	        	else envAsEnv=createSoapEnvelopeFromFile();
			
			NHIN_TokenIssuer issuer=new NHIN_TokenIssuer(l);

		
			// Issues an assertion element from fixed test values with cert as the issuer
			// certificate; it is converted to an OpenSAML Assertion next because the signing and
			// token calls take that type.
			Element assertionElement=issuer.issueNHIN("CN=Alex G. Bell,O=1.22.333.4444,UID=abell", "Walter H.Brattain IV", "Administrator", "Family Medical Clinic", 
					"http://familymedicalclinic.org", "TREATMENT", "urn:oid:1.2.3.4", null, cert, "http://www.wsaTo.org", "Execute");
					
			
			Assertion assertion=(Assertion)SAML2Utils.fromElement(assertionElement);
	
	        Document envAsDocument = SoapSecurity.toDocument(envAsEnv);
	        
	        // The timestamp must exist before signing, because the signature call locates the
	        // element by the local name Timestamp and the WS-Security utility namespace.
	        Document envwithTs = security.addTimestamp(envAsDocument, 600);
		 
	        Document envAsDocumentWithSignature = security.signSoapNHIN(envwithTs, assertion, cert, key, "Timestamp",
                    "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd");
	        
	        // The assertion is inserted after the signature has been computed over the timestamp.
	        Document envAsDocumentWithSAML = security.addSamlToken(envAsDocumentWithSignature, assertion);
	        
	        new XmlSerializer().serialize(envAsDocumentWithSAML, System.out);
			

	        
		 //SOAP
	        SOAPMessage mess = null;
	        
		 if (isXCPD)
		 	mess = SoapSecurity.toSoap(envAsDocumentWithSAML);
		 else
			mess = SoapSecurity.toSoap(envAsDocumentWithSAML);
		 
		 // Converts back to a DOM Document so that encryptSoapBody can work on the message.
		 Document docFromMess = SoapSecurity.toDocument(mess);
		 
	        if (encrypt){
	        	
	        	KeyStore ks1=KeyStore.getInstance("JKS");
				
				try (FileInputStream in = new FileInputStream("/Users/user/Downloads/cacerts.jks")) {
					ks1.load(in, "changeit".toCharArray());
				}
				
				// The encryption certificate is read from alias s1as of a separate keystore, not
				// from the stores loaded above.
				X509Certificate enccert=(X509Certificate)ks1.getCertificate("s1as");
				Document newDocAgain = security.encryptSoapBody(docFromMess, enccert);
	        
				docFromMess = newDocAgain;
				
				 if (isXCPD)
				 	mess = SoapSecurity.toSoap(docFromMess);
				 else
					mess = SoapSecurity.toSoap(docFromMess);
				
	        }
	        
	        SoapMessagePrinter.getInstance().printMessage(mess, "request");
	    	
	        // Posts the message to endpoint through the request method inherited from SoapClient.
	        SOAPMessage response = request(mess, endpoint);
	    		    	
	        SoapMessagePrinter.getInstance().printMessage(response, "response");
	
	  }catch(Throwable th){
		  // Any Throwable is printed and rethrown wrapped in Exception, so the test fails with the
		  // original cause attached.
		  th.printStackTrace();
		  throw new Exception(th);
	  }
  
  }
  
  /**
   * Wraps the cross-gateway-query body file in a SOAP 1.2 envelope addressed to endpoint.
   */
  private SOAPMessage createSoapEnvelopeFromFile() throws ParserConfigurationException, SAXException,	
		IOException, SOAPException {
	Document body = new XmlReader().read(new FileInputStream("/Users/user/Documents/workspace_epSOS/SpiritSecurity/test/testData/xds2Nhin.xml"));
	SoapParameter soap_parameter = new SoapParameter(new SoapEndpoint(endpoint, "SOAP 1.2 Protocol"),
			"urn:ihe:iti:2007:CrossGatewayQuery");
	return new SoapMessageCreator().createSoap(soap_parameter, body);
  }
  
  /**
   * Same as the method above, but with the patient-discovery body file and its SOAP action.
   */
  private SOAPMessage createSoapEnvelopeFromFileXCPD() throws ParserConfigurationException, SAXException,	
		IOException, SOAPException {
	Document body = new XmlReader().read(new FileInputStream("/Users/user/Documents/workspace_epSOS/SpiritSecurity/test/testData/bodyNhin.xml"));
	SoapParameter soap_parameter = new SoapParameter(new SoapEndpoint(endpoint, "SOAP 1.2 Protocol"),
			"urn:hl7-org:v3:PRPA_IN201305UV02:CrossGatewayPatientDiscovery");
	return new SoapMessageCreator().createSoap(soap_parameter, body);
  }

	
}
