/*
 * Checked exception thrown by getResponseData when the SAML status is not Success; its message
 * holds the status code and any status message.
 */
package com.lanbelor.pr;

public class UnableToRetrievePolicyException extends Exception
{

	private static final long serialVersionUID = -4932507014117964838L;

	public UnableToRetrievePolicyException() {
		super();
	}

	public UnableToRetrievePolicyException(String message) {
		super(message);
	}

	public UnableToRetrievePolicyException(Throwable cause) {
		super(cause);
	}

	public UnableToRetrievePolicyException(String message, Throwable cause) {
		super(message, cause);
	}

}
