/*
 * Acts as a security-token client whose every request method (each sendRequest overload,
 * obtainTRCAssertion and obtainXUAToken) returns null without building or sending a request.
 * Validation always fails with RequestSecurityTokenException. The setters for the authentication
 * token, configuration container and logger keep nothing, so no call order between them and the
 * request methods matters.
 */
package com.lanbelor.ws.XUA.client.upper_austria;

import com.lanbelor.ws.XUA.client.RequestSecurityTokenClient;
import com.lanbelor.ws.XUA.client.SAMLAssertionContainer;
import com.lanbelor.ws.trust.client.RequestSecurityTokenException;
import com.lanbelor.xua.configuration.client.WSTrustConfigurationContainer;
import com.tmed.archive.log.ArchiveLogMessage;

import java.net.URL;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.opensaml.saml2.core.Assertion;
import org.opensaml.xacml.policy.PolicySetType;
import org.w3c.dom.Element;

public class OORequest extends RequestSecurityTokenClient
{
	
	/**
	 * User, role, purpose of use and the extra attribute elements are all ignored; the result is
	 * null, so callers must treat null as no assertion issued.
	 */
	@Override
	public Assertion[] sendRequest(String user, String role, String purpose_of_use, Element[] additionalAttributes) throws RequestSecurityTokenException
	{return null;}
	
	@Override
	public Assertion[] sendRequest(String purposeOfUse) throws RequestSecurityTokenException {
		return null;
	}
	
	@Override
	public Assertion[] sendRequest(String purpose_of_use, String newSubject) throws RequestSecurityTokenException
	{return null;}


	@Override
	public Assertion[] sendRequest(PolicySetType policySet, String purposeOfUse, String newSubject) throws RequestSecurityTokenException
	{ return null;}
	
	
	/**
	 * Neither the NCP URL nor the patient id is read; a TRC assertion is never produced here and
	 * null is returned.
	 */
	@Override
	public Assertion[] obtainTRCAssertion(String ncpUrl, String patient_id,
			String purposeOfUse) throws RequestSecurityTokenException
	{return null;}	


	@Override
	public Assertion[] sendRequest(String user, String password,
			String purposeOfUse) throws RequestSecurityTokenException 
	{return null;}


	/**
	 * Unlike most overloads this one declares no checked exception, and it returns null for any
	 * certificate and key, including null ones.
	 */
	@Override
	public Assertion[] sendRequest(X509Certificate cert, PrivateKey key,
			String purpose_of_use) 
	{return null;}
	
	/**
	 * Throws for every input, so any path that validates an XUA assertion through this client ends
	 * in an exception.
	 */
	@Override
	public void validate(Element xuaAssertion, URL xuaUrl)
			throws RequestSecurityTokenException {		
		throw new RequestSecurityTokenException("Unable to validate the assertion: this client does not implement validation");
	}

	@Override
	public Assertion[] sendRequest(String user, String password,
			String purposeOfUse, String xsiType, String code,
			String codeSystem, String codeSystemName, String displayName) {
		return null;
	}
	
	/**
	 * The container is discarded, so it cannot influence later request calls.
	 */
	@Override
	public void setAuthenticationToken(SAMLAssertionContainer samlAssertion) {}
	
	@Override
	public void setContainer(WSTrustConfigurationContainer container ) {}
	
	@Override
	public void setLogger(ArchiveLogMessage log) {}
	

	@Override
	public Assertion[] obtainXUAToken(String username, String password,
			boolean isDigested) throws RequestSecurityTokenException {
		return null;
	}
	
	
}
