package com.lanbelor.security.ssl;

/**
 * Thrown when no SSL handler is registered under the name asked for
 */
public class SSLHandlerNotFoundException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 *            What was not found
	 */
	public SSLHandlerNotFoundException(String message) {
		super(message);
	}
}
