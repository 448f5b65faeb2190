package com.lanbelor.security.ssl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Makes key and trust managers out of JKS key stores
 */
public class HttpsSocketSetup {
	private static final HttpsSocketSetup INSTANCE = new HttpsSocketSetup();

	private HttpsSocketSetup() {
	}

	/**
	 * @return The setup
	 */
	public static HttpsSocketSetup getInstance() {
		return INSTANCE;
	}

	/**
	 * @param keystore
	 *            The JKS holding the private key
	 * @param password
	 *            The password of the store and the key
	 * @return The key managers of the store
	 * @throws GeneralSecurityException
	 * @throws IOException
	 */
	public KeyManager[] getPrivateKeyManager(byte[] keystore, char[] password) throws GeneralSecurityException,
					IOException {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// The same password opens the store and its key entries; a key under another password
		// makes init fail.
		kmf.init(load(keystore, password), password);
		return kmf.getKeyManagers();
	}

	/**
	 * @param truststore
	 *            The JKS holding the trusted certificates
	 * @param password
	 *            The password of the store
	 * @return The trust managers of the store
	 * @throws GeneralSecurityException
	 * @throws IOException
	 */
	public TrustManager[] getTrustedKeyManager(byte[] truststore, char[] password) throws GeneralSecurityException,
					IOException {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The certificates in the store become the trusted roots.
		tmf.init(load(truststore, password));
		return tmf.getTrustManagers();
	}

	private KeyStore load(byte[] jks, char[] password) throws GeneralSecurityException, IOException {
		KeyStore ks = KeyStore.getInstance("JKS");
		// Only JKS bytes are read; a wrong password or another format makes load throw.
		ks.load(new ByteArrayInputStream(jks), password);
		return ks;
	}
}
