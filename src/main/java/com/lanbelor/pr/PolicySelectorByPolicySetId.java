/*
 * Builds a signed XACML policy query that asks for policy sets by ID, sends it to a policy
 * repository over SOAP, and keeps the policy sets that come back. Callers first use the setters to
 * supply the issuer details, the IDs, the signing certificate and key, and the trusted
 * certificates. Then they call prepare, which builds, marshals and signs the query. Only after
 * that can they call fire, which sends the query, checks the reply and stores its policy sets for
 * getResultAsElement. Callers reach one shared instance through getInstance, so all of them share
 * this state.
 */
package com.lanbelor.pr;

import com.lanbelor.saml.signer.GeneralSAMLException;
import com.lanbelor.xacml.utils.PolicyUtils;
import com.lanbelor.xacml.utils.XACMLPolicyQuery;
import com.tmed.archive.log.ArchiveLogMessage;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.joda.time.DateTime;
import org.opensaml.saml2.core.Response;
import org.opensaml.xacml.profile.saml.XACMLPolicyQueryType;
import org.opensaml.xacml.profile.saml.XACMLPolicyStatementType;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.validation.ValidationException;
import org.w3c.dom.Element;

public class PolicySelectorByPolicySetId extends PolicySelector {

	/**
	 * Each entry becomes one PolicySetIdReference in prepare, which fails if this is still null.
	 */
	private String [] policyId;
	private X509Certificate cert;
	private PrivateKey key;
	/**
	 * DOM form of the query from the last successful prepare. It is null before that and reset to
	 * null when prepare fails, which is what getPolicy and fire test.
	 */
	private Element policyAsElement;

	private String issuerNQ;
	private String issuerSPProvidedID;
	private String issuerFormat;
	private XACMLPolicyStatementType stmt;
	private Element  [] policySetsNS;
	private ArchiveLogMessage l;
	/**
	 * Certificates against which fire checks the signature of the reply's first assertion.
	 */
	private X509Certificate [] trusted_certificates;
	/**
	 * Kept beside the DOM so that fire can pass the query's ID when it reads the reply.
	 */
	private XACMLPolicyQueryType policyAsAssertion;
	private static PolicySelectorByPolicySetId instance = null;
	
	/**
	 * Only the first call creates the instance, so the log passed on later calls is ignored and
	 * the first log stays in use.
	 */
	public static PolicySelectorByPolicySetId getInstance(ArchiveLogMessage log) {
		if(instance == null) {
			synchronized(PolicySelectorByPolicySetId.class) {
				if(instance == null) {
					try {
						instance = new PolicySelectorByPolicySetId(log);
					} catch (Exception e) {
						e.printStackTrace();
						throw new IllegalStateException("Unable to instantiate the Policy Selector: "+
							e.getMessage(), e);
					}
					
				}
			}
		}
		
		return instance;
	}
	
	public PolicySelectorByPolicySetId(ArchiveLogMessage log) {
		this.l = log;
	}
	
	public void setIssuerNQ(String issuerNQ) {
		this.issuerNQ = issuerNQ;
	}
	
	public void setIssuerSPProvidedID(String issuerSPProvidedID) {
		this.issuerSPProvidedID = issuerSPProvidedID;
	}
	
	public void setIssuerFormat(String issuerFormat) {
		this.issuerFormat = issuerFormat; 
	}
	
	public void setPolicyId(String[] id) {
		this.policyId = id;
	}

	public void setCertificate(X509Certificate cert) {
		this.cert = cert;
	}
	
	public void setPrivateKey(PrivateKey key) {
		this.key = key;
	}

	public void setTrustedCertificates(X509Certificate [] certs) {
		this.trusted_certificates = certs;
	}

	@Override
	public Element getPolicy() {
		if(this.policyAsElement == null) {
			throw new IllegalStateException("No Policy Element is found. See the attached javadoc");
		}

		return policyAsElement;
	}

