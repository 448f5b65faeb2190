package com.lanbelor.soap.io;

/**
 * Address and SOAP version of a SOAP service
 */
public class SoapEndpoint {
	private final String url;
	/**
	 * Passed as it is to MessageFactory.newInstance, so it must be a SAAJ protocol name.
	 */
	private final String protocol;

	/**
	 * @param url
	 *            The address of the service, sent as wsa:To
	 * @param protocol
	 *            "SOAP 1.1 Protocol" or "SOAP 1.2 Protocol" (the SAAJ protocol names)
	 */
	public SoapEndpoint(String url, String protocol) {
		this.url = url;
		this.protocol = protocol;
	}

	/**
	 * @return The address of the service
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @return The SAAJ protocol name of the SOAP version
	 */
	public String getProtocol() {
		return protocol;
	}
}
