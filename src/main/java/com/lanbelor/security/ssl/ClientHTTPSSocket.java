package com.lanbelor.security.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Named SSL handlers: each binds https URLs to its own key and trust managers, cipher suites and
 * protocol
 */
public class ClientHTTPSSocket {
	/**
	 * Shared by all threads; only the synchronized static methods touch it.
	 */
	private static final Map<String, ClientHTTPSSocket> HANDLERS = new HashMap<String, ClientHTTPSSocket>();

	private final KeyManager[] km;
	private final TrustManager[] tm;
	private final SecureRandom random;
	private final String[] cipherSuites;
	private final String protocol;
	/**
	 * Built on the first getFactory call and then kept for the life of the handler.
	 */
	private SSLSocketFactory factory;

	private ClientHTTPSSocket(KeyManager[] km, TrustManager[] tm, SecureRandom random, String cipherSuites,
					String protocol) {
		this.km = km;
		this.tm = tm;
		this.random = random;
		// Splits on commas and the spaces around them, e.g. "A , B" gives {"A", "B"}.
		this.cipherSuites = cipherSuites == null ? null : cipherSuites.split("\\s*,\\s*");
		this.protocol = protocol;
	}

	/**
	 * Registers a handler, replacing one of the same name; its SSL context is built on first use
	 * 
	 * @param name
	 *            The name of the handler
	 * @param km
	 *            The key managers
	 * @param tm
	 *            The trust managers
	 * @param random
	 *            The random source, or null for the default
	 * @param cipherSuites
	 *            The enabled cipher suites, comma separated, or null for the default
	 * @param protocol
	 *            The SSL protocol, e.g. "TLSv1"
	 */
	public static synchronized void initSSLHandler(String name, KeyManager[] km, TrustManager[] tm,
					SecureRandom random, String cipherSuites, String protocol) {
		// URLs already made from a replaced handler keep using its factory, since each holds its
		// own reference.
		HANDLERS.put(name, new ClientHTTPSSocket(km, tm, random, cipherSuites, protocol));
	}

	/**
	 * @param name
	 *            The name of the handler
	 * @return The handler
	 * @throws SSLHandlerNotFoundException
	 *             If no handler of that name is registered
	 */
	public static synchronized ClientHTTPSSocket getSSLHandler(String name) throws SSLHandlerNotFoundException {
		ClientHTTPSSocket h = HANDLERS.get(name);
		if (h == null)
			throw new SSLHandlerNotFoundException("No SSL handler " + name);
		return h;
	}

	/**
	 * @param uri
	 *            The address
	 * @return A URL whose https connections use this handler; an http URL is returned as it is
	 * @throws IOException
	 *             If the address is no URL
	 * @throws GeneralSecurityException
	 *             If the SSL context can not be built
	 */
	public URL Connect(String uri) throws IOException, GeneralSecurityException {
		URL url = new URL(uri);
		if (!"https".equalsIgnoreCase(url.getProtocol()))
			return url;
		// The factory is built here, so a bad protocol or key manager fails when the URL is made,
		// not when it is opened.
		final SSLSocketFactory sf = getFactory();
		return new URL(null, uri, new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL u) throws IOException {
				// Opens through the default https handler, then sets this socket factory before
				// the connection connects.
				HttpsURLConnection c = (HttpsURLConnection) new URL(u.toExternalForm()).openConnection();
				c.setSSLSocketFactory(sf);
				return c;
			}
		});
	}

	private synchronized SSLSocketFactory getFactory() throws GeneralSecurityException {
		if (factory == null) {
			// A null protocol falls back to "TLS" for the context.
			SSLContext ctx = SSLContext.getInstance(protocol == null ? "TLS" : protocol);
			ctx.init(km, tm, random);
			final SSLSocketFactory sf = ctx.getSocketFactory();
			factory = new SSLSocketFactory() {
				private Socket set(Socket s) {
					if (cipherSuites != null)
						((SSLSocket) s).setEnabledCipherSuites(cipherSuites);
					// The protocol is enabled alone only when the socket supports it; otherwise,
					// and always for a null protocol, the socket keeps its default protocols.
					if (Arrays.asList(((SSLSocket) s).getSupportedProtocols()).contains(protocol))
						((SSLSocket) s).setEnabledProtocols(new String[] { protocol });
					return s;
				}

				public String[] getDefaultCipherSuites() {
					// Reports the configured suites, matching what the sockets made here enable.
					return cipherSuites != null ? cipherSuites : sf.getDefaultCipherSuites();
				}

				public String[] getSupportedCipherSuites() {
					return sf.getSupportedCipherSuites();
				}

				public Socket createSocket() throws IOException {
					return set(sf.createSocket());
				}

				public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
					return set(sf.createSocket(s, host, port, autoClose));
				}

				public Socket createSocket(String host, int port) throws IOException {
					return set(sf.createSocket(host, port));
				}

				public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException {
					return set(sf.createSocket(host, port, local, localPort));
				}

				public Socket createSocket(InetAddress host, int port) throws IOException {
					return set(sf.createSocket(host, port));
				}

				public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort)
								throws IOException {
					return set(sf.createSocket(host, port, local, localPort));
				}
			};
		}
		return factory;
	}
}
