package com.talbevel.imapi;

import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsimpl.connectionmgr.ConnectionManagedObject;

/**
 * Only the connection and the acting admin are passed. Listeners must read the changed properties
 * from the connection themselves.
 */
public interface ConnectionListener 
{
    
   /**
    * This method indicates that one or more properties for the connection
	  * has changed.  It is up to the listener to call getPropertyDict() if
	  * necessary to obtain the set of changed properties.
	  * @param name The name of the event
	  * @param connection the connection object where changed properties reside
	  * @param user the admin that performed the action that caused this event
	  */
	public void connectionChanged( String name,ConnectionManagedObject connection,User user );
    
    
}
