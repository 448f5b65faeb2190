package com.lanbelor.xacml.utils;

/**
 * Checked exception for failures while building or reading XACML objects and their SAML
 * wrappers.
 */
public class XACMLUtilsException extends Exception {
	/**
	 * Fixed so serialised instances stay compatible while the fields are unchanged.
	 */
	private static final long serialVersionUID = 1L;

	public XACMLUtilsException(String message) {
		super(message);
	}

	public XACMLUtilsException(Throwable cause) {
		super(cause);
	}
}
