/*
 * Issues security tokens in one of two ways. doRequestLocal builds a signed delegate SAML
 * assertion in-process from an existing assertion, plus a signed policy assertion when a XACML
 * policy is supplied, and returns both in a SAMLResultsContainer. doRequestDeprecated instead
 * builds a WS-Trust Issue request and sends it over SOAP to a configured STS: it runs createBody
 * and createHeader, then createEnvelopeAndFire, and hands the response to OOProcessResponse. A
 * last-patient-contact time can be read from the policy by one of two parsers, chosen by a server
 * configuration flag. Settings come from process-wide configuration singletons.
 */
package com.lanbelor.ws.trust.client;

import com.lanbelor.configuration.exception.ConfigurationException;
import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.issuer.DelegateTokenIssuer;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.lanbelor.saml.utils.SAMLResultsContainer;
import com.lanbelor.soap.SoapClient;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.io.SoapSecurityEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.soap.util.SoapMessagePrinter;
import com.lanbelor.xacml.utils.XACMLPolicyStatement;
import com.lanbelor.xml.writer.XmlSerializer;
import com.lanbelor.xua.configuration.client.ClientXUAConfiguration;
import com.lanbelor.xua.configuration.client.WSTrustConfigurationContainer;
import com.lanbelor.xua.configuration.server.ServerXUAConfiguration;
import com.tmed.archive.log.ArchiveLogMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.SSLException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.opensaml.Configuration;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.impl.ConditionsBuilder;
import org.opensaml.saml2.core.impl.NameIDBuilder;
import org.opensaml.xacml.policy.EnvironmentMatchType;
import org.opensaml.xacml.policy.EnvironmentType;
import org.opensaml.xacml.policy.EnvironmentsType;
import org.opensaml.xacml.policy.PolicySetType;
import org.opensaml.xacml.policy.PolicyType;
import org.opensaml.xacml.policy.SubjectMatchType;
import org.opensaml.xacml.policy.SubjectType;
import org.opensaml.xacml.policy.SubjectsType;
import org.opensaml.xacml.policy.TargetType;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.io.Marshaller;
import org.opensaml.xml.io.MarshallerFactory;
import org.opensaml.xml.io.MarshallingException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RequestSecurityToken extends SoapClient {
	
	public void doRequest(String username, String password){
		throw new IllegalStateException("Not yet impelemented");
	}

	
	public Element doRequest1(Element samlToken, List<String> appliesTo, String new_name_id, DateTime notOnOrAfter) {
		return null;
	}
	
	/**
	 * Builds the delegate from the caller's assertion. Subject, role, organization, organization
	 * ID and purpose of use are copied from samlToken, while the new name ID, audiences, patient
	 * ID and optional contact time come from the arguments. Lifetime, issue URI, certificate and
	 * signing key come from the server configuration.
	 */
	public SAMLResultsContainer doRequestLocal(Element samlToken, Element policy, List<String> appliesTo, String new_name_id, DateTime notOnOrAfter, boolean useLastPatContactInfo,  String patientId, final ArchiveLogMessage l) throws GeneralSAMLException {
		
		DateTime lastPatContactInfo=null;
		l.info("RequestSecurityToken doRequestLocal useLastPatContactInfo :"+useLastPatContactInfo );
		
		// When requested, the policy must hold a contact time. The configuration flag picks which
		// policy layout is parsed, and the result is converted to UTC before it goes into the
		// assertion.
		if (useLastPatContactInfo){
			if (ServerXUAConfiguration.getInstance().isUsingLastPatientContactInfoOLD()){
				lastPatContactInfo = getLastPatContactInfoOLD(policy, l).toDateTime(DateTimeZone.forID("UTC"));
			}
			else{
				lastPatContactInfo = getLastPatContactInfo(policy, l).toDateTime(DateTimeZone.forID("UTC"));
			}
			if (l != null){
				l.addFinest("LastPatContactInfo is: "+lastPatContactInfo);
			}
			
			if (lastPatContactInfo == null){
				throw new IllegalArgumentException("An invalid policy was passed: the lastPatContactInfo is null");
			}
		}

		
		
		// Copies the audience list into the array the issuer takes; an empty list yields a
		// zero-length array.
		final int size = appliesTo.size();
		String[] audienceRestrictions = new String[size];
		for(int i = 0; i < size; i++){
			audienceRestrictions[i] = appliesTo.get(i);
		}
		final ServerXUAConfiguration conf = ServerXUAConfiguration.getInstance();
		final DelegateTokenIssuer issuer = new DelegateTokenIssuer(l);
		// The incoming token is parsed into an OpenSAML Assertion so its subject and attributes
		// can be read. Failures here happen before the try block below, so they do not get the
		// GeneralSAMLException wrapping.
		final Assertion oldToken = (Assertion) SAML2Utils.fromElement(samlToken);
		final String username = SAML2Utils.getSubjectValue(oldToken.getSubject());
		
		final String role = SAML2Utils.getRole(oldToken);
		final String organization = SAML2Utils.getOrganization(oldToken);
		final String pou = SAML2Utils.getPurposeOfUse(oldToken);
		final String orgid = SAML2Utils.getOrganizationID(oldToken);
		
		final SAMLResultsContainer container = new SAMLResultsContainer();
		
		try {
			// The configured certificate is passed twice, once in the issuer position and once
			// beside the signing key. The authentication context is fixed to a previous-session
			// class.
			final Assertion delegate = issuer.issue(conf.getAssertion_lifetime(),
										 			"urn:oasis:names:tc:SAML:2.0:ac:classes:PreviousSession", 
										 			"urn:nameid:format",
										 			username,
													new_name_id, 
													conf.getIssuer_certificate(),
													conf.getIssue_uri(), 
													audienceRestrictions,
													role,
													organization,
													orgid,
													pou,
													conf.getIssuer_certificate(),
													conf.getIssuer_signing_key(),
													lastPatContactInfo,
													patientId);
			
			// The DOM form is read from the issuer after issue, so this call must follow issue on
			// the same DelegateTokenIssuer instance. The container keeps both the DOM and the
			// OpenSAML view of each assertion.
			final Element delegateElement = issuer.getAssertionElement();
			container.setAuthnAssertion(delegateElement);
			container.setAuthnAssertionOpensaml(delegate);
			
			// The authorization assertion is optional; with a null policy the container's authz
			// fields stay unset.
			if (policy != null){
				XACMLPolicyStatement s = new XACMLPolicyStatement(l);
				final Element authzAssertion = s.createSignedXACMLPolicyAssertion(new Element[]{policy}, 
																				  conf.getIssuer_certificate(), 
																				  conf.getIssuer_signing_key(), 
																				  conf.getIssue_uri(), 
																				  conf.getPolicy_repository_uri(), 
																				  conf.getAssertion_lifetime());
				final Assertion authzAssertionOS = (Assertion) SAML2Utils.fromElement(authzAssertion);
				container.setAuthzAssertion(authzAssertion);
				container.setAuthzAssertionOpensaml(authzAssertionOS);
			}
			
			return container;
			
		} catch (Exception e) {
			// Any exception from issuing or policy signing, checked or unchecked, is rethrown
			// wrapped in GeneralSAMLException.
			throw new GeneralSAMLException(e);
		}
	}
	
	
	/**
	 * Reads the contact time from the older policy layout, searching only the first nested
	 * PolicySet. Its policies are scanned in order, and for each target only the first Subject is
	 * checked. The first SubjectMatch whose attribute ID is the XACML subject start-time URN wins,
	 * and Joda parses its value as an ISO date-time. Example: for policies [P1 with no target, P2
	 * with a start-time match], P2's value is returned.
	 */
	@SuppressWarnings("deprecation")
	private DateTime getLastPatContactInfoOLD(Element policy, ArchiveLogMessage l) throws GeneralSAMLException{
		
		// The serialization only feeds the finest-level log. Any Throwable it raises, including
		// one caused by a null policy, is printed and ignored, so control reaches the explicit
		// null check below.
		try {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			new XmlSerializer().serialize(policy, baos);
			if (l.shouldLogFinest()){
				l.addFinest("Going to get the lpi from: "+baos.toString());
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		if (policy == null){
			throw new IllegalArgumentException("No policies were passed");
		}
        PolicySetType psType = (PolicySetType) SAML2Utils.fromElement(policy);
        if (psType == null){
        	throw new GeneralSAMLException("No policy set type passed or unable to understand the policy set");
        }
        // get(0) needs the outer set to nest at least one PolicySet; an empty list throws
        // IndexOutOfBoundsException, not GeneralSAMLException.
        PolicySetType realPs = psType.getPolicySets().get(0);
        
        List<PolicyType> policies = realPs.getPolicies();
        if (policies == null || policies.isEmpty()){
    		throw new GeneralSAMLException("No policies were found in the policy set");
    	}
        
        
        int size = policies.size();
        for (int i = 0; i < size; i++) {
        	PolicyType pt = policies.get(i);
            if (pt == null){
            	throw new GeneralSAMLException("Unable to understand the policy");
            }
            
            TargetType target = pt.getTarget();
            if (target != null){
            	SubjectsType subjects = target.getSubjects();
            	if (subjects != null){
            		List<SubjectType> subjectList = subjects.getSubjects();
            		if (subjectList != null && !subjectList.isEmpty()){
            			SubjectType subjtype = subjectList.get(0);
            			List<SubjectMatchType> subjmatches = subjtype.getSubjectMatches();
            			
            			// Every match of the first subject is tried in turn; matches with other
            			// attribute IDs are printed and passed over.
            			for(int k = 0; k < subjmatches.size(); k++) {
            				SubjectMatchType subjSingleMatch = subjmatches.get(k);
            				System.out.println("Found: "+subjSingleMatch.getSubjectAttributeDesignator().getAttributeId());
            				if (subjSingleMatch.getSubjectAttributeDesignator().getAttributeId().equals("urn:oasis:names:tc:xacml:1.0:subject:starttime")){
            					System.out.println(subjSingleMatch.getAttributeValue().getValue());
            					return new DateTime(subjSingleMatch.getAttributeValue().getValue());
            				}
            				
            			}
            			
            		}
            	}
            	
            }
        }
        // Reached when no policy carries a start-time match, including when every target is null
        // or has no subjects.
        throw new IllegalArgumentException("No last patient contact information can be found in the old policy format");
	}
	
	/**
	 * Reads the contact time from the newer layout, again searching only the first nested
	 * PolicySet. The value comes from the first EnvironmentMatch of the first Environment of the
	 * first policy whose target has a non-empty environment list, and its attribute ID is not
	 * checked. Example: if P1 has such an environment, its value is returned even when later
	 * policies have other environments.
	 */
	private DateTime getLastPatContactInfo(Element policy, ArchiveLogMessage l) throws GeneralSAMLException{
		
		try {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			new XmlSerializer().serialize(policy, baos);
			if (l.shouldLogFinest()){
				l.addFinest("Going to get the lpi from: "+baos.toString());
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		if (policy == null){
			throw new IllegalArgumentException("No policies were passed");
		}
        PolicySetType psType = (PolicySetType) SAML2Utils.fromElement(policy);
        if (psType == null){
        	throw new GeneralSAMLException("No policy set type passed or unable to understand the policy set");
        }
        PolicySetType realPs = psType.getPolicySets().get(0);
        
        List<PolicyType> policies = realPs.getPolicies();
        if (policies == null || policies.isEmpty()){
    		throw new GeneralSAMLException("No policies were found in the policy set");
    	}
        
        
        int size = policies.size();
        for (int i = 0; i < size; i++) {
        	PolicyType pt = policies.get(i);
            if (pt == null){
            	throw new GeneralSAMLException("Unable to understand the policy");
            }
            
            TargetType target = pt.getTarget();
            if (target != null){
            	EnvironmentsType envs = target.getEnvironments();
            	if (envs != null){
            		List<EnvironmentType> envlist = envs.getEnvrionments();
            		if (envlist != null && !envlist.isEmpty()){
            			EnvironmentType envtype = envlist.get(0);
            			List<EnvironmentMatchType> envmatches = envtype.getEnvrionmentMatches();
            			
            			// A present but empty match list throws IndexOutOfBoundsException here
            			// instead of moving on to the next policy.
            			EnvironmentMatchType envma = envmatches.get(0);
            			return new DateTime(envma.getAttributeValue().getValue());
            		}
            	}
            	
            }
        }
        throw new IllegalArgumentException("Unable to find the last patient contact information in the new policy format");
	}
	
	
	/**
	 * Sends the token request to the STS URL stored under a fixed configuration key. The
	 * authentication and authorization assertions parsed by OOProcessResponse are then copied into
	 * a new container. Lookup failures and any exception from building, sending or parsing are
	 * rethrown as RequestSecurityTokenException. Only the diagnostic serialization of the policy
	 * has its IOException printed and ignored.
	 */
	public SAMLResultsContainer doRequestDeprecated(Element samlToken, Element policy, List<String> appliesTo, String new_name_id, DateTime notOnOrAfter) throws RequestSecurityTokenException {
		try {
			new XmlSerializer().serialize(policy, System.out);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		final ClientXUAConfiguration conf = ClientXUAConfiguration.getInstance();
		WSTrustConfigurationContainer conf_container = null;
		try {
			conf_container = conf.getConfigurationFor("UPPER_AUSTRIA");
		} catch (ConfigurationException e1) {
			throw new RequestSecurityTokenException(e1);
		}
		try {
			final Document body = createBody(policy, appliesTo, new_name_id, notOnOrAfter);
			// Gets the timestamp and the caller's original token element, which go to the SOAP
			// endpoint as header elements.
			final Element[] header = createHeader(samlToken);
			
			new XmlSerializer().serialize(body, System.out);
			
			final SOAPMessage response = createEnvelopeAndFire(body, header, conf_container.getSts_url());
			
			
			// The response header and body are both given to the processor before any assertion
			// getter is called.
			final OOProcessResponse processor = new OOProcessResponse();
			processor.setHeader(response.getSOAPHeader());
			processor.setBody(response.getSOAPBody());
			
			final SAMLResultsContainer container = new SAMLResultsContainer();
			container.setAuthnAssertion(processor.getAuthnAssertion());
			container.setAuthnAssertionOpensaml(processor.getAuthnAssertionOpensaml());
			
			container.setAuthzAssertion(processor.getAuthzAssertion());
			container.setAuthzAssertionOpensaml(processor.getAuthzAssertionOpensaml());
			
			return container;
		} catch (ParserConfigurationException e) {
			throw new RequestSecurityTokenException(e);
		} catch (Exception e) {
			throw new RequestSecurityTokenException(e);
		}
	}
	
	/**
	 * Wraps the body in a SOAP 1.2 envelope addressed to stsUri, with the WS-Trust Issue action
	 * and a fresh random message ID. The message is logged through SoapMessagePrinter and sent
	 * with the inherited request method, whose response is returned. SOAP and SSL failures are
	 * printed and rethrown as RequestSecurityTokenException, and other exceptions propagate
	 * unchanged.
	 */
	public SOAPMessage  createEnvelopeAndFire(final Document body, final Element[] header, String stsUri) throws Exception {
		final UUID msg_id = UUID.randomUUID();
		new XmlSerializer().serialize(body, System.out);
		final SoapParameter soap_parameter = new SoapParameter(
						new SoapSecurityEndpoint(
								stsUri, 
								"SOAP 1.2 Protocol",
								header),
						"http://docs.oasis-open.org/ws-sx/ws-trust/200512/RST/Issue",
						msg_id.toString(),
						null,
						null,
						null);
		try {
			final SOAPMessage soapMsg = new SoapMessageCreator().createSoap(soap_parameter, body);
			final SoapMessagePrinter printer = SoapMessagePrinter.getInstance();
			printer.printMessage(soapMsg, "jdoe");
			return this.request(soapMsg, stsUri);
		} catch (SOAPException e) {
			e.printStackTrace();
			throw new RequestSecurityTokenException(e);
		} catch (SSLException e) {
			e.printStackTrace();
			throw new RequestSecurityTokenException(e);
		}
	}
	
	public Element getSAMLToken(){
		return null;
	}

	/**
	 * Builds, in a fresh document, a wsse:Security element holding a five-minute wsu:Timestamp and
	 * a deep copy of the token. The returned array has two entries: the timestamp, and the
	 * caller's original samlToken rather than the imported copy.
	 */
	public Element[] createHeader(Element samlToken) throws ParserConfigurationException {
		final Element[] results = new Element[2];
		
		final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		final DocumentBuilder db = dbf.newDocumentBuilder();
		final Document doc = db.newDocument();
		final Element wsseSecurity = doc.createElementNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "wsse:Security");
		final Element wsuTimestamp = doc.createElementNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", "wsu:Timestamp");
		final Element wsuCreated = doc.createElementNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", "wsu:Created");
		final Element wsuExpires = doc.createElementNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", "wsu:Expires");
		
		// Created and Expires come from the same instant in UTC ISO form, so the window is exactly
		// five minutes; a call at 10:00:00 UTC gives values ending T10:00:00.000Z and
		// T10:05:00.000Z.
		final DateTime dtNow = new DateTime();
		final DateTime dtExpires = dtNow.plusMinutes(5);
		wsuCreated.setTextContent(dtNow.toDateTime(DateTimeZone.forID("UTC")).toString());
		wsuExpires.setTextContent(dtExpires.toDateTime(DateTimeZone.forID("UTC")).toString());
		wsuTimestamp.appendChild(wsuCreated);
		wsuTimestamp.appendChild(wsuExpires);
		
		wsseSecurity.appendChild(wsuTimestamp);
		
		// importNode copies the token into this document, because appending an element owned by
		// another document fails with a DOM wrong-document error.
		Node temp = doc.importNode(samlToken, true);
		
		wsseSecurity.appendChild(temp);
		
		doc.appendChild(wsseSecurity);
		results[0] = wsuTimestamp;
		results[1] = samlToken;
		
		return results;
	}
	
	/**
	 * Builds a namespace-aware WS-Trust RequestSecurityToken whose children come in this order:
	 * RequestType (Issue), AppliesTo, TokenType (SAML 2.0 assertion), an XACMLPolicyStatement
	 * holding a copy of the policy, a NameID carrying new_name_id, and Conditions. policy and
	 * notOnOrAfter must be non-null because both are dereferenced. The standard-output prints do
	 * not change the document.
	 */
	public Document createBody(Element policy, List<String> appliesToEpr, String new_name_id, DateTime notOnOrAfter) throws ParserConfigurationException, RequestSecurityTokenException {
		System.out.println(policy.getNamespaceURI());
		System.out.println(policy.getPrefix());
		System.out.println(policy.getLocalName());
		final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		final DocumentBuilder db = dbf.newDocumentBuilder();
		final Document doc = db.newDocument();
		
		try {
			new XmlSerializer().serialize(policy, System.out);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		final Element rst = doc.createElementNS("http://docs.oasis-open.org/ws-sx/ws-trust/200512", "wst:RequestSecurityToken");
		final Element requestType = doc.createElementNS("http://docs.oasis-open.org/ws-sx/ws-trust/200512", "wst:RequestType");
		requestType.setTextContent("http://docs.oasis-open.org/ws-sx/ws-trust/200512/Issue");
		
		final Element appliesTo = doc.createElementNS("http://schemas.xmlsoap.org/ws/2004/09/policy", "wsp:AppliesTo");
		// Each target address becomes its own EndpointReference/Address pair; an empty list leaves
		// AppliesTo empty.
		for (int i = 0; i < appliesToEpr.size(); i++) {
			final Element endpointReference = doc.createElementNS("http://www.w3.org/2005/08/addressing", "wsa:EndpointReference");
			final Element address = doc.createElementNS("http://www.w3.org/2005/08/addressing", "wsa:Address");
			address.setTextContent(appliesToEpr.get(i));
			endpointReference.appendChild(address);
			appliesTo.appendChild(endpointReference);
		}
		final Element tokenType = doc.createElementNS("http://docs.oasis-open.org/ws-sx/ws-trust/200512", "wst:TokenType");
		tokenType.setTextContent("urn:oasis:names:tc:SAML:2.0:assertion");
		
		rst.appendChild(requestType);
		rst.appendChild(appliesTo);
		rst.appendChild(tokenType);
		
		final Element samlStatement = doc.createElementNS("urn:oasis:names:tc:xacml:2.0:profile:saml2.0:v2:schema:assertion", "xacml-saml:XACMLPolicyStatement");
		Node temp = doc.importNode(policy, true);
		System.out.println(temp.getNamespaceURI());
		samlStatement.appendChild(temp);
		rst.appendChild(samlStatement);
		
		try {
			new XmlSerializer().serialize(rst, System.out);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		// NameID and Conditions are built and marshalled through OpenSAML's global builder and
		// marshaller factories, which must already be initialized.
		final XMLObjectBuilderFactory bf = Configuration.getBuilderFactory();
		final NameIDBuilder nidb = (NameIDBuilder)bf.getBuilder(NameID.DEFAULT_ELEMENT_NAME);
		final NameID nid = nidb.buildObject();

		
		nid.setValue(new_name_id);
		
		
		final DateTime dtNow = new DateTime();
		final ConditionsBuilder conditionsBuilder = (ConditionsBuilder)bf.getBuilder(Conditions.DEFAULT_ELEMENT_NAME);
		final Conditions conditions = conditionsBuilder.buildObject();
		
		// The validity window runs from now until the caller's notOnOrAfter, both in UTC; the end
		// is used as given, with no comparison to the start.
		conditions.setNotBefore(dtNow.toDateTime(DateTimeZone.forID("UTC")));
		conditions.setNotOnOrAfter(notOnOrAfter.toDateTime(DateTimeZone.forID("UTC")));
		final MarshallerFactory mf = Configuration.getMarshallerFactory();
		final Marshaller marshaller = mf.getMarshaller(nid);
		try {
			Element nameid = marshaller.marshall(nid);
			// Marshalled OpenSAML elements belong to their own document, so they are imported
			// before being appended. A marshalling failure becomes RequestSecurityTokenException.
			final Node n = doc.importNode(nameid, true);
			rst.appendChild(n);
		} catch (MarshallingException e) {
			throw new RequestSecurityTokenException(e);
		}
		
		
		final Marshaller cond_marshaller = mf.getMarshaller(conditions);
		try{
			final Element cond = cond_marshaller.marshall(conditions);
			final Node n = doc.importNode(cond, true);
			rst.appendChild(n);

		} catch (MarshallingException e) {
			throw new RequestSecurityTokenException(e);
		}
		try {
			new XmlSerializer().serialize(rst, System.out);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// rst becomes the document element only after all its children have been added.
		doc.appendChild(rst);
		try {
			new XmlSerializer().serialize(doc.getDocumentElement(), System.out);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return doc;
	}
}
