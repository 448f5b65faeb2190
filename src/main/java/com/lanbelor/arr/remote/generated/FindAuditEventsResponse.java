package com.lanbelor.arr.remote.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The answer of the audit query
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FindAuditEventsResponseType")
public class FindAuditEventsResponse {

	/**
	 * Each repeated FindAuditEventsReturn element becomes one list entry.
	 */
	@XmlElement(name = "FindAuditEventsReturn")
	private List<Object> findAuditEventsReturn;

	/**
	 * @return The audit messages found, one DOM Element (xs:anyType) each
	 */
	public List<Object> getFindAuditEventsReturn() {
		// Created on first access, so callers never get null and read or add to the bean's own
		// list.
		if (findAuditEventsReturn == null)
			findAuditEventsReturn = new ArrayList<Object>();
		return findAuditEventsReturn;
	}
}
