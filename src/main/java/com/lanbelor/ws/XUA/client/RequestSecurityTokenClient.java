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

	/**
	 * The client gets its logger, configuration and authentication token through these setters
	 * after reflective construction, since the factory only calls the no-argument constructor.
	 */
	public abstract void setLogger(ArchiveLogMessage l);

	public abstract void setContainer(WSTrustConfigurationContainer conf);

	public abstract void setAuthenticationToken(SAMLAssertionContainer samlAssertionContainer);

	public abstract Assertion[] sendRequest(String applies_to) throws RequestSecurityTokenException;

	public abstract Assertion[] sendRequest(String applies_to, String t) throws RequestSecurityTokenException;

	public abstract Assertion[] sendRequest(PolicySetType ptype, String applies_to, String t) throws RequestSecurityTokenException;

	public abstract Assertion[] obtainTRCAssertion(String stb_li_tmp,
			String appliesToXDSBRegistry, String sAMLAssertionType)
			throws RequestSecurityTokenException;

	public abstract Assertion[] sendRequest(String applies_to, String username,
			String password, Element[] signReqVal)
			throws RequestSecurityTokenException;

	public abstract Assertion[] sendRequest(String wsTrustUrl, String location, String t)
			throws RequestSecurityTokenException;

	/**
	 * Unlike most overloads, this one and the certificate variant below declare no checked
	 * exception, so implementations must report failures some other way.
	 */
	public abstract Assertion[] sendRequest(String wsTrustUrl, String t,
			String a, String b, String bearer, String c, String d, String e);

	public abstract Assertion[] sendRequest(X509Certificate certificate, PrivateKey privateKey, String applies_to);

	/**
	 * This method and validate exist only on the abstract class, not on
	 * RequestSecurityTokenInterface, so callers holding only the interface cannot reach them.
	 */
	public abstract Assertion[] obtainXUAToken(String wsTrustUrl,
			String url, boolean b) throws RequestSecurityTokenException;

	public abstract void validate(Element document, URL url)
			throws RequestSecurityTokenException;
	
}
