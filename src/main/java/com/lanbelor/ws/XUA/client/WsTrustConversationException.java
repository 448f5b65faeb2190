/*
 * Checked exception with optional message and cause, each forwarded unchanged to Exception by its
 * four constructors.
 */
package com.lanbelor.ws.XUA.client;

public class WsTrustConversationException extends Exception {

	
	private static final long serialVersionUID = 4049607624356338075L;

	public WsTrustConversationException() {

	}

	public WsTrustConversationException(String message) {
		super(message);

	}

	public WsTrustConversationException(Throwable cause) {
		super(cause);

	}

	public WsTrustConversationException(String message, Throwable cause) {
		super(message, cause);

	}

	
}
