package com.lanbelor.authentication;

import com.lanbelor.configuration.exception.ConfigurationException;
import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.lanbelor.saml.utils.SAMLResultsContainer;
import com.lanbelor.security.ssl.ClientHTTPSSocket;
import com.lanbelor.security.ssl.HttpsSocketSetup;
import com.lanbelor.ws.XUA.client.ClientImplLoaderException;
import com.lanbelor.ws.XUA.client.RequestSecurityTokenClient;
import com.lanbelor.ws.XUA.client.RequestSecurityTokenFactory;
import com.lanbelor.ws.trust.client.RequestSecurityTokenException;
import com.lanbelor.xua.configuration.client.ClientXUAConfiguration;
import com.lanbelor.xua.configuration.client.WSTrustConfigurationContainer;
import com.tmed.archive.log.ArchiveLogMessage;

import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

import org.opensaml.Configuration;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.xacml.policy.PolicySetType;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.w3c.dom.Element;

/**
 * Client component for the authentication
 */
public class AuthenticationUtilsClient {
	/**
	 * These fields are set once by the constructor. Each request method creates a new client from
	 * factory and container.
	 */
	private RequestSecurityTokenFactory factory;
	private XMLObjectBuilderFactory builderFactory;
	private ArchiveLogMessage l;
	private ClientXUAConfiguration conf;
	private WSTrustConfigurationContainer container;

	/**
	 * Public constructor
	 * 
	 * @param l
	 *            The logger container for the operation
	 * @param implementation
	 *            The implementation of WS-Trust client to use
	 * @throws AuthenticationUtilsException
	 */
	public AuthenticationUtilsClient(ArchiveLogMessage l, String implementation)
			throws AuthenticationUtilsException {

		// Both arguments are checked before any configuration is read, so a null argument fails
		// without side effects.
		if (l == null)
			throw new AuthenticationUtilsException("No logger passed");

		if (implementation == null)
			throw new AuthenticationUtilsException(
					"No implementation was passed");

		this.l = l;

		// OpenSAML returns no builder factory until its configuration has been bootstrapped, so
		// this fails early instead of at the first request.
		builderFactory = Configuration.getBuilderFactory();
		if (builderFactory == null)
			throw new AuthenticationUtilsException(
					"Unable to get a builder factory");

		factory = RequestSecurityTokenFactory.getInstance();
		conf = ClientXUAConfiguration.getInstance();

		try {
			// The implementation name selects the WS-Trust configuration (keystore, truststore,
			// passwords, client class name, validator URL) used by every later call.
			container = conf.getConfigurationFor(implementation);
			byte[] trustb = container.getTruststoreByte();
			byte[] keysb = container.getKeystoreByte();

			KeyManager[] km = HttpsSocketSetup.getInstance()
					.getPrivateKeyManager(keysb,
							container.getKeystorePassword().toCharArray());
			TrustManager[] tm = HttpsSocketSetup
					.getInstance()
					.getTrustedKeyManager(trustb,
							container.getTruststorePassword().toCharArray());

			// Registers the SSL handler under the name "WS-TRUST" with this configuration's keys.
			// The system properties spirit.https.cipherSuites (a comma-separated list) and
			// spirit.https.protocol override the defaults.
			ClientHTTPSSocket.initSSLHandler(
					"WS-TRUST",
					km,
					tm,
					null,
					System.getProperty("spirit.https.cipherSuites", "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384"),
	                System.getProperty("spirit.https.protocol", "TLSv1.2"));
		} catch (ConfigurationException ce) {
			throw new AuthenticationUtilsException(ce);
		} catch (Exception e) {
			// Any other failure, such as a missing keystore password, is wrapped as well, so the
			// constructor only ever throws AuthenticationUtilsException.
			throw new AuthenticationUtilsException(e);
		}

	}

	/**
	 * Obtain an Assertion using a particular user'role and the purpose of use
	 * 
	 * @param user
	 *            The name of the user for which we want to request the
	 *            Assertion
	 * @param role
	 *            The role exercised by the user
	 * @param purposeOfUse
	 *            The purpose of Use
	 * @param additionalAttributes
	 *            Additional attributes to embed in the request
	 * @return The generated Assertion
	 * @throws AuthenticationUtilsException
	 */
	public Assertion obtainAssertion(String user, String role,
			String purposeOfUse, Element[] additionalAttributes)
			throws AuthenticationUtilsException {

		RequestSecurityTokenClient client = null;

		try {
			if (l.shouldLogFinest())
				l.addFinest("Starting the client: " + container.getClassname());

			client = factory.createClient(container, l);
		} catch (ClientImplLoaderException cile) {
			throw new AuthenticationUtilsException(cile);
		}

		client.setContainer(container);
		client.setLogger(l);

		try {
			// TODO set the additional attributes
			client.sendRequest(user, role, purposeOfUse, null);

			// TODO return the Assertion
			return null;

		} catch (RequestSecurityTokenException rste) {
			throw new AuthenticationUtilsException(rste);
		}
	}

	/**
	 * Obtain a new Assertion (for example for the XUA with PPID)
	 * 
	 * @param oldAssertion
	 *            The old Assertion
	 * @param purposeOfUse
	 *            The new PuposeOfUse
	 * @return The new Assertion
	 */
	public Assertion obtainAssertion(Assertion oldAssertion, String purposeOfUse) {
		// TODO
		return null;
	}

	public Assertion obtainDelegateToken(Assertion identityAssertion,
			String purposeOfUse, String newSubject) {
		// TODO
		return null;
	}

