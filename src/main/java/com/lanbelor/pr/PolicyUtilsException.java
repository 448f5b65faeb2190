/*
 * Checked exception thrown when PolicyUtilsClient cannot be built, for example because of a null
 * logger or a failed configuration or SSL setup.
 */
package com.lanbelor.pr;

public class PolicyUtilsException extends Exception{

	private static final long serialVersionUID = -6538087601313372993L;

	public PolicyUtilsException(){
		super();
	}

	public PolicyUtilsException(String message){
		super(message);
	}

	public PolicyUtilsException(Throwable cause){
		super(cause);
	}

	public PolicyUtilsException(String message, Throwable cause){
		super(message, cause);
	}

}
