/*
 * Stand-in for the outside logging library com.tmed (not available from a package registry):
 * the action an audit log message is written for.
 */
package com.tmed.log.base;

/**
 * The action an {@link com.tmed.archive.log.ArchiveLogMessage} is written for
 */
public class Action {
	private final String name;

	/**
	 * @param name
	 *            The name of the action, also the name of its audit logger
	 */
	public Action(String name) {
		this.name = name;
	}

	/**
	 * @return The name of the action
	 */
	public String getName() {
		return name;
	}
}
