/*
 * Hidden tab handler with no validation. When events are generated, it makes sure the subject user
 * has the %PASSWORD% attribute, then queues a ForgottenPasswordEvent as a secondary event on the
 * task session. getEventsGeneratedFromTab reports that one event name.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.events.ForgottenPasswordEvent;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.metadata.AttributeRight;
import com.talbevel.llsdk6.imsapi.type.PermissionType;

import java.util.Vector;

/**
 * <p>Description: This is a class to generate a forgotten Password event</p>
 */

public class ForgottenPasswordTabhandler extends TabHandlerBase {

    private static final long serialVersionUID = -1383442484503307413L;

    /**
     * Constructor
     */
    public ForgottenPasswordTabhandler()
    {
    }

    @Override
    public void dataValidate() throws Exception
    {
    }

    public boolean isVisible()
    {
        return false;
    }

    /**
     *  generate a forgotten password  event
     */
    @Override
    public void generateEvents() throws Exception
    {
        User user = (User) _taskSession.getSubject();

        // Read-write rights for %PASSWORD% are added only when the user lacks the attribute, so
        // the event always gets a user that has it.
        if(!user.containsAttribute("%PASSWORD%")){
			AttributeRightsCollection arc = new AttributeRightsCollection();
			arc.addEntry(new AttributeRight("%PASSWORD%", PermissionType.READWRITE));
			user.addAttributes(arc);
        }

        TheContainer.logDebugMessage("Generating a forgotten password  event");

        // The user and the subject are the same object; the organization comes from the subject
        // through getOrg(null).
        ForgottenPasswordEvent forgottenPasswordEvent = new ForgottenPasswordEvent(_taskSession, user, _taskSession.getSubject().getOrg(null));

        // Workflow settings from this tab's configuration are applied to the event before it is
        // queued.
        TabHandlerHelper.setTaskWorkflow(forgottenPasswordEvent, this._configProperties);
        _taskSession.enqueueSecondaryEvent(forgottenPasswordEvent);
    }

    /**
     * Return all events that will be generated from this tab
     * @return Vector events handled
     * @throws Exception
     */
    @Override
    public Vector getEventsGeneratedFromTab(TabHandlerMetaDataContext mdcontext) throws Exception
    {
        Vector results = new Vector();
        // Must match the event queued in generateEvents.
        results.add("ForgottenPasswordEvent");

        return results;
    }
}
