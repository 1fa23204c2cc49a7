/*
 * Adds a role-ownership test to the delete handler base, for use by subclasses that delete roles.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.ims.TheContainer;
import com.talbevel.llsdk6.imsapi.managedobject.Role;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.type.ObjectType;

import java.util.Iterator;
import java.util.Vector;

public abstract class DeleteRoleTabHandlerBase extends DeleteTabHandlerBase
{
	private static final long serialVersionUID = 647466950249195143L;

	public DeleteRoleTabHandlerBase()
	{
		super();
	}
	
	/**
	 * Method to check the Role Ownership of the user holding the task.
	 */
	protected boolean isUserRoleOwner(Vector roles, ObjectType roleType)
	{
		// Returns true only if the task administrator owns every role in the vector. The first
		// role not owned returns false, and an empty vector yields true. Any exception, such as an
		// element failing the Role cast, is logged and yields false.
		boolean fResult = false;
		try
		{
			User taskAdmin = this._taskSession.getTSContext().getAdministrator();
			Iterator iterator = roles.iterator();
			Role currRole;
			while (iterator.hasNext())
			{
				currRole = (Role)iterator.next();
				if (!taskAdmin.isRoleOwner(currRole))
				{
					TheContainer.logDebugMessage("Admin is not an owner of role " + currRole.getFriendlyName());
					return false;
				}
			}
			fResult = true;
		}
		catch (Exception ex)
		{
			TheContainer.logDebugThrowable(ex);
		}
		return fResult;
	}
	

}	/* End of DeleteRoleTabHandlerBase */
