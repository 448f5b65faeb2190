package com.lanbelor.pr;

import com.lanbelor.xua.configuration.client.PolicyRepositoryConfigurationContainer;
import com.tmed.archive.log.ArchiveLogMessage;

import org.w3c.dom.Element;

/**
 * Abstract base for policy repository clients, loaded by name through
 * PolicyRepositoryClientFactory. The factory calls only the public no-argument constructor, so
 * implementations get their logger and configuration through setLogger and setContainer. It
 * declares the same operations as PolicyRepositoryInterface. retrievePolicySets alone may also
 * throw UnableToRetrievePolicyException.
 */
public abstract class PolicyRepositoryClient implements PolicyRepositoryInterface {

	/**
	 * Set the logger
	 * @param l
	 */
	public abstract void setLogger (ArchiveLogMessage l);


	/**
	 * Sets the configuration container 
	 * @param conf
	 */
	public abstract void setContainer (PolicyRepositoryConfigurationContainer conf);


	/**
	 * Submit policies to the Policy Repository
	 * @param policy
	 * @param operator_id
	 * @throws ConversationException
	 */
	public abstract void submit (Element[] policy, Object[] operator_id) throws ConversationException;


	/**
	 * Retrieve Policies from the Policy Repository
	 * @param ids
	 * @return
	 * @throws ConversationException
	 */
	public abstract Element[] retrievePolicies (String[] ids) throws ConversationException;	


	/**
	 * Retrieve Policy Sets from the Policy Repository
	 * @param ids
	 * @return
	 * @throws ConversationException
	 */
	public abstract Element[] retrievePolicySets (String[] ids) throws ConversationException, UnableToRetrievePolicyException;	

	
	/**
	 * Retrieve Policies from the Policy Repository
	 * @param query
	 * @return
	 * @throws ConversationException
	 */
	public abstract Element[] retrieve (Element query) throws ConversationException;	
	
	
	/**
	 * Retrieve Policies from the Policy Repository
	 * @param target
	 * @return
	 * @throws ConversationException
	 */
	public abstract Element[]  retrieve (Target target) throws ConversationException;	

	
	/**
	 * Update a Policy or a PolicySet by Substitution
	 * @param policiesOrPolicySets
	 * @throws ConversationException
	 */
	public abstract void update (UpdatablePolicies policiesOrPolicySets) throws ConversationException;		
	
	
	/**
	 * Discard (i.e., Delete) a policy
	 * @param policy
	 * @param operator
	 * @throws ConversationException
	 */
	public abstract void discardPolicy (Element [] policy, Object [] operator) throws ConversationException;
}
