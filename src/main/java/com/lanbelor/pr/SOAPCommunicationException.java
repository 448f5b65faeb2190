/*
 * Checked exception with only the default constructor, so it carries no message or cause.
 */
package com.lanbelor.pr;

public class SOAPCommunicationException extends Exception{

	private static final long serialVersionUID = 5758686475861578532L;

}
