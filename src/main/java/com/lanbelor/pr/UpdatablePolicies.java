/*
 * Carrier handed to the repository client's update call, pairing the authorizing SAML assertion
 * with policies and policy sets keyed by their IDs.
 */
package com.lanbelor.pr;

import java.util.HashMap;

import org.opensaml.xacml.policy.PolicySetType;
import org.opensaml.xacml.policy.PolicyType;
import org.w3c.dom.Element;

public class UpdatablePolicies {

	private Element assertion;
	/**
	 * updatePolicies fills these maps keyed by PolicyId and PolicySetId. The setters store the
	 * given maps as they are, so later changes to them show here.
	 */
	private HashMap<String, PolicyType> policyMap;
	private HashMap<String, PolicySetType> policySetMap;

	public void setAssertion(Element samlAssertion){
		this.assertion = samlAssertion;
	}

	public void setPolicyMap(HashMap<String, PolicyType> policy_map){
		this.policyMap = policy_map;
	}

	public void setPolicySetMap(HashMap<String, PolicySetType> policy_set_map){
		this.policySetMap = policy_set_map;
	}

	public Element getAssertion(){
		return assertion;
	}

	public HashMap<String, PolicyType> getPolicyMap(){
		return policyMap;
	}

	public HashMap<String, PolicySetType> getPolicySetMap(){
		return policySetMap;
	}

}
