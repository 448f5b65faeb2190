package com.lanbelor.xua.configuration.server;

import com.lanbelor.xua.configuration.client.ClientPolicyRepositoryConfiguration;
import com.lanbelor.xua.configuration.client.ClientXUAConfiguration;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Properties;

/**
 * The token issuer configuration: server-xua.properties, or the file named by the system
 * property spirit.server.xua.configuration
 */
public class ServerXUAConfiguration {
	/**
	 * Built on the first getInstance call and then kept. Later edits to the properties file are
	 * never read.
	 */
	private static ServerXUAConfiguration instance;

	private final X509Certificate issuer_certificate;
	private final PrivateKey issuer_signing_key;
	private final X509Certificate[] trusted_certs;
	private final String issue_uri;
	private final String policy_repository_uri;
	private final int assertion_lifetime;
	private final boolean allowBadAssertions;
	private final boolean usingLastPatientContactInfoOLD;

	private ServerXUAConfiguration() {
		Properties p = ClientXUAConfiguration.loadProperties("spirit.server.xua.configuration",
						"server-xua.properties");
		try {
			// The same password opens the store and unlocks the issuer key, so both must share it.
			String password = p.getProperty("issuer_keystore_password");
			KeyStore ks = ClientXUAConfiguration.loadKeyStore(p.getProperty("issuer_keystore"),
							password);
			// Certificate and key come from one alias. A missing alias gives null for both rather
			// than an error.
			issuer_certificate = (X509Certificate) ks.getCertificate(p.getProperty("issuer_alias"));
			issuer_signing_key = (PrivateKey) ks.getKey(p.getProperty("issuer_alias"), password
							.toCharArray());
			trusted_certs = ClientPolicyRepositoryConfiguration.certificatesOf(ClientXUAConfiguration
							.loadKeyStore(p.getProperty("truststore"), p
											.getProperty("truststore_password")));
		} catch (Exception e) {
			// Any load failure ends construction, including a missing password property, which
			// fails at toCharArray. The instance then stays null and the next getInstance tries
			// again.
			throw new IllegalStateException("Unable to read the issuer keys", e);
		}
		issue_uri = p.getProperty("issue_uri");
		policy_repository_uri = p.getProperty("policy_repository_uri");
		// Defaults to 3600 seconds, one hour. A non-numeric value throws NumberFormatException,
		// outside the try above.
		assertion_lifetime = Integer.parseInt(p.getProperty("assertion_lifetime", "3600"));
		// parseBoolean yields false when the property is missing or is anything but "true", in any
		// case.
		allowBadAssertions = Boolean.parseBoolean(p.getProperty("allow_bad_assertions"));
		usingLastPatientContactInfoOLD = Boolean.parseBoolean(p
						.getProperty("using_last_patient_contact_info_old"));
	}

	/**
	 * @return The single instance of the configuration
	 */
	public static synchronized ServerXUAConfiguration getInstance() {
		// The method is synchronized, so concurrent first calls build only one instance.
		if (instance == null)
			instance = new ServerXUAConfiguration();
		return instance;
	}

	public X509Certificate getIssuer_certificate() {
		return issuer_certificate;
	}

	public PrivateKey getIssuer_signing_key() {
		return issuer_signing_key;
	}

	/**
	 * @return The certificates whose signatures are accepted
	 */
	public X509Certificate[] getTrusted_certs() {
		return trusted_certs;
	}

	public String getIssue_uri() {
		return issue_uri;
	}

	public String getPolicy_repository_uri() {
		return policy_repository_uri;
	}

	/**
	 * @return The lifetime of the issued assertions in seconds
	 */
	public int getAssertion_lifetime() {
		return assertion_lifetime;
	}

	/**
	 * @return true when answers are taken without schema and specification validation
	 */
	public boolean allowBadAssertions() {
		return allowBadAssertions;
	}

	/**
	 * @return true for the old policy layout of the last patient contact (subject match), false
	 *         for the new one (environment match)
	 */
	public boolean isUsingLastPatientContactInfoOLD() {
		return usingLastPatientContactInfoOLD;
	}
}
