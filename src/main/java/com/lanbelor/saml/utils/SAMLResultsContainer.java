/*
 * Holds the two assertions produced by a delegation, the authentication one and the authorisation
 * one, each twice: as a DOM element and as an OpenSAML object. The class only stores and returns
 * what callers set. It never checks that a DOM and an object describe the same assertion, and each
 * getter returns null until its setter has been called.
 */
package com.lanbelor.saml.utils;

import org.opensaml.saml2.core.Assertion;
import org.w3c.dom.Element;

/**
 * The result of a delegation: the authentication assertion and the authorisation (policy)
 * assertion, each as DOM and as OpenSAML object.
 */
public class SAMLResultsContainer {

	private Element authnAssertion;
	private Element authzAssertion;
	private Assertion authnAssertionOpensaml;
	private Assertion authzAssertionOpensaml;

	public Element getAuthnAssertion() {
		return authnAssertion;
	}

	public void setAuthnAssertion(Element authnAssertion) {
		this.authnAssertion = authnAssertion;
	}

	public Element getAuthzAssertion() {
		return authzAssertion;
	}

	public void setAuthzAssertion(Element authzAssertion) {
		this.authzAssertion = authzAssertion;
	}

	public Assertion getAuthnAssertionOpensaml() {
		return authnAssertionOpensaml;
	}

	public void setAuthnAssertionOpensaml(Assertion authnAssertionOpensaml) {
		this.authnAssertionOpensaml = authnAssertionOpensaml;
	}

	public Assertion getAuthzAssertionOpensaml() {
		return authzAssertionOpensaml;
	}

	public void setAuthzAssertionOpensaml(Assertion authzAssertionOpensaml) {
		this.authzAssertionOpensaml = authzAssertionOpensaml;
	}
}
