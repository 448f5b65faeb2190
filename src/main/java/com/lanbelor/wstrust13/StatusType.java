package com.lanbelor.wstrust13;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * wst:StatusType: the result of a validation
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StatusType", propOrder = { "code", "reason" })
public class StatusType {

	// Code is written before Reason, as propOrder sets. The reason stays null when the response
	// has no Reason element.
	@XmlElement(name = "Code", required = true)
	protected String code;
	@XmlElement(name = "Reason")
	protected String reason;

	/**
	 * @return The status code URI
	 */
	public String getCode() {
		return code;
	}

	/**
	 * @return The reason, or null
	 */
	public String getReason() {
		return reason;
	}
}
