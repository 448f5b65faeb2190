package com.lanbelor.xua.configuration.client;

/**
 * One WS-Trust client configuration entry
 */
public class WSTrustConfigurationContainer {
	/**
	 * Fields are package-private and have no setters, so only code in this package fills an entry.
	 * An unset field reads as null.
	 */
	String classname;
	String displayName;
	String sts_url;
	String sts_validator_url;
	byte[] keystoreByte;
	String keystorePassword;
	byte[] truststoreByte;
	String truststorePassword;
	String nhinAuditQuerySOAPAction;
	String nhinAuditQueryNS;
	String nhinAuditQueryLocalNameResponse;

	/**
	 * @return The class implementing RequestSecurityTokenClient for this entry
	 */
	public String getClassname() {
		return classname;
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * @return The URL of the token service
	 */
	public String getSts_url() {
		return sts_url;
	}

	/**
	 * @return The URL of the token validation service
	 */
	public String getSts_validator_url() {
		return sts_validator_url;
	}

	/**
	 * Returns the stored array itself, not a copy, so a change made by the caller shows in this
	 * entry.
	 */
	public byte[] getKeystoreByte() {
		return keystoreByte;
	}

	public String getKeystorePassword() {
		return keystorePassword;
	}

	public byte[] getTruststoreByte() {
		return truststoreByte;
	}

	public String getTruststorePassword() {
		return truststorePassword;
	}

	public String getNhinAuditQuerySOAPAction() {
		return nhinAuditQuerySOAPAction;
	}

	public String getNhinAuditQueryNS() {
		return nhinAuditQueryNS;
	}

	public String getNhinAuditQueryLocalNameResponse() {
		return nhinAuditQueryLocalNameResponse;
	}
}
