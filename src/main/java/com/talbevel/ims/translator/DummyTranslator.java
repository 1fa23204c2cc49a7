/*
 * Accepts change actions and produces nothing: both translator methods have empty bodies, so no
 * event is created, queued or audited for the user.
 */
package com.talbevel.ims.translator;

import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.collections.ChangeActionCollection;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.policy.changeaction.ChangeAction;
import com.talbevel.llsdk6.imsapi.type.ChangeActionSource;

/**
 * Translator that eats the change action and does nothing.
 */
public class DummyTranslator implements ChangeActionTranslator {

	public DummyTranslator() {
	}

	/**
	 * None of the arguments are read, so even null values return without error.
	 */
	public void generateEvents(TaskSession ts, User target, ChangeAction action,
			ChangeActionSource src, String sourceID, String name, 
			String triggerEventID) throws Exception {
	}

	/**
	 * Every action in the collection is dropped along with it.
	 */
	public void generateEvents(TaskSession ts, User target,
			ChangeActionCollection actionsCollection, ChangeActionSource src,
			String sourceID, String name, String triggerEventID)
			throws Exception {
	}
}
