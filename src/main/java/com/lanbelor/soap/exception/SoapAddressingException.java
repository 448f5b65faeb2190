package com.lanbelor.soap.exception;

/**
 * Thrown when the WS-Addressing headers of an answer do not match its request
 */
public class SoapAddressingException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 *            What does not match
	 */
	public SoapAddressingException(String message) {
		super(message);
	}
}
