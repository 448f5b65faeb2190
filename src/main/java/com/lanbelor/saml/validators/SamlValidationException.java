package com.lanbelor.saml.validators;

/**
 * Checked exception for a SAML assertion that is not accepted: a bad signature or expired
 * conditions.
 */
public class SamlValidationException extends Exception {
	/**
	 * Fixed because Exception is serializable; keeps the serialized form stable.
	 */
	private static final long serialVersionUID = 1L;

	public SamlValidationException(String message) {
		super(message);
	}

	public SamlValidationException(String message, Throwable cause) {
		super(message, cause);
	}
}
