/*
 * Modifies a delegation between two users. execute refuses a delegation from a user to that same
 * user, cleans up delegations, then writes the start and end dates for the delegator onto the
 * current delegate-to user and saves that user. setIsAddDelegation chooses the description key:
 * the event name with Add appended for an addition, otherwise the plain name.
 */
package com.talbevel.ims.events;

import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.tabhandlers.DelegationDateUtils;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Date;

public class ModifyDelegationEvent extends BaseDelegationEvent {

	static final long serialVersionUID = -7687452723165522094L;
    
    private Date startDate;
    
    private Date endDate;
    
    
    public ModifyDelegationEvent(TaskSession taskSession, User delegateFrom, User delegateTo, Date startDate, Date endDate) {
        super(taskSession, "ModifyDelegationEvent", delegateFrom, delegateTo);
        
        this.startDate = startDate;
        this.endDate = endDate;
    }

    @Override
	public int execute() throws EventExecuteStateException {
    	// Unique names are compared ignoring case, so USER1 and user1 count as the same user. This
    	// check sits outside the try block, so it throws directly.
    	if (getDelegateFromUser().getUniqueName().equalsIgnoreCase(getDelegateToUser().getUniqueName())) {
    		throw new EventExecuteStateException(this, "Cannot delegate from a user to them self");
    	}
    	

        try {
            TheContainer.logInfoMessage("Executing event: " + getEventName());

            cleanUpDelegations();
            
            // The dates are written on the user returned by getCurrentUser, not on the one passed
            // at construction, and that returned user is the one saved.
            User currentDelegateTo = getCurrentUser(getDelegateToUser());
            
            DelegationDateUtils.setDelegationDates(currentDelegateTo, getDelegateFromUser().getUniqueName(), this.startDate, this.endDate);
            
            currentDelegateTo.modifyObject();

        } catch (SmApiException e) {
            throw new EventExecuteStateException(this, e);
        }
        
        return 1;
    }

    public void setIsAddDelegation(boolean isAddDelegation) {
        Object[] params = null;
        String key = null;
        if (isAddDelegation) {
            // For example, if _name is ModifyDelegationEvent, an addition uses the key
            // ModifyDelegationEventAdd.
            key = _name + "Add";
        }
        else {
            key = _name;
        }
        // Both friendly names fill the description in from, to order, whichever key is chosen.
        params = new Object[] { getDelegateFromUser().getFriendlyName(), getDelegateToUser().getFriendlyName() };
        super.setLocalizedDescription(key, params);
    }
}
