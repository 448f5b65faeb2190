package com.lanbelor.wstrust13;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * wst:ValidateTarget: the token to validate
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ValidateTargetType", propOrder = { "any" })
@XmlRootElement(name = "ValidateTarget")
public class ValidateTargetType {

	// Holds one token only, and setAny replaces it. The root element annotation lets this bean be
	// marshalled directly as wst:ValidateTarget.
	@XmlAnyElement(lax = true)
	protected Object any;

	/**
	 * @param value	The token, a DOM element or a JAXB element
	 */
	public void setAny(Object value) {
		this.any = value;
	}
}
