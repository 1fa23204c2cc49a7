package com.talbevel.ims.bootstrap;

import java.util.Hashtable;

/**
 * Base class for the service that builds workflow participant resolvers for each environment.
 * Subclasses load them and expose a table keyed by environment.
 */
public abstract class ParticipantResolverConfigService extends Service {
	
	public ParticipantResolverConfigService() throws Exception {
		super("ParticipantResolverConfigService");
	}

	/**
	 * Loads the ParticipantResolverAdpater or Workflow Participant resolvers for 
	 * all the environments.
	 * @param imsEnvironments
	 * @throws Exception
	 */
	public abstract void loadParticipantResolvers(Hashtable imsEnvironments) throws Exception;

	/**
	 * returns a Hashtable which has a participant resolver for every
	 * participant resolver configuration key  which has the value 
	 * as a class which just extends the ParticipantResolverAdapter abstract class.
	 * a Hashtable for number of Env, 
	 *           the value for each env is a Hashtable for total Number of ParticipantResolvers
	 */

	public abstract Hashtable getParticipantResolvers();

}
