/*
 * Checked exception for failed exchanges with a policy repository; its constructors only pass
 * message and cause through to Exception.
 */
package com.lanbelor.pr;

public class ConversationException extends Exception {

	
	private static final long serialVersionUID = 5499348851475804868L;
	
	public ConversationException() {
		super();
	}

	public ConversationException(String message) {
		super(message);
	}

	public ConversationException(Throwable cause) {
		super(cause);
	}

	public ConversationException(String message, Throwable cause) {
		super(message, cause);
	}
}
