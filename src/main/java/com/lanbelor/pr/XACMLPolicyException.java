/*
 * Checked exception that adds nothing to Exception beyond the four usual constructors: none,
 * message, cause, and message with cause.
 */
package com.lanbelor.pr;

public class XACMLPolicyException extends Exception {
	/** serialVersionUID */
	private static final long serialVersionUID = -382311475085399470L;

	public XACMLPolicyException () { }
	
	public XACMLPolicyException (String message) {
		super (message);
	}
	
	public XACMLPolicyException (Throwable cause) {
		super (cause);
	}
	
	public XACMLPolicyException (String message, Throwable cause) {
		super (message, cause);
	}
}
