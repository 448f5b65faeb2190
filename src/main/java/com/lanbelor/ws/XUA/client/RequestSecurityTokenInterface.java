/*
 * Contract for WS-Trust client implementations. Three setters supply the log, the STS
 * configuration and a container of authentication assertions. The sendRequest overloads and
 * obtainTRCAssertion then return arrays of SAML assertions. The overloads differ only in the
 * inputs they accept: a purpose of use, with or without a new subject or a policy set; user and
 * role with extra DOM attributes; user and password, optionally with a coded value; or a
 * certificate and private key.
 */
package com.lanbelor.ws.XUA.client;

import com.lanbelor.ws.trust.client.RequestSecurityTokenException;
import com.lanbelor.xua.configuration.client.WSTrustConfigurationContainer;
import com.tmed.archive.log.ArchiveLogMessage;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.opensaml.saml2.core.Assertion;
import org.opensaml.xacml.policy.PolicySetType;
import org.w3c.dom.Element;

/**
 * Base interface for all extension of WS Trust client implementation 
 *
 */

public interface RequestSecurityTokenInterface {
	public void setLogger(ArchiveLogMessage l);

	public void setContainer(WSTrustConfigurationContainer conf);

	public void setAuthenticationToken(SAMLAssertionContainer samlAssertionContainer);

	public Assertion[] sendRequest(String purposeOfUse) throws RequestSecurityTokenException;

	public Assertion[] sendRequest(String purpose_of_use, String newSubject) throws RequestSecurityTokenException;

	public Assertion[] sendRequest(PolicySetType policySet, String purposeOfUse, String newSubject) throws RequestSecurityTokenException;

	public Assertion[] obtainTRCAssertion(String ncpUrl,
			String patient_id, String purposeOfUse)
			throws RequestSecurityTokenException;

	public Assertion[] sendRequest(String user, String role,
			String purpose_of_use, Element[] additionalAttributes)
			throws RequestSecurityTokenException;

	public Assertion[] sendRequest(String user, String password, String purposeOfUse) throws RequestSecurityTokenException;

	/**
	 * This overload and the certificate overload below declare no checked exception, so
	 * implementations cannot throw RequestSecurityTokenException from them.
	 */
	public Assertion[] sendRequest(String user, String password, String purposeOfUse, String xsiType, String code, String codeSystem, String codeSystemName, String displayName);

	public Assertion[] sendRequest(X509Certificate cert, PrivateKey key, String purpose_of_use);
}
