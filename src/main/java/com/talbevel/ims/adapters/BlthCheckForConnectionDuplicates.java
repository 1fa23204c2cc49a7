package com.talbevel.ims.adapters;

import com.talbevel.imapi.BLTHAdapter;
import com.talbevel.imapi.BLTHContext;
import com.talbevel.ims.AttributeNames;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsimpl.connectionmgr.ConnectionManagedObject;
import com.talbevel.llsdk6.imsimpl.connectionmgr.ConnectionManagedObjectProvider;

public class BlthCheckForConnectionDuplicates extends BLTHAdapter implements AttributeNames
{
  // runs only for create or modify tasks on CONNECTION objects
  public boolean shouldExecute(BLTHContext ctx) throws Exception
  {
		// The primary object type is matched by friendly name, not by reference to the CONNECTION
		// type.
		return (ctx.isObjectBeingCreated() || ctx.getTSContext().getTask().getActionType() == ActionType.MODIFY) &&
		 ctx.getTSContext().getTask().getPrimaryObjectType().getFriendlyName().equals(
		  ObjectType.fromString("CONNECTION").getFriendlyName());
      
  }

  public int handleTask(BLTHContext ctx) throws Exception
  {
  	ConnectionManagedObject obj = (ConnectionManagedObject) ctx.getTSContext().getSubject();

	// Get the associated mop
	ConnectionManagedObjectProvider provider = 
    				(ConnectionManagedObjectProvider) ctx.getManagedObjectProvider(obj.getObjectType());
    // If the task is a modify task, then check to see if the connection name has been modified.  If it
    // hasn't been modified, then there is no reason to execute the check
    boolean executeThisCheck = true;
    if (ctx.getTSContext().getTask().getActionType() == ActionType.MODIFY)
    {
      // On modify, only a changed connection name leads to a lookup. Other edits skip it.
      executeThisCheck = obj.isAttributeDirty("CONNECTION_NAME");
    }

    if (executeThisCheck)
    {
		try
		{
			// Note that we are finding ANY connection with the same name, so we need to make sure
			// that the connection that we find is the same as the one we are dealing with, otherwise we
			// have a duplicate
			ConnectionManagedObject mo = provider.findConnectionManagedObject(obj.getConnectionName());
			if (mo != null)
	 		{
	   			// A match with the same unique name is this connection keeping its own name. Only
	   			// a different unique name counts as a duplicate.
	   			if (!mo.getUniqueName().equals(obj.getUniqueName()))
	   			{
	    			// Found a duplicate, reject!
					IMSException imsx = new IMSException ("5020", null);
					// Throwing "5020" rejects the task. NoSuchObjectException below means no
					// connection has the name.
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
