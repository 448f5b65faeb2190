package com.lanbelor.xua.configuration.client;

import com.lanbelor.configuration.exception.ConfigurationException;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * The policy repository client configuration: the entries of client-policy-repository.properties
 * (or of the file named by the system property spirit.client.policyrepository.configuration),
 * each under its name
 */
public class ClientPolicyRepositoryConfiguration {
	/**
	 * Created on the first getInstance call and then kept, so the settings file is read only once.
	 */
	private static ClientPolicyRepositoryConfiguration instance;

	private final Properties properties;

	private ClientPolicyRepositoryConfiguration() {
		properties = ClientXUAConfiguration.loadProperties(
						"spirit.client.policyrepository.configuration",
						"client-policy-repository.properties");
	}

	/**
	 * @return The single instance of the configuration
	 */
	public static synchronized ClientPolicyRepositoryConfiguration getInstance() {
		if (instance == null)
			instance = new ClientPolicyRepositoryConfiguration();
		return instance;
	}

	/**
	 * Returns the configuration entry of a name
	 * 
	 * @param name
	 *            The name of the entry, e.g. SPIRIT_POLICY_REPOSITORY
	 * @return The entry
	 * @throws ConfigurationException
	 *             If there is no entry of this name or its keystores can not be read
	 */
	public PolicyRepositoryConfigurationContainer getConfigurationFor(String name)
					throws ConfigurationException {
		String p = name + ".";
		// classname marks an entry as present. Every other key may be missing, and its field then
		// stays null.
		if (properties.getProperty(p + "classname") == null)
			throw new ConfigurationException("No policy repository configuration for " + name);

		PolicyRepositoryConfigurationContainer c = new PolicyRepositoryConfigurationContainer();
		c.classname = properties.getProperty(p + "classname");
		c.display_name = properties.getProperty(p + "display_name");
		c.uri = properties.getProperty(p + "uri");
		c.pdpURI = properties.getProperty(p + "pdp_uri");
		c.keystorePassword = properties.getProperty(p + "keystore_password");
		c.truststorePassword = properties.getProperty(p + "truststore_password");
		// The keystore location is read twice: once as raw bytes for the container and once to
		// take the key and certificate.
		c.keystoreByteArray = ClientXUAConfiguration.readBytes(properties.getProperty(p
						+ "keystore"));
		c.truststoreByteArray = ClientXUAConfiguration.readBytes(properties.getProperty(p
						+ "truststore"));
		try {
			KeyStore ks = ClientXUAConfiguration.loadKeyStore(properties.getProperty(p
							+ "keystore"), c.keystorePassword);
			// A wrong alias gives a null certificate and a null key rather than an error.
			String alias = properties.getProperty(p + "key_alias");
			c.certificate = (X509Certificate) ks.getCertificate(alias);
			c.signing_key = (PrivateKey) ks.getKey(alias, c.keystorePassword.toCharArray());
			c.trusted_certs = certificatesOf(ClientXUAConfiguration.loadKeyStore(properties
							.getProperty(p + "truststore"), c.truststorePassword));
		} catch (ConfigurationException ce) {
			// Rethrown unchanged so the message from loadKeyStore or readBytes is not wrapped
			// again by the generic catch below.
			throw ce;
		} catch (Exception e) {
			throw new ConfigurationException("Unable to read the keys of " + name, e);
		}
		return c;
	}

	/**
	 * @param ks
	 *            A keystore
	 * @return Every certificate it holds
	 * @throws java.security.KeyStoreException
	 */
	public static X509Certificate[] certificatesOf(KeyStore ks)
					throws java.security.KeyStoreException {
		List<X509Certificate> certs = new ArrayList<X509Certificate>();
		// A key entry contributes the first certificate of its chain, and an entry without a
		// certificate adds null.
		for (String alias : Collections.list(ks.aliases()))
			certs.add((X509Certificate) ks.getCertificate(alias));
		return certs.toArray(new X509Certificate[certs.size()]);
	}
}
