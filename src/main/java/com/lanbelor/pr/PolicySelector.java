/*
 * Shared building blocks for SAML XACML policy queries: issuer, signature, policy and policy-set
 * ID references, and conversion of a finished query to a DOM element. Subclasses fill a query in
 * prepare and expose the result through getPolicy. Every builder comes from the OpenSAML builder
 * factory captured once in the constructor.
 */
package com.lanbelor.pr;

import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.signer.DefaultSAMLSigner;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.tmed.archive.log.ArchiveLogMessage;

import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.opensaml.Configuration;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.impl.IssuerBuilder;
import org.opensaml.xacml.policy.IdReferenceType;
import org.opensaml.xacml.policy.impl.IdReferenceTypeImplBuilder;
import org.opensaml.xacml.profile.saml.XACMLPolicyQueryType;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureException;
import org.w3c.dom.Element;

public abstract class PolicySelector {

	private XMLObjectBuilderFactory builderFactory;
	
	public PolicySelector () {
		// The factory comes from OpenSAML's global configuration, so the builders looked up below
		// are only available once that configuration has been initialised.
		builderFactory = Configuration.getBuilderFactory();	
	}
	
	protected Issuer buildIssuer(String issuerName, String format,
			String name_qualifier, String sp_provided_id) {
		IssuerBuilder issuerBuilder = (IssuerBuilder) builderFactory
				.getBuilder(Issuer.DEFAULT_ELEMENT_NAME);

		Issuer issuer = issuerBuilder.buildObject();
		issuer.setValue(issuerName);
		issuer.setFormat(format);
		issuer.setNameQualifier(name_qualifier);
		
		// The SP-provided ID is optional and left unset when null, whereas format and name
		// qualifier are always set, even when they are null.
		if (sp_provided_id != null) {
			issuer.setSPProvidedID(sp_provided_id);
		}
		
		return issuer;
	}
	
	protected Signature buildSignature (X509Certificate cert, PrivateKey sk, ArchiveLogMessage l) throws CertificateEncodingException, SignatureException, GeneralSAMLException {
		
		// Both certificate and private key are needed; if either is null an
		// IllegalArgumentException is thrown and no signature is built.
		if (cert!=null && sk!=null){
			
			DefaultSAMLSigner signer = new DefaultSAMLSigner(l);
			// The key info derived from the certificate is passed together with the certificate
			// and key to build the signature.
			KeyInfo keyInfo = signer.generateKeyInfo(cert);
			Signature assertionSignature = signer.generateSignature(keyInfo, cert, sk);

			return assertionSignature;
		
		} else {
			
			throw new IllegalArgumentException("No Certificate or private key given");
		}
	}
	
	protected Element marshall (XACMLPolicyQueryType query, ArchiveLogMessage l) throws GeneralSAMLException{
		
		// The query is converted to its DOM element form by SAML2Utils.
		return SAML2Utils.toElement (query);
	}
	
	
	protected IdReferenceType buildPolicyIdReference(String policyId) {
		// create and set the IDs of the policies we want
		IdReferenceTypeImplBuilder idRefTypeImplBuilder = (IdReferenceTypeImplBuilder) builderFactory
				.getBuilder(IdReferenceType.POLICY_ID_REFERENCE_ELEMENT_NAME);
		// The reference is created as xacml:PolicyIdReference in the XACML 2.0 policy namespace
		// and carries the policy ID as its text value.
		IdReferenceType id = idRefTypeImplBuilder.buildObject(
				"urn:oasis:names:tc:xacml:2.0:policy:schema:os",
				"PolicyIdReference", "xacml");
		id.setValue(policyId);

		return id;
	}

	protected IdReferenceType buildPolicySetIdReference(String policyId) {

		// create and set the IDs of the policy sets we want
		IdReferenceTypeImplBuilder idRefTypeImplBuilder = (IdReferenceTypeImplBuilder) builderFactory
				.getBuilder(IdReferenceType.POLICY_SET_ID_REFERENCE_ELEMENT_NAME);
		// Same as for policies but as xacml:PolicySetIdReference, so a policy-set ID must go
		// through this method rather than buildPolicyIdReference.
		IdReferenceType id = idRefTypeImplBuilder.buildObject(
				"urn:oasis:names:tc:xacml:2.0:policy:schema:os",
				"PolicySetIdReference", "xacml");
		id.setValue(policyId);

		return id;
	

	}
	
	
	/**
	 * Prepare the query sent to the Policy Repository
	 * @param issuerName
	 * @param destination
	 * @throws XACMLPolicyRetrieveException		In case an error occurs during the creation of the query
	 */
	public abstract void prepare (String issuerName, String destination) throws XACMLPolicyRetrieveException;
	
	
	/**
	 * Get the policies as Element
	 * @throws IllegalStateException	In case the method is called in an invalid state
	 */
	public abstract Element getPolicy ();
}
