package com.lanbelor.xua.configuration.client;

import com.lanbelor.configuration.exception.ConfigurationException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Properties;

/**
 * The WS-Trust client configuration: the entries of client-xua.properties (or of the file named
 * by the system property spirit.client.xua.configuration), each under its name
 */
public class ClientXUAConfiguration {
	/**
	 * Created on the first getInstance call and then kept, so a later change of the system
	 * property is not seen.
	 */
	private static ClientXUAConfiguration instance;

	private final Properties properties;

	private ClientXUAConfiguration() {
		properties = loadProperties("spirit.client.xua.configuration", "client-xua.properties");
	}

	/**
	 * @return The single instance of the configuration
	 */
	public static synchronized ClientXUAConfiguration getInstance() {
		if (instance == null)
			instance = new ClientXUAConfiguration();
		return instance;
	}

	/**
	 * Returns the configuration entry of a name
	 * 
	 * @param name
	 *            The name of the entry, e.g. SPIRIT_IDP
	 * @return The entry
	 * @throws ConfigurationException
	 *             If there is no entry of this name or its keystores can not be read
	 */
	public WSTrustConfigurationContainer getConfigurationFor(String name)
					throws ConfigurationException {
		String p = name + ".";
		// classname marks an entry as present. Other keys may be missing and stay null.
		if (properties.getProperty(p + "classname") == null)
			throw new ConfigurationException("No WS-Trust configuration for " + name);

		WSTrustConfigurationContainer c = new WSTrustConfigurationContainer();
		c.classname = properties.getProperty(p + "classname");
		c.displayName = properties.getProperty(p + "display_name");
		c.sts_url = properties.getProperty(p + "sts_url");
		c.sts_validator_url = properties.getProperty(p + "sts_validator_url");
		c.keystorePassword = properties.getProperty(p + "keystore_password");
		c.truststorePassword = properties.getProperty(p + "truststore_password");
		// Only the raw bytes are read here and no keystore is loaded, so a wrong password is not
		// detected by this call.
		c.keystoreByte = readBytes(properties.getProperty(p + "keystore"));
		c.truststoreByte = readBytes(properties.getProperty(p + "truststore"));
		c.nhinAuditQuerySOAPAction = properties.getProperty(p + "nhin_audit_query_soap_action");
		c.nhinAuditQueryNS = properties.getProperty(p + "nhin_audit_query_ns");
		c.nhinAuditQueryLocalNameResponse = properties
						.getProperty(p + "nhin_audit_query_local_name_response");
		return c;
	}

	/**
	 * Reads a settings file: the file named by a system property, else a classpath resource
	 * 
	 * @param systemProperty
	 *            The system property that may name another file
	 * @param resource
	 *            The classpath resource shipped with the library
	 * @return The settings, empty if none could be read
	 */
	public static Properties loadProperties(String systemProperty, String resource) {
		Properties p = new Properties();
		// A file named by the system property takes precedence over the classpath resource.
		String file = System.getProperty(systemProperty);
		try {
			// A named file that cannot be opened throws and becomes an IllegalStateException,
			// while a missing resource just gives empty settings.
			InputStream in = file != null ? new FileInputStream(file)
							: ClientXUAConfiguration.class.getClassLoader().getResourceAsStream(
											resource);
			if (in != null) {
				p.load(in);
				in.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("Unable to read the settings " + resource, e);
		}
		return p;
	}

	/**
	 * Reads the bytes of a file or, if there is no such file, of a classpath resource
	 * 
	 * @param location
	 *            The file path or resource name
	 * @return The bytes, null if no location is given
	 * @throws ConfigurationException
	 *             If neither a file nor a resource of that name can be read
	 */
	public static byte[] readBytes(String location) throws ConfigurationException {
		if (location == null)
			return null;
		try {
			// An existing file takes precedence. Otherwise the same string is looked up on the
			// classpath.
			InputStream in = new File(location).isFile() ? new FileInputStream(location)
							: ClientXUAConfiguration.class.getClassLoader().getResourceAsStream(
											location);
			if (in == null)
				throw new ConfigurationException("Unable to find " + location);
			try {
				return in.readAllBytes();
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new ConfigurationException("Unable to read " + location, e);
		}
	}

	/**
	 * Loads a JKS keystore
	 * 
	 * @param location
	 *            The file path or resource name
	 * @param password
	 *            The store password
	 * @return The keystore
	 * @throws ConfigurationException
	 *             If it can not be read
	 */
	public static KeyStore loadKeyStore(String location, String password)
					throws ConfigurationException {
		try {
			// Only JKS stores are read, so a store in another format fails in load.
			KeyStore ks = KeyStore.getInstance("JKS");
			// A null location or password fails here and comes out as a ConfigurationException
			// from the generic catch.
			ks.load(new ByteArrayInputStream(readBytes(location)), password.toCharArray());
			return ks;
		} catch (ConfigurationException ce) {
			// Rethrown unchanged so the message from readBytes is kept.
			throw ce;
		} catch (Exception e) {
			throw new ConfigurationException("Unable to load the keystore " + location, e);
		}
	}
}
