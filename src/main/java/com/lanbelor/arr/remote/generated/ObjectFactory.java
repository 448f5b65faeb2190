package com.lanbelor.arr.remote.generated;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Factory of the audit query beans
 */
@XmlRegistry
public class ObjectFactory {

	/**
	 * @return A new query
	 */
	public FindAuditEvents createFindAuditEvents() {
		// JAXB finds the bean classes of this package through this registry.
		return new FindAuditEvents();
	}

	/**
	 * @return A new answer
	 */
	public FindAuditEventsResponse createFindAuditEventsResponse() {
		return new FindAuditEventsResponse();
	}
}
