/*
 * JAXB bean of wst:RequestSecurityTokenResponse whose children all land in one lax any list, read
 * and filled through the getter.
 */
package com.lanbelor.wstrust13;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlType;

/**
 * wst:RequestSecurityTokenResponseType
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RequestSecurityTokenResponseType", propOrder = { "any" })
public class RequestSecurityTokenResponseType {

	// Lax: children declared in ObjectFactory become JAXBElements, the others stay DOM elements.
	@XmlAnyElement(lax = true)
	protected List<Object> any;

	/**
	 * @return The live list of children: JAXBElements or DOM elements
	 */
	public List<Object> getAny() {
		if (any == null) {
			any = new ArrayList<Object>();
		}
		return any;
	}
}
