package com.talbevel.ims.translator;

import com.talbevel.ims.TheContainer;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.collections.ChangeActionCollection;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.policy.changeaction.ChangeAction;
import com.talbevel.llsdk6.imsapi.type.ChangeActionSource;

/**
 * Base for change actions that only carry a message for the administrator (such as a
 * compliance violation): they change nothing on the user, so no event is generated; the
 * action is logged under the translator log category.
 */
public abstract class MessageActionTranslatorBase implements ChangeActionTranslator
{
    protected MessageActionTranslatorBase()
    {
    }

    public void generateEvents(TaskSession ts, User target, ChangeAction action,
            ChangeActionSource src, String sourceID, String name, String triggerEventID)
            throws Exception
    {
        TheContainer.logDebugMessage(getClass().getName() + ": no event for message action of "
                + name + " on user " + target.getFriendlyName(), LOG_CATEGORY);
    }

    public void generateEvents(TaskSession ts, User target,
            ChangeActionCollection actionsCollection, ChangeActionSource src,
            String sourceID, String name, String triggerEventID) throws Exception
    {
    }
}
