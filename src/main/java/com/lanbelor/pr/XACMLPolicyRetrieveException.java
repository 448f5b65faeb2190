/*
 * Checked exception that extends Exception directly, not XACMLPolicyException, so callers must
 * catch or declare each type on its own.
 */
package com.lanbelor.pr;

public class XACMLPolicyRetrieveException extends Exception {
	/** serialVersionUID */
	private static final long serialVersionUID = 7776817176535108247L;
	
	public XACMLPolicyRetrieveException () { }

	public XACMLPolicyRetrieveException (String message) {
		super (message);
	}
	
	public XACMLPolicyRetrieveException (Throwable cause) {
		super (cause);
	}
	
	public XACMLPolicyRetrieveException (String message, Throwable cause) {
		super (message, cause);
	}
}
