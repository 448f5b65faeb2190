package com.lanbelor.security.soap;

/**
 * Thrown when a WS-Security operation on a SOAP envelope fails
 */
public class SoapSecurityException extends Exception {
	private static final long serialVersionUID = 1L;

	public SoapSecurityException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure as the cause, with its stack trace.
	 */
	public SoapSecurityException(Throwable cause) {
		super(cause);
	}
}
