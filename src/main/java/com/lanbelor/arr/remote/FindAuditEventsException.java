/*
 * Checked exception for audit-event queries that cannot be set up, sent or read; each constructor
 * passes message and cause to Exception.
 */
package com.lanbelor.arr.remote;

public class FindAuditEventsException extends Exception {
	
	private static final long serialVersionUID = 7718043870527280176L;

	public FindAuditEventsException(){
		super();
	}

	public FindAuditEventsException(String message){
		super(message);
	}

	public FindAuditEventsException(Throwable cause){
		super(cause);
	}
	
	public FindAuditEventsException(String message, Throwable cause){
		super(message, cause);
	}
	
}
