/*
 * Requests policies by ID from a policy repository with a signed SAML XACML policy query and
 * collects the policies in the reply. Callers set the issuer details, policy IDs, signing
 * certificate and key, and trusted certificates. They then call prepare to build and sign the
 * query, and fire to send it, check the reply's signature and keep the returned policies for
 * getResultAsElement. Each step stores its output in fields read by the next, so prepare must
 * succeed before fire.
 */
package com.lanbelor.pr;

import com.lanbelor.saml.signer.DefaultSAMLSigner;
import com.lanbelor.xacml.utils.PolicyUtils;
import com.lanbelor.xacml.utils.XACMLPolicyQuery;
import com.tmed.archive.log.ArchiveLogMessage;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.xml.soap.SOAPMessage;

import org.joda.time.DateTime;
import org.opensaml.saml2.core.Response;
import org.opensaml.xacml.profile.saml.XACMLPolicyQueryType;
import org.opensaml.xacml.profile.saml.XACMLPolicyStatementType;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.Signature;
import org.w3c.dom.Element;

public class PolicySelectorByPolicyId extends PolicySelector {

	private String[] policyId;
	private X509Certificate cert;
	private PrivateKey key;
	private Element policyAsElement;
	private String 	issuerNQ;
	private String issuerSPProvidedID;
	private String issuerFormat;
	private XACMLPolicyStatementType stmt;
	private Element[] policiesNS;
	private ArchiveLogMessage l;
	private X509Certificate[] trusted_certificates;
	private XACMLPolicyQueryType policyAsAssertion;
	/**
	 * Shared by every caller of getInstance, so IDs, keys and results set on it persist between
	 * callers.
	 */
	private static PolicySelectorByPolicyId instance = null;
	
	public static PolicySelectorByPolicyId getInstance (ArchiveLogMessage log){
		
		// The log is used only when the instance is first created; later calls return the existing
		// instance whatever log they pass. A failure to construct becomes an
		// IllegalStateException.
		if (instance == null){
			synchronized (PolicySelectorByPolicyId.class){
				if (instance==null){
					try {
						instance = new PolicySelectorByPolicyId(log);
					} catch (Exception e) {
						e.printStackTrace();
						throw new IllegalStateException("Unable to instantiate the Policy Selector: " + e.getMessage(), e);
					}
				}
			}
		}
		return instance;
	}
	
	public PolicySelectorByPolicyId (ArchiveLogMessage log) throws XACMLPolicyRetrieveException {
		super();
		if (log==null){
			throw new XACMLPolicyRetrieveException("No logger passed");
		}
		this.l=log;
		l.addFinest("Instatiating a PolicySelectorByPolicyID");
	}
	
	public void setIssuerNQ  (String issuerNQ){
		this.issuerNQ = issuerNQ;
	}
	
	public void setIssuerSPProvidedID (String issuerSPProvidedID) {
		this.issuerSPProvidedID = issuerSPProvidedID;
	}
	
	public void setIssuerFormat (String issuerFormat){
		this.issuerFormat = issuerFormat;
	}
	
	public void setTrustedCertificates (X509Certificate [] certs) {
		this.trusted_certificates = certs;
	}
	
	public void setPolicyId (String [] id) {
		this.policyId = id;
	}

	public void setCertificate (X509Certificate cert){
		this.cert = cert;
	}
	
	public void setPrivateKey (PrivateKey key){
		this.key = key;
	}
	
	@Override
	public Element getPolicy() {
		if (this.policyAsElement == null){
			throw new IllegalStateException ( "No Policy Element is found. See the attached javadoc");
		}
		return this.policyAsElement;
	}

	@Override
	public void prepare(String issuerName, String destination)
			throws XACMLPolicyRetrieveException {
		
		try {
			if (l.shouldLogFinest()){
				l.addFinest("Creating the XACMLPolicyQueryType, from " + issuerName + " to " + destination);
			}
			
			XACMLPolicyQueryType policyQuery = new XACMLPolicyQuery().createPolicyQuery();
			// Issuer format, name qualifier and SP-provided ID come from the setters and may be
			// null here.
			policyQuery.setIssuer(buildIssuer(issuerName, this.issuerFormat, this.issuerNQ, this.issuerSPProvidedID));
			policyQuery.setIssueInstant(new DateTime()); 
			policyQuery.setDestination(destination);
			
			// This check runs inside the try, so a missing ID list reaches the caller wrapped in
			// XACMLPolicyRetrieveException, not as IllegalStateException.
			if (this.policyId == null){
				throw new IllegalStateException ("No policy ID was given. See the attached javadoc" );
			}
			
			// One PolicyIdReference per ID, in array order: IDs {"p1", "p2"} give two references;
			// an empty array gives a query with none.
			for (int i = 0 ; i < this.policyId.length ; i ++){
				policyQuery.getPolicyIdReferences().add(buildPolicyIdReference(this.policyId[i]));
			}
			
			
			//sign the query
			DefaultSAMLSigner signer = new DefaultSAMLSigner(l);
			KeyInfo ki = signer.generateKeyInfo(this.cert);
			Signature signature = signer.generateSignature(ki, this.cert, this.key);
			policyQuery.setSignature(signature);
			
			// The signed DOM form is what fire sends, while the query object is kept for its ID,
			// which fire passes along when reading the response. If a later prepare fails, both
			// fields keep the previous query.
			this.policyAsElement = signer.signAndConvert(policyQuery, signature);
			
			this.policyAsAssertion = policyQuery;
		} catch (Exception e) {
			e.printStackTrace();
			throw new XACMLPolicyRetrieveException(e);
		}
	}
	
	
    public void fire(String policy_repository_address) throws XACMLPolicyException {

    	// Guards against calling fire before a successful prepare.
    	if (this.policyAsElement == null) {
    		throw new IllegalArgumentException(
    				"The object is not in a valid state: the XACMLPolicyQuery as not yet been created");
    	}
 
    	SOAPEnvelopeSAMLXACML env = new SOAPEnvelopeSAMLXACML();
      
		if (l.shouldLogFinest()) {
			l.addFinest("Sending to " + policy_repository_address);
		}
		
    	SOAPMessage response = env.send(policy_repository_address, policyAsElement, l);
    	
      try{
	      Response responseOs = PolicyUtilsClient.getResponseData(response, l,
	    		  this.policyAsAssertion.getID());
	      
		  // Only the first assertion's signature is checked against the trusted certificates; a
		  // response without assertions fails here and is wrapped in XACMLPolicyException.
		  PolicyUtilsClient.verifySignature (responseOs.getAssertions().get(0).getSignature(), 
				  l, this.trusted_certificates);
	      
		
	      // Extraction asks for POLICY-type entries only; until a fire succeeds,
	      // getResultAsElement returns null.
	      this.policiesNS = PolicyUtilsClient.getPoliciesFromResponse(responseOs, PolicyUtils.IDENTIFIER_TYPE.POLICY, l);
      }
      catch (Exception e){
    	  e.printStackTrace();
    	  throw new XACMLPolicyException(e);
      }
    }

	public XACMLPolicyStatementType getResults() {
	      return this.stmt;
	}
	    
	public Element[] getResultAsElement(){
	      return this.policiesNS;
	}
}