	@Override
	public void prepare(String issuerName, String destination) throws XACMLPolicyRetrieveException {
		
		// build the policy
		try {
	        // Sets the issuer, the issue time and the destination first, then adds one reference
	        // per ID and attaches the signature.
	        XACMLPolicyQueryType policyQuery = (new XACMLPolicyQuery()).createPolicyQuery();
			policyQuery.setIssuer(
					buildIssuer(issuerName, issuerFormat, issuerNQ, issuerSPProvidedID));
			policyQuery.setIssueInstant(new DateTime());
			policyQuery.setDestination(destination);
			
			if(this.policyId == null) {
				throw new IllegalStateException("No policy ID was given. See the attached javadoc");
			}

			// An empty ID array passes the null check and builds a query with no references.
			for(int i=0;i<policyId.length;i++) {
				policyQuery.getPolicySetIdReferences().add(buildPolicySetIdReference(policyId[i]));
			}
			
			Signature signature = buildSignature(this.cert, this.key, this.l);
			policyQuery.setSignature(signature);
			
			// The query is marshalled before Signer.signObject runs, because OpenSAML signs the
			// marshalled DOM, so policyAsElement ends up holding the signature value.
			this.policyAsElement = marshall(policyQuery, this.l);
			this.policyAsAssertion = policyQuery;
			
			Signer.signObject(signature);

		} catch (Exception e) {
			// Any failure, including the missing-ID check, is wrapped as
			// XACMLPolicyRetrieveException. No query is kept, so fire needs a prepare that succeeds.
			this.policyAsElement = null;
			this.policyAsAssertion = null;
			e.printStackTrace();
			throw new XACMLPolicyRetrieveException(e);
		}

	}
	
	public void fire(String policy_repository_address) 
			throws XACMLPolicyException, 
					UnableToRetrievePolicyException {

		// Guards against fire being called before a successful prepare.
		if(this.policyAsElement == null) {
			throw new IllegalArgumentException(
					"The object is not in a valid state: the XACMLPolicyQuery has not yet been created");
		}
		
		SOAPEnvelopeSAMLXACML env = new SOAPEnvelopeSAMLXACML();
		SOAPMessage response = env.send(policy_repository_address, this.policyAsElement, this.l);
		Response responseOs;
		try {
			// The query ID lets the reply be matched to this request. An
			// UnableToRetrievePolicyException is rethrown as it is, and every other listed failure
			// is wrapped in XACMLPolicyException.
			responseOs = PolicyUtilsClient.getResponseData(response, this.l, this.policyAsAssertion.getID());
		} catch (GeneralSAMLException e) {
			throw new XACMLPolicyException(e);
		} catch (SOAPException e) {
			throw new XACMLPolicyException(e);
		} catch (PolicyUtilsException e) {
			throw new XACMLPolicyException(e);
		} catch (ParserConfigurationException e) {
			throw new XACMLPolicyException(e);
		} catch (UnableToRetrievePolicyException e) {
			throw e;
		}
		
		try {
			// Only the first assertion's signature is checked.
			PolicyUtilsClient.verifySignature(responseOs.getAssertions().get(0).getSignature(), 
					this.l, this.trusted_certificates);
		} catch (ValidationException e) {
			throw new XACMLPolicyException(e);
		}
		
		try {
			// Each successful fire replaces the policy sets kept from the previous call.
			this.policySetsNS = 
				PolicyUtilsClient.getPoliciesFromResponse(responseOs, PolicyUtils.IDENTIFIER_TYPE.POLICY_SET, this.l);
		} catch (GeneralSAMLException e) {
			throw new XACMLPolicyException(e);
		}
	
	}
	
	public XACMLPolicyStatementType getResults() {
		
		return this.stmt;
	}

	/**
	 * Null until a fire completes.
	 */
	public Element[] getResultAsElement() {
		return this.policySetsNS;
	}
	
}
