/*
 * Checked exception the token client throws to wrap configuration, SOAP, SSL, marshalling and
 * other failures, with an optional message and an optional cause.
 */
package com.lanbelor.ws.trust.client;

public class RequestSecurityTokenException extends Exception {
	private static final long serialVersionUID = -3265777541295149188L;

	public RequestSecurityTokenException() {
		super();
	}

	public RequestSecurityTokenException(String message) {
		super(message);
	}

	public RequestSecurityTokenException(Throwable cause) {
		super(cause);
	}
	
	public RequestSecurityTokenException(String message, Throwable cause) {
        super(message, cause);
    }
}
