/*
 * Stand-in for the outside logging library com.tmed (not available from a package registry):
 * an audit log message that writes to the java.util.logging logger of its action.
 */
package com.tmed.archive.log;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.tmed.log.base.Action;
import com.tmed.log.util.LogFactory;

/**
 * Audit log message of an action: finest, info and error entries go to the audit logger named
 * after the action; the entries added with {@link #addInfo(String)} are written by {@link #log()}
 */
public class ArchiveLogMessage {
	private final Logger logger;
	private final String prefix;
	private final List<String> infos = new ArrayList<String>();

	/**
	 * @param action
	 *            The action logged
	 * @param subject
	 *            Who performs it
	 */
	public ArchiveLogMessage(Action action, String subject) {
		this(action, subject, null);
	}

	/**
	 * @param action
	 *            The action logged
	 * @param subject
	 *            Who performs it
	 * @param object
	 *            What it is performed on
	 */
	public ArchiveLogMessage(Action action, String subject, String object) {
		this.logger = LogFactory.getAuditLogger(action.getName());
		this.prefix = "[" + subject + (object == null ? "" : " " + object) + "] ";
	}

	/**
	 * @return true when the audit logger writes FINEST entries
	 */
	public boolean shouldLogFinest() {
		return logger.isLoggable(Level.FINEST);
	}

	public void addFinest(String message) {
		logger.finest(prefix + message);
	}

	public void info(String message) {
		logger.info(prefix + message);
	}

	public void addError(String message) {
		logger.severe(prefix + message);
	}

	public void addError(String message, Throwable t) {
		logger.log(Level.SEVERE, prefix + message, t);
	}

	/**
	 * Collects an info entry, written by {@link #log()}
	 */
	public void addInfo(String message) {
		infos.add(message);
	}

	/**
	 * Writes the collected info entries
	 */
	public void log() {
		for (String message : infos)
			logger.info(prefix + message);
		infos.clear();
	}
}
