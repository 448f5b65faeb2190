/*
 * Checked exception that RequestSecurityTokenFactory.createClient throws, wrapping the cause, when
 * the configured client class cannot be loaded or constructed.
 */
package com.lanbelor.ws.XUA.client;

public class ClientImplLoaderException extends Exception {

	
	private static final long serialVersionUID = 7556416530209451240L;

	public ClientImplLoaderException() {

	}

	public ClientImplLoaderException(String message) {
		super(message);

	}

	public ClientImplLoaderException(Throwable cause) {
		super(cause);

	}

	public ClientImplLoaderException(String message, Throwable cause) {
		super(message, cause);

	}

}
