package com.lanbelor.configuration.exception;

/**
 * Thrown when a configuration can not be read or has no entry of the name asked for
 */
public class ConfigurationException extends Exception {
	/**
	 * Fixed because Exception is serializable; keeps the serialized form compatible across
	 * recompiles.
	 */
	private static final long serialVersionUID = 1L;

	public ConfigurationException() {
		super();
	}

	public ConfigurationException(String message) {
		super(message);
	}

	public ConfigurationException(Throwable cause) {
		super(cause);
	}

	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
