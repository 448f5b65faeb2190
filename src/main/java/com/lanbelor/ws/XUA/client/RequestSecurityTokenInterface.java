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
	/**
	 * Contract for pluggable WS-Trust clients; every sendRequest variant returns the SAML
	 * assertions obtained from the token service.
	 */
	public void setLogger(ArchiveLogMessage l);

	public void setContainer(WSTrustConfigurationContainer conf);

	public void setAuthenticationToken(SAMLAssertionContainer samlAssertionContainer);

	public Assertion[] sendRequest(String applies_to) throws RequestSecurityTokenException;

	public Assertion[] sendRequest(String applies_to, String t) throws RequestSecurityTokenException;

	public Assertion[] sendRequest(PolicySetType ptype, String applies_to, String t) throws RequestSecurityTokenException;

	public Assertion[] obtainTRCAssertion(String stb_li_tmp,
			String appliesToXDSBRegistry, String sAMLAssertionType)
			throws RequestSecurityTokenException;

	public Assertion[] sendRequest(String applies_to, String username,
			String password, Element[] signReqVal)
			throws RequestSecurityTokenException;

	public Assertion[] sendRequest(String wsTrustUrl, String location, String t) throws RequestSecurityTokenException;

	public Assertion[] sendRequest(String wsTrustUrl, String t, String a, String b, String bearer, String c, String d, String e);

	public Assertion[] sendRequest(X509Certificate certificate, PrivateKey privateKey, String applies_to);
}
