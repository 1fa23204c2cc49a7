package com.talbevel.ims.adapters;

import com.talbevel.imapi.BLTHAdapter;
import com.talbevel.imapi.BLTHContext;
import com.talbevel.ims.AttributeNames;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.provider.ManagedObjectProvider;
import com.talbevel.llsdk6.imsapi.type.ActionType;

/**
 * Generic duplicate check for any object type, keyed on the friendly name.
 */
public class BlthCheckForObjectDuplicates extends BLTHAdapter implements AttributeNames
{
  // runs only for tasks that create or modify an object
  public boolean shouldExecute(BLTHContext ctx) throws Exception
  {
    return ((ctx.isObjectBeingCreated()) || (ctx.getTSContext().getTask().getActionType() == ActionType.MODIFY));
  }

  public int handleTask(BLTHContext ctx) throws Exception
  {
	ManagedObject obj = ctx.getTSContext().getSubject();

	// Get the associated mop
	ManagedObjectProvider provider =
    				ctx.getManagedObjectProvider(obj.getObjectType());
    // If the task is a modify task, then check to see if the friendly name has been modified.  If it
    // hasn't been modified, then there is no reason to execute the check
    boolean executeThisCheck = true;
    if (ctx.getTSContext().getTask().getActionType() == ActionType.MODIFY)
    {
      // On modify, only an uncommitted change to the friendly name leads to a lookup.
      executeThisCheck = obj.isAttributeUncommitted("%FRIENDLY_NAME%");
    }

    if (executeThisCheck)
    {
		try
		{
			// Note that we are finding ANY object with the same friendly name, so we need to make sure
			// that the object that we find is the same as the one we are dealing with, otherwise we
			// have a duplicate
	      ManagedObject mo = provider.findManagedObject(obj.getFriendlyName(), null);

			if (mo != null)
	 		{
	   			// A match with the same unique name is this object keeping its own name, so it is
	   			// not a duplicate.
	   			if (!mo.getUniqueName().equals(obj.getUniqueName()))
	   			{
	    			// Found a duplicate, reject!
				IMSException imsx = new IMSException (
						"6008",
						new Object[]{ctx.getTSContext().getTask().getPrimaryObjectType().getDisplayName()});
				// "6008" carries the display name of the task's primary object type, not the
				// clashing name.
				throw imsx;
	   			}
			}
		}
		catch (NoSuchObjectException ex)
		{
	  		// Everything's OK
		}
    }
    return 0;
  }
}
