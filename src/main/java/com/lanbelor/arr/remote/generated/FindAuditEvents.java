package com.lanbelor.arr.remote.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * The audit query: the events of a patient and a user in a period
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = { "patientId", "userId", "beginDateTime", "endDateTime" })
@XmlRootElement(name = "FindAuditEvents")
public class FindAuditEvents {

	// JAXB writes the elements in propOrder, not field order; a renamed field must also be renamed
	// there, or the JAXB context fails to build.
	private String patientId;
	private String userId;
	// Marshalled as xs:dateTime; a null field is left out of the request.
	@XmlSchemaType(name = "dateTime")
	private XMLGregorianCalendar beginDateTime;
	@XmlSchemaType(name = "dateTime")
	private XMLGregorianCalendar endDateTime;

	/**
	 * @param value
	 *            The patient id
	 */
	public void setPatientId(String value) {
		patientId = value;
	}

	/**
	 * @param value
	 *            The user id
	 */
	public void setUserId(String value) {
		userId = value;
	}

	/**
	 * @param value
	 *            The start of the period
	 */
	public void setBeginDateTime(XMLGregorianCalendar value) {
		beginDateTime = value;
	}

	/**
	 * @param value
	 *            The end of the period
	 */
	public void setEndDateTime(XMLGregorianCalendar value) {
		endDateTime = value;
	}
}
