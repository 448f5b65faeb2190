/*
 * JAXB bean of wst:RequestSecurityTokenResponseCollection: with field access JAXB fills this field
 * directly, and the getter hands out that same list, creating an empty one on first call when none
 * was set.
 */
package com.lanbelor.wstrust13;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * wst:RequestSecurityTokenResponseCollectionType
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RequestSecurityTokenResponseCollectionType", propOrder = { "requestSecurityTokenResponse" })
public class RequestSecurityTokenResponseCollectionType {

	@XmlElement(name = "RequestSecurityTokenResponse", required = true)
	protected List<RequestSecurityTokenResponseType> requestSecurityTokenResponse;

	/**
	 * @return The live list of the responses
	 */
	public List<RequestSecurityTokenResponseType> getRequestSecurityTokenResponse() {
		// A collection without responses leaves the field null; keeping the new list lets callers
		// add responses to the bean.
		if (requestSecurityTokenResponse == null) {
			requestSecurityTokenResponse = new ArrayList<RequestSecurityTokenResponseType>();
		}
		return requestSecurityTokenResponse;
	}
}
