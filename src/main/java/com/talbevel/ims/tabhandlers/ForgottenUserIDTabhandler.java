package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.TabHandlerContext;
import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.events.ForgottenUserIDEvent;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.metadata.AttributeRight;
import com.talbevel.llsdk6.imsapi.type.PermissionType;

import java.util.Vector;

/**
 * <p>Description: This is a class to generate a forgotten User Id event</p>
 */

public class ForgottenUserIDTabhandler extends TabHandlerBase{

    private static final long serialVersionUID = -2519329708688857427L;
    protected AttributeRightsCollection _attributeRightsCollection = new AttributeRightsCollection();

    /**
     * Constructor
     */
    public ForgottenUserIDTabhandler()
    {
    }

    /**
     * This is called when the tab is read in the data sources.
     * We need to add all the required attributes to the user
     * @param context
     * @throws Exception
     */
    @Override
    public void initialize(TabHandlerContext context) throws Exception
    {
        super.initialize(context);
        // The subject must already be a User here, or the cast throws.
        User user = (User) _taskSession.getSubject();
        AttributeRightsCollection arc = new AttributeRightsCollection();
        // The user ID and email are added read-only on every initialization, without first
        // checking whether the subject already has them. The forgotten password tab does check for
        // its attribute.
        arc.addEntry(new AttributeRight("%USER_ID%", PermissionType.READONLY));
        arc.addEntry(new AttributeRight("%EMAIL%", PermissionType.READONLY));

        user.addAttributes(arc);
    }

    /**
     * No input on this tab, so there is nothing to validate.
     */
    @Override
    public void dataValidate() throws Exception
    {
    }

    /**
     * Hidden tab. It exists only to raise the event.
     */
    public boolean isVisible()
    {
        return false;
    }

    /**
     * generate a forgotten User Id
     */
    @Override
    public void generateEvents() throws Exception
    {
        TheContainer.logDebugMessage("Generating a forgotten user id event");
        // Uses the same subject as the user and as the source of the organization, through
        // getOrg(null).
        ForgottenUserIDEvent forgottenUserIDEvent = new ForgottenUserIDEvent(_taskSession, (User) _taskSession.getSubject(), _taskSession.getSubject().getOrg(null));
        // Queued as the primary event. The forgotten password tab uses a secondary event instead.
        _taskSession.enqueuePrimaryEvent(forgottenUserIDEvent);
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
        // Must name the event type queued in generateEvents.
        results.add("ForgottenUserIDEvent");

        return results;
    }
}
