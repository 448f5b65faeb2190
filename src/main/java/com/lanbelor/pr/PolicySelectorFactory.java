/*
 * Maps each PolicySelectorType to the shared instance of its selector class. The log goes only to
 * the two selectors that take one.
 */
package com.lanbelor.pr;

import com.tmed.archive.log.ArchiveLogMessage;

import java.io.IOException;

public class PolicySelectorFactory {

	public enum PolicySelectorType
	{
		SELECT_BY_REQUEST,
		SELECT_BY_TARGET,
		SELECT_BY_POLICY_SET_ID,
		SELECT_BY_POLICY_ID
		
	}
	
	public static PolicySelector getSelector(PolicySelectorType type, ArchiveLogMessage log) throws IOException {
		// A null type throws NullPointerException at the switch. The default branch is reached
		// only by constants that have no case here.
		switch(type) {
		case SELECT_BY_REQUEST:
			return PolicySelectorByRequest.getInstance();
		case SELECT_BY_TARGET:
			return PolicySelectorByTarget.getInstance();
		case SELECT_BY_POLICY_SET_ID:
			return PolicySelectorByPolicySetId.getInstance(log);
		case SELECT_BY_POLICY_ID:
        return PolicySelectorByPolicyId.getInstance(log);
        default:
			throw new IllegalArgumentException("The PolicySelectorType: "+type+ " is not recognized");
		}
	}
	
}
