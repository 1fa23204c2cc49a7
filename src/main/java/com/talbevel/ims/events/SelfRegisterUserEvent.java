/*
 * Event for a self-registered user. It saves the user, describes the user for audit, and supplies
 * an analytics change set for the creation. The constructor stores the user and the parent
 * organization, and builds the description from the user's full name, title or organization name.
 * `execute` calls `modifyObject` on the user, and `getNotificationChangeSet` builds a create
 * change set for that user. The set is keyed by environment, event name and event id.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.AnalyticsEvent;
import com.talbevel.imapi.GeneratesFlushUser;
import com.talbevel.imapi.ParentOrganizationEvent;
import com.talbevel.imapi.UserEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.analytics.AnalyticsEngineProviderFactory;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.analytics.ChangeSet;
import com.talbevel.llsdk6.imsapi.analytics.provider.ChangeSetHelper;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.llsdk6.imsapi.managedobject.User;

public class SelfRegisterUserEvent 
    extends IMSEvent
    implements UserEvent, ParentOrganizationEvent, GeneratesFlushUser, AnalyticsEvent
{

    /**
	 * for serialization
	 */
	static final long serialVersionUID = 4286765233612148886L;
	
	protected User _user = null;
    protected Organization _parentOrg = null;
      
    /*
     * Constructor  
     * 
     * @param   ts  the currently running tasksession.
     * 
     * @throws  Exception
     */
    public SelfRegisterUserEvent(
        TaskSession ts, 
        User user,
        Organization org) 
        throws Exception
    {
        super(ts,"SelfRegisterUserEvent");
        _user = user;
        _parentOrg = org;        
        if ((_user != null) && (_parentOrg != null)) 
        {
            // With a `%FULL_NAME%` attribute F and friendly name f, the display name is "F (f)";
            // without that attribute it is just f.
            String userName = _user.containsAttribute("%FULL_NAME%") ?
                _user.getAttribute("%FULL_NAME%") + " (" + 
                _user.getFriendlyName() + ")" : _user.getFriendlyName();
            // A title takes precedence and uses key suffix ETTitle. Otherwise a non-empty
            // organization name selects suffix InOrg, and failing that the plain event name key is
            // used. The whole block is skipped when the user or the organization is null, which
            // leaves no description.
            if (_user.containsAttribute("eTTitle"))
            {
                super.setLocalizedDescription(_name + "ETTitle", new Object[] {
                    userName, 
                    _user.getAttribute("eTTitle")});
            }
            else
            {
                if ((_parentOrg != null) && (_parentOrg.getFriendlyName().length() > 0))
                {
                    super.setLocalizedDescription(_name + "InOrg", new Object[] {
                        userName, 
                        _parentOrg.getFriendlyName()});
                }
                else
                {
                    super.setLocalizedDescription(_name, new Object[] {
                        userName});
                }
            }
        }
        
    }
    
    /**
     * Constructor  
     * 
     * @param   ts  the currently running tasksession.
     * 
     * @throws  Exception
     */
    public SelfRegisterUserEvent(TaskSession ts, Object user, Object org) throws Exception
    {
        // The untyped overload casts its arguments: an argument of the wrong type throws
        // ClassCastException, while null passes through to the typed constructor.
        this(ts, (User)user, (Organization)org);
    }
    
    @Override
    public User getUser() 
        throws Exception
    {
        return _user;
    }
    
    @Override
    public Organization getParentOrg()
        throws Exception
    {
        return _parentOrg;
    }
    
    @Override
    public int execute() throws EventExecuteStateException 
    {
        int retVal = 1;
        try
        {
        	TheContainer.logInfoMessage("Executing event: " + getEventName() + " " + this.getDescription());
            User user = getUser();
            // Saving the user through `modifyObject` is the event's only action. Any exception,
            // including one from a null user, is wrapped in EventExecuteStateException.
            user.modifyObject();
        }
        catch(Exception e)
        {
            throw new EventExecuteStateException (this, e);
        }
        return retVal;
    }

    @Override
    public ChangeSet getNotificationChangeSet()
        throws Exception
    {
        // The analytics provider is chosen by the primary managed object's environment. The
        // identifier is built from environment, event name and event id, which ties the change set
        // to this event occurrence.
        ChangeSetHelper changeSetHelper = 
            AnalyticsEngineProviderFactory.getProvider(
                getPrimaryManagedObject().getImsEnvironment()).getChangeSetHelper();
        User user = getUser();
        return changeSetHelper.buildChangeSetForCreate(
                        user,
                        changeSetHelper.constructIdentifier(
                            getPrimaryManagedObject().getImsEnvironment(), 
                            getEventName(),
                            getEventId()));
    }
}