	public SAMLResultsContainer obtainDelegateToken(Assertion identityAssertion,
			PolicySetType policySet, String purposeOfUse, String newSubject) {
		// TODO
		return null;
	}

	public Assertion obtainTRCAssertion(Assertion identityAssertion,
			String ncpUrl, String patient_id, String purposeOfUse) {
		// TODO
		return null;
	}

	/**
	 * Obtain an Assertion using the WS-TRUST protocol
	 * 
	 * @param user
	 *            The user for which we want to request the Assertion
	 * @param password
	 *            The password used for the cerification
	 * @param purposeOfUse
	 *            The Purpose Of Use
	 * @return The assertion issued by the token service
	 * @throws AuthenticationUtilsException
	 */
	public Assertion obtainAssertion(String user, String password,
			String purposeOfUse) throws AuthenticationUtilsException {
		RequestSecurityTokenClient client = null;

		try {
			if (l.shouldLogFinest())
				l.addFinest("Starting the client: " + container.getClassname());

			// The container and logger are set on the client again after creation, so the client
			// always uses this instance's configuration.
			client = factory.createClient(container, l);
		} catch (ClientImplLoaderException cile) {
			throw new AuthenticationUtilsException(cile);
		}

		client.setContainer(container);
		client.setLogger(l);

		try {
			// Only the first returned assertion is used. An empty array raises
			// ArrayIndexOutOfBoundsException, which is not wrapped.
			return client.sendRequest(user, password, purposeOfUse)[0];

		} catch (RequestSecurityTokenException rste) {
			// The error is logged before wrapping, so it is recorded in the operation log even if
			// the caller discards the exception.
			l.addError(rste.getMessage(), rste);
			throw new AuthenticationUtilsException(rste);
		}
	}

	public Assertion obtainSubjectRoleAssertion(String user, String password,
			String purposeOfUse, String xsiType, String code,
			String codeSystem, String codeSystemName, String displayName) {

		// TODO

		return null;
	}

	/**
	 * Request a XUA Token
	 * 
	 * @param user
	 * @param password
	 * @param isDigested
	 * @return
	 * @throws AuthenticationUtilsException
	 */
	public Assertion obtainXUAAssertion(String user, String password,
			boolean isDigested) throws AuthenticationUtilsException {
		RequestSecurityTokenClient client = null;

		try {
			if (l.shouldLogFinest())
				l.addFinest("Starting the client: " + container.getClassname());

			client = factory.createClient(container, l);
		} catch (ClientImplLoaderException cile) {
			throw new AuthenticationUtilsException(cile);
		}

		client.setContainer(container);
		client.setLogger(l);

		try {
			Assertion[] returned = client.obtainXUAToken(user, password,
					isDigested);
			// As above, only the first token is returned.
			return returned[0];

		} catch (RequestSecurityTokenException rste) {
			l.addError(rste.getMessage(), rste);
			throw new AuthenticationUtilsException(rste);
		}

	}

	/**
	 * Validate an Assertion
	 * 
	 * @param a
	 *            The assertion
	 * @throws GeneralSAMLException
	 * @throws AuthenticationUtilsException
	 */
	public void validate(Assertion a) throws GeneralSAMLException,
			AuthenticationUtilsException {
		// The validator URL comes from the configuration. A malformed value surfaces as
		// GeneralSAMLException, not AuthenticationUtilsException.
		try {
			validate(SAML2Utils.toElement(a),
					new URL(container.getSts_validator_url()));
		} catch (MalformedURLException murle) {
			throw new GeneralSAMLException(
					"Bad url for the Sts: " + murle.getMessage(), murle);
		}
	}

	/**
	 * Validate an Assertion
	 * 
	 * @param a
	 *            The Assertion
	 * @param stsUrl
	 *            The url of the STS service to forward the request
	 * @throws GeneralSAMLException
	 * @throws AuthenticationUtilsException
	 */
	public void validate(Assertion a, URL stsUrl) throws GeneralSAMLException,
			AuthenticationUtilsException {
		validate(SAML2Utils.toElement(a), stsUrl);
	}

	/**
	 * Validate an Assertion
	 * 
	 * @param a
	 *            The Assertion
	 * @throws GeneralSAMLException
	 * @throws AuthenticationUtilsException
	 */
	public void validate(Element a) throws GeneralSAMLException,
			AuthenticationUtilsException {

		try {
			validate(a, new URL(container.getSts_validator_url()));
		} catch (MalformedURLException murle) {
			throw new GeneralSAMLException(
					"Bad url for the Sts: " + murle.getMessage(), murle);
		}
	}

	/**
	 * Validate an Assertion
	 * 
	 * @param a
	 *            The Assertion
	 * @param stsUrl
	 *            The url of the STS service to forward the request
	 * @throws AuthenticationUtilsException
	 */
	public void validate(Element a, URL stsUrl)
			throws AuthenticationUtilsException {

		// All validate overloads end here, with either the configured URL or the URL supplied by
		// the caller.
		RequestSecurityTokenClient client = null;

		try {
			if (l.shouldLogFinest())
				l.addFinest("Starting the client: " + container.getClassname());

			client = factory.createClient(container, l);
		} catch (ClientImplLoaderException cile) {
			throw new AuthenticationUtilsException(cile);
		}

		client.setContainer(container);
		client.setLogger(l);

		try {
			client.validate(a, stsUrl);
		} catch (Throwable t) {
			l.addError(t.getMessage(), t);
			throw new AuthenticationUtilsException(t);
		}
	}

}
