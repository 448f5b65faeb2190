package com.lanbelor.ws.XACML.client;

import com.lanbelor.pr.ConversationException;

/**
 * This is used to throw an exception at the moment a conversation fails
 * So it is not a different exception, but has the signature of such an exception
 * However it is actually thrown as soon as a service returns an error while
 * a regular exception is thrown
 * It means that the caller of this task actually can see in which cases the conversation
 * failed, upon not failed on a processing level.
 */
public class SAMLXACMLConversationException extends ConversationException {

	/**
	 * Fixed serialization id; keep it unchanged so serialized instances stay compatible across
	 * builds of this class.
	 */
	private static final long	serialVersionUID	= -2011684142701360341L;

	/**
	 * Subtype of ConversationException, so callers catching the base type also catch this one
	 * without change.
	 */
	public SAMLXACMLConversationException() {
		super();
	}

	public SAMLXACMLConversationException(String message) {
		super(message);
	}

	public SAMLXACMLConversationException(Throwable cause) {
		super(cause);
	}

	public SAMLXACMLConversationException(String message, Throwable cause) {
		super(message, cause);
	}

}
