package com.lanbelor.soap.exception;

/**
 * Thrown when the answer to a SOAP request is a SOAP fault
 */
public class SoapFaultException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 *            The fault string of the answer
	 */
	public SoapFaultException(String message) {
		super(message);
	}
}
