package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.TabHandlerContext;
import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.events.DisableUserEvent;
import com.talbevel.ims.events.EnableUserEvent;
import com.talbevel.ims.exception.DataNotFoundException;
import com.talbevel.ims.exception.NotAuthorizedException;
import com.talbevel.ims.exception.TabDataNotFoundException;
import com.talbevel.ims.exception.TabNotFoundException;
import com.talbevel.ims.exception.WrongSubjectException;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.provider.SecurityProvider;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

/**
 * Toggles users' enabled state. Enabled subjects are queued as deletions, meaning users to
 * disable. Disabled subjects are queued as additions, meaning users to enable. One event per
 * queued user is generated on submit.
 */
public class EnableDisableUserTabHandler extends DeleteTabHandlerBase
{
    
    private static final long serialVersionUID = 3236086248433067209L;
    
    /**
    * Initialize method for Java TabHandlers
    * <p>
    * Checks that the administrator may execute the task on all subjects and that every subject
    * has the task's primary object type, then queues enabled users to be disabled and disabled
    * users to be enabled.
    * <p>
    * @param context TabHandlerContext, The TabHandlerContext object
    * @throws Exception
    */
    public void initialize(TabHandlerContext context) throws Exception
    {
    	super.initialize(context, false);
        // first grab the list of subjects for this task
        Vector subjects = context.getSubjects();
        
        SecurityProvider sp = InternalServiceAccessor.getSecurityProvider(_taskSession.getIMSEnvironment());
        
    	// 1. check if admin has execute task rights on all objects.
        if(!sp.canAdminExecuteTaskOnObjects(_taskSession.getTSContext(), subjects))
            throw new NotAuthorizedException(_taskSession.getTSContext().getTask(), _taskSession.getTSContext().getAdministrator());
        
        // Every subject must have the task's primary object type, compared with ==. One mismatch
        // aborts initialization before any user is queued.
        for (int i=0; i < subjects.size(); i++)
        {
            ManagedObject obj = (ManagedObject) subjects.elementAt(i);
            if (obj.getObjectType() != _taskSession.getTSContext().getTask().getPrimaryObjectType())
            {
            	throw new WrongSubjectException(_taskSession.getTSContext().getTask(), obj);
            }
        }
        
        // The cast to User depends on the type check above. Each user is queued opposite to its
        // current state.
        for (int i = 0; i < subjects.size(); i++)
        {
            User user = (User) subjects.elementAt(i);
            if (user.isEnabled())
            {
                deleteResource(user);
            }
            else
            {
                addResource(user);
            }
        }
    }
    
    /**
     * Additions in the delete container hold users that are to be enabled.
     */
    private void addResource(User user) throws Exception
    {
        _deleteContainer.addAddition(user);
        TheContainer.logDebugMessage("Adding user to be enabled");
    }
    
	//Provide a method for other code to access the users that have been added to the current
    //set of resources being managed by this tab
    public Vector getAddedResources() throws Exception
    {
        return _deleteContainer.getAdditions();
    }
    
    /**
     * Method to generate the secondary events when this tab is submitted. A DisableUserEvent is
     * generated for every deleted resource and an EnableUserEvent for every added resource.
     *
     * @throws Exception
     */
    public void generateEvents() throws Exception
    {
        TheContainer.logDebugMessage("In tag " + this._tagName + " generate events");
        
        //Empty enumeration of attributes used when looking up each user's organization
        Vector attributes = new Vector();
        // A single empty enumeration serves every getOrg call, because it has no elements to use
        // up.
        Enumeration e = attributes.elements();
        
        /********************************************************************************************/
        /**   Users to be disabled                                                                 **/
        /********************************************************************************************/
        Vector deletedResources = this.getDeletedResources();

        // Deletions are users to disable. All disable events are enqueued before any enable event.
        for (int i = 0; i < deletedResources.size(); i++) 
        {
            User user = (User) deletedResources.elementAt(i);

            DisableUserEvent deletedUser = new DisableUserEvent(_taskSession, user, user.getOrg(e));

            TheContainer.logDebugMessage("Enqueing event " + deletedUser.getEventName() + " for object " + user.getUniqueName());
            
            //Pass the workflow task name to the event.
            TabHandlerHelper.setTaskWorkflow(deletedUser, _configProperties);
            _taskSession.enqueueSecondaryEvent(deletedUser);
        }

		/********************************************************************************************/
        /**   Users to be enabled                                                                  **/
        /********************************************************************************************/
        Vector addedResources = this.getAddedResources();

        for (int i = 0; i < addedResources.size(); i++) 
        {
            User user = (User) addedResources.elementAt(i);

            EnableUserEvent enableUser = new EnableUserEvent(_taskSession, user, user.getOrg(e));

            TheContainer.logDebugMessage("Enqueing event " + enableUser.getEventName() + " for object " + user.getUniqueName());
            
            //Pass the workflow task name to the event.
            TabHandlerHelper.setTaskWorkflow(enableUser, _configProperties);
            
            _taskSession.enqueueSecondaryEvent(enableUser);            
        }
    }
    
   
    /**
     * Returns the names of the events that this tab generates.
     *
     * @return Vector of event names
     * @throws Exception
     */
    public Vector getEventsGeneratedFromTab(TabHandlerMetaDataContext mdcontext) throws Exception
    {
        Vector results = new Vector();
        results.add("EnableUserEvent");
        results.add("DisableUserEvent");
        
        return results;
    }
    
    
    /**
     * Called to pass raw data arguments to the tab. If the "enable" key is present, all subjects
     * are queued to be enabled (value "true") or disabled (any other value), replacing the
     * previously queued changes.
     *
     * @param data Mapping of rawData name/value pairs
     * @throws TabNotFoundException
     * @throws TabDataNotFoundException
     * @throws DataNotFoundException
     * @throws Exception
     */
    
    public void updateRawData(HashMap data) throws TabNotFoundException, TabDataNotFoundException, DataNotFoundException, Exception  {
        // Does nothing unless the "enable" key is present. When it is, all subjects are queued the
        // same way whatever their current state. A value of "true" in any case enables them; any
        // other value disables them. A null value throws.
        Vector subjects = this._taskSession.getSubjects();
        //If the enable key is set, override the raw data tab
        if(data.containsKey("enable")) {

            //Reset the container for additions and deletions
            _deleteContainer.setAdditions(new Vector());
            // Both queues are cleared so choices made in initialize are not mixed with the
            // raw-data override.
            _deleteContainer.setDeletions(new Vector());
            
            boolean enable = ((String)data.get("enable")).equalsIgnoreCase("true");
            for (int i = 0; i < subjects.size(); i++)  {
                User user = (User) subjects.elementAt(i);
                if (enable) {
                    addResource(user);
                }
                else {
                    deleteResource(user);
               }

            }
        }
    }   
}
