package com.lanbelor.soap.io;

import org.w3c.dom.Element;

/**
 * A SOAP endpoint whose messages carry the given elements in their wsse:Security header
 */
public class SoapSecurityEndpoint extends SoapEndpoint {
	private final Element[] securityHeaderElements;

	/**
	 * @param url
	 *            The address of the service
	 * @param protocol
	 *            The SAAJ protocol name of the SOAP version
	 * @param securityHeaderElements
	 *            The elements to put in wsse:Security
	 */
	public SoapSecurityEndpoint(String url, String protocol, Element[] securityHeaderElements) {
		super(url, protocol);
		// The array is kept, not copied; a null array means no wsse:Security header is added.
		this.securityHeaderElements = securityHeaderElements;
	}

	/**
	 * @return The elements to put in wsse:Security
	 */
	public Element[] getSecurityHeaderElements() {
		return securityHeaderElements;
	}
}
