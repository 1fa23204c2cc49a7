package com.talbevel.ims.events;

import com.talbevel.imapi.IMEventName;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.metadata.AttributeRight;
import com.talbevel.llsdk6.imsapi.type.PermissionType;

import org.apache.log4j.Logger;

/**
 * User Manager specific event<br>
 * This event enables a given user and records the activation date
 */
public class ActivateUserEvent extends EnableUserEvent {
    
    public static final String ACTIVATION_DATE = "%ACTIVATION_DATE%";

    /**
     * Constructor
     * @param ts the task session this is process with.
     * @param user the user to activate.
     * @param org the organization of the user.
     * @exception Exception on some bad structure violation.
     */
    public ActivateUserEvent(TaskSession ts, User user, Organization org)
            throws Exception {
        super(ts, user, org);
        // This replaces the name set by the EnableUserEvent constructor, so the event is reported
        // as ActivateUserEvent.
        _name = IMEventName.getName(ActivateUserEvent.class);
    }

    /**
     * Constructor
     * @param ts the task session this is process with.
     * @param user the user to activate.
     * @param org the organization of the user.
     * @exception Exception on some bad structure violation.
     */
    public ActivateUserEvent(TaskSession ts, Object user, Object org)
            throws Exception {
        this(ts, (User)user, (Organization)org);
    }

    /**
     * This will execute the enableUser method and will set the activation date on the user
     * @throws EventExecuteStateException Exception on problem.
     */
      public int execute() throws EventExecuteStateException {
        int retVal = 1;
        // call the EnableUserEvent's execute method that enables the User
        super.execute();
        // super.execute runs outside this try. If enabling fails, its exception propagates and no
        // activation date is written.
        try{
        	// The attribute is registered as read-write only when the user lacks it, so that it
        	// can be set below.
        	if (!_user.containsAttribute(ACTIVATION_DATE))
            {
                AttributeRightsCollection arc = new AttributeRightsCollection();
                arc.addEntry(new AttributeRight(ACTIVATION_DATE, PermissionType.READWRITE));
                _user.addAttributes(arc);
            }
        	
        	// The date is stored as milliseconds since the epoch, taken when the event executes.
        	_user.setAttribute(ACTIVATION_DATE, System.currentTimeMillis());
            _user.modifyObject();
        }
        catch (Exception e)
        {
            Logger.getLogger("ims.events.ActivateUserEvent").error("ActivateUserEvent", e);
            throw new EventExecuteStateException(this, e);
        }
      // This is 1 on every path that returns; failures are thrown instead.
      return retVal;
   }
}
