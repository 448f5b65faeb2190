/*
 * Checked exception for the authentication helpers; its four constructors hand a message, a cause,
 * both or neither straight to Exception, so callers can wrap lower-level errors such as
 * configuration or WS-Trust failures.
 */
package com.lanbelor.authentication;

/**
 * Exception class for the Authinticator subsystem
 */
public class AuthenticationUtilsException extends Exception {

	private static final long serialVersionUID = -1137553452553003240L;

	public AuthenticationUtilsException() {

	}

	public AuthenticationUtilsException(String message) {
		super(message);
	}

	public AuthenticationUtilsException(Throwable cause) {
		super(cause);
	}

	public AuthenticationUtilsException(String message, Throwable cause) {
		super(message, cause);
	}
}
