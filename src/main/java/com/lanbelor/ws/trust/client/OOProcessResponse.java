/*
 * Reads a WS-Trust SOAP response body and extracts the SAML 2.0 assertions carried in its
 * RequestSecurityTokenResponse elements. setBody must be called before the getters, which return
 * null until it has assigned something. Each assertion is unmarshalled with OpenSAML. One without
 * Conditions is kept as the authorization assertion. One whose Conditions holds a Condition
 * element is kept as the authentication assertion, and the delegatee text is taken from inside it.
 * setHeader does not inspect the header.
 */
package com.lanbelor.ws.trust.client;

import com.lanbelor.xml.reader.XmlReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPHeader;

import org.opensaml.Configuration;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.xml.io.Unmarshaller;
import org.opensaml.xml.io.UnmarshallerFactory;
import org.opensaml.xml.io.UnmarshallingException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OOProcessResponse {
	
	/**
	 * Raw DOM elements as found in the body, paired with the OpenSAML objects below; they keep
	 * their values across repeated setBody calls unless overwritten.
	 */
	private Element authnAssertion;
	private Element authzAssertion;
	private Assertion authnAssertionOpensaml;
	private Assertion authzAssertionOpensaml;
	private String delegatee;

	
	public OOProcessResponse()
	{
		
	}
	
	
	public void setHeader(SOAPHeader soapHeader)
	{
		// Only writes a notice to standard error; the header content is not examined.
		System.err.println("To implement the soapHeader check");
	}
	
	
	//here we use the opensaml framework
	public void setBody(SOAPBody soapBody) throws RequestSecurityTokenException
	{
		
		// Descendants at any depth count, so both zero and more than one collection are rejected.
		NodeList nl=soapBody.getElementsByTagNameNS("http://docs.oasis-open.org/ws-sx/ws-trust/200512", "RequestSecurityTokenResponseCollection");
		
		if(nl.getLength()!=1)
		{
			throw new RequestSecurityTokenException("Unable to understand the response. Unable to find RequestSecurityTokenResponseCollection");
		}
		
		Element rstrc=(Element) nl.item(0);
		
		
		NodeList rstr_nl=rstrc.getElementsByTagNameNS("http://docs.oasis-open.org/ws-sx/ws-trust/200512", "RequestSecurityTokenResponse");
		
		if(rstr_nl.getLength()==0)
		{
			throw new RequestSecurityTokenException("No RSTR found in the RSTRC");
		}
		
		//setting up the unmarshaller
		UnmarshallerFactory unmarshallerFactory = Configuration.getUnmarshallerFactory();
		for(int i=0;i<rstr_nl.getLength();i++)
		{
			// The first RequestedSecurityToken anywhere under this RSTR is used; item(0) yields
			// null when there is none, hence the check below.
			Element rqd=(Element) ((Element) rstr_nl.item(i)).getElementsByTagNameNS("http://docs.oasis-open.org/ws-sx/ws-trust/200512", "RequestedSecurityToken").item(0);
			if(rqd==null)
			{
				throw new RequestSecurityTokenException("No RequestedSecurityToken found");
			}
			NodeList rqd_nl=rqd.getChildNodes();
			
			// Child nodes include text nodes, so a token holding only whitespace passes this check
			// yet yields no assertion.
			if(rqd_nl.getLength()==0)
			{
				throw new RequestSecurityTokenException("Unable to understand RequestedSecurityToken");
			}
			
			for(int j=0;j<rqd_nl.getLength();j++)
			{
				if(!(rqd_nl.item(j) instanceof Element))
				{
					continue;
				}
				Element temp=(Element) rqd_nl.item(j);
				// A missing TokenType is not an error; only a present one with a different value
				// fails.
				if(temp.getLocalName().equals("TokenType"))
				{
					// Exact string comparison, so surrounding whitespace in the text also causes
					// rejection.
					if(!temp.getTextContent().equals("urn:oasis:names:tc:SAML:2.0:assertion"))
					{
						throw new RequestSecurityTokenException("Unable to understand the token type: "+temp.getTextContent());
					}
				}
				if(temp.getLocalName().equals("Assertion"))
				{
					
					// The unmarshaller is chosen by the element itself, so a non-assertion element
					// here would not yield an Assertion.
					Unmarshaller unmarshaller = unmarshallerFactory.getUnmarshaller(temp);
		            try{
		                Assertion a = (Assertion) unmarshaller.unmarshall(new XmlReader().read(temp).getDocumentElement());
		                
		                //the authorization assertion in fact does not have the conditions
		                Conditions samlConditions=a.getConditions();
		                
		                // If several assertions lack Conditions, each overwrites the previous, and
		                // the last one is kept.
		                if(samlConditions==null)
		                {
		                	authzAssertion=temp;
		                	authzAssertionOpensaml=a;
		                }else
		                {
		                	
		                	//looking for the Condition that carries the delegatee
		                	Element saml_conditions_el=samlConditions.getDOM();
		                	
		                	// With several Condition elements the last one wins for both the
		                	// delegatee and the stored assertion; an assertion with Conditions but
		                	// no Condition child sets nothing.
		                	NodeList cond_nl=saml_conditions_el.getChildNodes();
		                	
		                	for(int k=0;k<cond_nl.getLength();k++)
		                	{
		                		if(!(cond_nl.item(k) instanceof Element))
		                		{
		                			continue;
		                		}
		                		Element temp2=(Element)cond_nl.item(k);
		                		// Only the local name is compared, not the namespace.
		                		if(temp2.getLocalName().equals("Condition"))
		                		{
		                			//first child of the Condition
		                			Element temp3=XmlReader.firstElement(temp2);
		                			
		                			//its first child holds the delegatee
		                			Element delegatee_el=XmlReader.firstElement(temp3);
		                			// Path traced: Condition, then its first child element, then
		                			// that element's first child element, whose text becomes the
		                			// delegatee.
		                			delegatee=delegatee_el.getTextContent();
		                			
		                			
		                			authnAssertion=temp;
		                        	authnAssertionOpensaml=a;
		                			
		                		}
		                	}
		                	
		                }
		                
		                
		            } catch (UnmarshallingException | ParserConfigurationException e) {
		                // Both parsing and unmarshalling failures surface as the same checked
		                // exception type, with the cause kept.
		                throw new RequestSecurityTokenException(e);
		            }
					
					
				}
			}
			
		
		}

		
		
	}
	
	//for the authentication assertion
	public Element getAuthnAssertion()
	{
		// Null unless setBody met an assertion whose Conditions holds a Condition element.
		return authnAssertion;
	}


	public Element getAuthzAssertion() {
		// Null unless setBody met an assertion without Conditions.
		return authzAssertion;
	}

	public Assertion getAuthnAssertionOpensaml() {
		return authnAssertionOpensaml;
	}


	public Assertion getAuthzAssertionOpensaml() {
		return authzAssertionOpensaml;
	}
	
	
	public String getDelegatee()
	{
		// Text of the element nested two levels inside the last Condition processed, or null if
		// none was found.
		return delegatee;
	}
	
	
	
	

}
