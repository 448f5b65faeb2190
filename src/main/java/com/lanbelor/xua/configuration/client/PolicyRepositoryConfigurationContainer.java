package com.lanbelor.xua.configuration.client;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * One policy repository client configuration entry
 */
public class PolicyRepositoryConfigurationContainer {
	/**
	 * Fields are package-private and have no setters, so only code in this package fills an entry.
	 * Any field it leaves unset reads as null.
	 */
	String classname;
	String display_name;
	String uri;
	String pdpURI;
	byte[] keystoreByteArray;
	String keystorePassword;
	byte[] truststoreByteArray;
	String truststorePassword;
	X509Certificate certificate;
	PrivateKey signing_key;
	X509Certificate[] trusted_certs;

	/**
	 * @return The class implementing PolicyRepositoryClient for this entry
	 */
	public String getClassname() {
		return classname;
	}

	public String getDisplay_name() {
		return display_name;
	}

	/**
	 * @return The URI of the policy repository
	 */
	public String getUri() {
		return uri;
	}

	/**
	 * @return The URI of the policy decision point
	 */
	public String getPdpURI() {
		return pdpURI;
	}

	/**
	 * Returns the stored array itself, not a copy, so a change made by the caller shows in this
	 * entry.
	 */
	public byte[] getKeystoreByteArray() {
		return keystoreByteArray;
	}

	public String getKeystorePassword() {
		return keystorePassword;
	}

	public byte[] getTruststoreByteArray() {
		return truststoreByteArray;
	}

	public String getTruststorePassword() {
		return truststorePassword;
	}

	/**
	 * @return The certificate the client signs with
	 */
	public X509Certificate getCertificate() {
		return certificate;
	}

	/**
	 * @return The key the client signs with
	 */
	public PrivateKey getSigning_key() {
		return signing_key;
	}

	/**
	 * @return The certificates the signatures of the answers must verify with
	 */
	public X509Certificate[] getTrusted_certs() {
		return trusted_certs;
	}
}
