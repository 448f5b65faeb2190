package com.lanbelor.ws.XUA.client;

import java.util.LinkedList;

import org.opensaml.saml2.core.Assertion;

/**
 * The purpose of this class is to carry the client authentication SAML Assertion along the WS-Trust conversation.
 *
 */


public class SAMLAssertionContainer {

	/**
	 * Kept in insertion order and handed out by reference, so callers of getAssertionList can
	 * change the held assertions.
	 */
	private LinkedList<Assertion> li;
	
	public SAMLAssertionContainer() {
		li = new LinkedList<Assertion>();
	}

	public void addAssertion(Assertion a){
		li.add(a);
	}
	
	public LinkedList<Assertion> getAssertionList(){
		return li;
	}
}
