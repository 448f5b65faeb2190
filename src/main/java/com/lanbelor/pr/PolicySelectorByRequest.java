/*
 * Lazily creates one shared selector by double-checked locking, and wraps any exception from the
 * constructor in an IllegalStateException that carries the original message and cause.
 */
package com.lanbelor.pr;

import org.w3c.dom.Element;

public class PolicySelectorByRequest extends PolicySelector {

	private static PolicySelectorByRequest instance = null;
	
	/**
	 * Because the constructor throws, the assignment never completes and instance stays null.
	 */
	public static PolicySelectorByRequest getInstance() {
		if(instance == null) {
			synchronized(PolicySelectorByRequest.class) {
				if(instance == null) {
					try {
						instance = new PolicySelectorByRequest();
					} catch (Exception e) {
						e.printStackTrace();
						throw new IllegalStateException("Unable to instantiate the Policy Selector: "+
							e.getMessage(), e);
					}
					
				}
			}
		}
		
		return instance;
	}
	
	public PolicySelectorByRequest() {
		throw new IllegalStateException("Not yet implemented");
	}
	
	@Override
	public Element getPolicy() {
		throw new IllegalStateException("Not yet implemented");

	}

	@Override
	public void prepare(String issuer, String destination) throws XACMLPolicyRetrieveException {
		
	}

}
