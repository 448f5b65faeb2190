package com.lanbelor.pr;

import com.lanbelor.xua.configuration.client.PolicyRepositoryConfigurationContainer;
import com.tmed.archive.log.ArchiveLogMessage;

import org.w3c.dom.Element;

/**
 * Operations a client offers against a policy repository: submitting, retrieving by policy id,
 * policy set id, query element or target, replacing by substitution, and discarding policies.
 * Every operation reports failure through the checked ConversationException. retrievePolicySets
 * may additionally throw UnableToRetrievePolicyException. A logger and a container are supplied
 * through setters rather than constructor arguments.
 */
public interface PolicyRepositoryInterface {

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
	 * @param parameters
	 * @throws ConversationException
	 */
	public abstract void submit (Element[] policy, Object[] parameters) throws ConversationException;
	
	
	/**
	 * Retrieve Policies from the Policy Repository
	 * @param id
	 * @return
	 * @throws ConversationException
	 */
	public abstract Element[] retrievePolicies (String[] id) throws ConversationException;
	
	/**
	 * Retrieve Policy Sets from the Policy Repository
	 * @param id
	 * @return
	 * @throws ConversationException
	 */
	public abstract Element[] retrievePolicySets (String[] id) throws ConversationException, UnableToRetrievePolicyException;

	
	/**
	 * Retrieve Policies from the Policy Repository
	 * @param query
	 * @return
	 * @throws ConversationException
	 */
	public abstract  Element[] retrieve (Element query) throws ConversationException;
	
	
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
	 * Discard (i.e., Delete) a list of policies
	 * @param policy
	 * @param parameters
	 * @throws ConversationException
	 */
	public abstract void discardPolicy (Element[] policy, Object[] parameters) throws ConversationException;
}
