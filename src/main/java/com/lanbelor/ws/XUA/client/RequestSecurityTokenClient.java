/*
 * Abstract base that every client built by RequestSecurityTokenFactory must extend, because the
 * factory casts each new instance to this type. It redeclares every interface method as abstract.
 * It adds obtainXUAToken and validate, which callers can reach only through this type and not
 * through RequestSecurityTokenInterface.
 */
package com.lanbelor.ws.XUA.client;

import com.lanbelor.ws.trust.client.RequestSecurityTokenException;
import com.lanbelor.xua.configuration.client.WSTrustConfigurationContainer;
import com.tmed.archive.log.ArchiveLogMessage;

import java.net.URL;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.opensaml.saml2.core.Assertion;
import org.opensaml.xacml.policy.PolicySetType;
import org.w3c.dom.Element;

/**
 * This class is a base class used by the implementation of supported profiles in the spirit API.
 *
 */

public abstract class RequestSecurityTokenClient implements RequestSecurityTokenInterface {

	public abstract void setLogger(ArchiveLogMessage l);

	public abstract void setContainer(WSTrustConfigurationContainer conf);

	public abstract void setAuthenticationToken(SAMLAssertionContainer samlAssertionContainer);

	public abstract Assertion[] sendRequest(String purposeOfUse) throws RequestSecurityTokenException;

	public abstract Assertion[] sendRequest(String purpose_of_use, String newSubject) throws RequestSecurityTokenException;

	public abstract Assertion[] sendRequest(PolicySetType policySet, String purposeOfUse, String newSubject) throws RequestSecurityTokenException;

	public abstract Assertion[] obtainTRCAssertion(String ncpUrl,
			String patient_id, String purposeOfUse)
			throws RequestSecurityTokenException;

	public abstract Assertion[] sendRequest(String user, String role,
			String purpose_of_use, Element[] additionalAttributes)
			throws RequestSecurityTokenException;

	public abstract Assertion[] sendRequest(String user, String password, String purposeOfUse)
			throws RequestSecurityTokenException;

	/**
	 * This overload declares no checked exception, so an implementation cannot throw
	 * RequestSecurityTokenException from it and must report failures some other way.
	 */
	public abstract Assertion[] sendRequest(String user, String password,
			String purposeOfUse, String xsiType, String code, String codeSystem, String codeSystemName, String displayName);

	/**
	 * This overload also declares no checked exception, with the same effect on implementations as
	 * the user and password overload above.
	 */
	public abstract Assertion[] sendRequest(X509Certificate cert, PrivateKey key, String purpose_of_use);

	/**
	 * Callers holding only a RequestSecurityTokenInterface reference cannot call this method or
	 * validate; they need this abstract type.
	 */
	public abstract Assertion[] obtainXUAToken(String username,
			String password, boolean isDigested) throws RequestSecurityTokenException;

	public abstract void validate(Element assertion, URL stsUrl)
			throws RequestSecurityTokenException;
	
}
