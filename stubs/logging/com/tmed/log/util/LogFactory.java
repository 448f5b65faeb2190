/*
 * Stand-in for the outside logging library com.tmed (not available from a package registry):
 * hands out the audit loggers, which are java.util.logging loggers.
 */
package com.tmed.log.util;

import java.util.logging.Logger;

/**
 * Factory of the audit loggers
 */
public class LogFactory {

	/**
	 * @param name
	 *            The name of the audit logger
	 * @return The java.util.logging logger of that name
	 */
	public static Logger getAuditLogger(String name) {
		return Logger.getLogger(name);
	}
}
