package com.lanbelor.saml.signer;

/**
 * Checked exception for failures while building, converting, signing or reading SAML objects.
 */
public class GeneralSAMLException extends Exception {
	/**
	 * Fixed because Exception is serializable; keeps the serialized form compatible across
	 * recompiles.
	 */
	private static final long serialVersionUID = 1L;

	public GeneralSAMLException(String message) {
		super(message);
	}

	public GeneralSAMLException(Throwable cause) {
		super(cause);
	}

	public GeneralSAMLException(String message, Throwable cause) {
		super(message, cause);
	}
}
