package com.talbevel.ims.translator;

import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.collections.ChangeActionCollection;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.policy.changeaction.ChangeAction;
import com.talbevel.llsdk6.imsapi.type.ChangeActionSource;

/**
 * General interface used by the ChangeActionTranslator classes that 
 * convert change actions into events.
 */
public interface ChangeActionTranslator {

	/**
	 * The log category used when logging messages about the 
	 * change actions and translators.
	 */
	static final String LOG_CATEGORY = "SynchUser.ChangeActionTranslator";

	/**
	 * Generate the event(s) for the change action.
	 * 
	 * @param ts 								The task session
	 * @param target 						The user that is here change action
	 * @param action 						The change action
	 * @param src 							The source from which this action derived
	 * @param sourceID 					The unique id of the source
	 * @param name 							The name of the system that is here change action
	 * @param triggerEventID				The id of the triggerring event, in case the system does not have this id
	 * 
	 * @exception Exception an error occurs.
	 */
	public void generateEvents(TaskSession ts, User target, ChangeAction action,
			ChangeActionSource src, String sourceID, String name, String triggerEventID)
			throws Exception;
    
	/**
	 * Generate the event(s) for the change action collection.  
	 * See the docs for each class for how it behaves for a given collection.
	 * 
	 * @param ts 								The task session
	 * @param target 						The user that is here change action
	 * @param actionsCollection  The collection of change actions that derived
	 * @param src 							The source from which this action derived
	 * @param sourceID 					The unique id of the source
	 * @param name 							The name of the system that is here change action
	 * @param triggerEventID				The id of the triggerring event, in case the system does not have this id
	 * 
	 * @exception Exception an error occurs.
	 */
	public void generateEvents(TaskSession ts, User target,
			ChangeActionCollection actionsCollection, ChangeActionSource src,
			String sourceID, String name, String triggerEventID) throws Exception;
}
