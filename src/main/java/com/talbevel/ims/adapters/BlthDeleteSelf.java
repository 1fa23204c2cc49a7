/*
 * Rejects a task in which the acting administrator is among the users being deleted or disabled.
 * shouldExecute decides when the check applies. handleTask throws IMSException 3051 on the first
 * match.
 */
package com.talbevel.ims.adapters;

import com.talbevel.imapi.BLTHAdapter;
import com.talbevel.imapi.BLTHContext;
import com.talbevel.ims.AttributeNames;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;

import java.util.Vector;

public class BlthDeleteSelf extends BLTHAdapter implements AttributeNames
  {
    // runs when users are being deleted, or disabled by a user delete task
	
    public boolean shouldExecute(BLTHContext ctx) throws Exception
    {
    	TheContainer.logDebugMessage("In BLTHDELETESELF");
    	// Returns false only when there is no deleted-users list and either there is no
    	// disabled-users list or the task is not a DELETE on USER. For example, no deleted list
    	// plus a disabled list on a USER DELETE task returns true.
    	if ((ctx.getDeletedUsers() == null) && 
    			((ctx.getDisabledUsers() == null) || 
    			(!(ctx.getTSContext().getTask().getActionType() == ActionType.DELETE) || 
    			(!(ctx.getTSContext().getTask().getPrimaryObjectType() == ObjectType.USER)) )))
    		return false;
    	else
    		return true;
    }

    public int handleTask(BLTHContext ctx) throws Exception
    {
		Vector results = ctx.getDeletedUsers();

		// A deleted list takes precedence over a disabled one.
		if (results == null) { //if not deleted then disabled	
			results = ctx.getDisabledUsers();
		}
		TheContainer.logDebugMessage("Size of vector " + results.size());	
		for (int ii =0; ii < results.size(); ii++)
		{	
			User user = (User) results.elementAt(ii);

			// The match ignores case.
			if (user.getUniqueName().equalsIgnoreCase(ctx.getAdminUniqueName()))
			{
				TheContainer.logErrorMessage("Admin is deleting self");
				Object[] params = {  };
                IMSException imsx = new IMSException ("3051", params);
                throw imsx;
			}
		}
    	return 0;
    }
}
