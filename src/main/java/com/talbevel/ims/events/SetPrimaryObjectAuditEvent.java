package com.talbevel.ims.events;

import com.talbevel.imapi.AuditEvent;
import com.talbevel.imapi.EnhancedAuditData;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;

/**
 * This event is used to set the Primary Object for an audit event.
 */
public class SetPrimaryObjectAuditEvent 
    extends IMSEvent
    implements AuditEvent
{

	static final long serialVersionUID = 8617929557784631078L;
	protected ManagedObject _mo = null;
            
   /**
    * Constructor
    * 
    * @param   ts          the TaskSession
    * @param   mo          the ManagedObject which will be the primary object for
    *                      the audit event.
    * 
    * @throws Exception 
    */
   public SetPrimaryObjectAuditEvent (TaskSession ts, ManagedObject mo) throws Exception    
   {
   	super(ts, "SetPrimaryObjectAuditEvent");
   	_mo = mo;
   	// A null object gets no localized description.
   	if (_mo != null)
      {
      	super.setLocalizedDescription(_name, new Object[] {
           _mo.getFriendlyName()});
      }
   }

   /**
    * Constructor taking an untyped managed object.
    */ 
    public SetPrimaryObjectAuditEvent (TaskSession ts, Object mo) throws Exception
    {
    	// The argument must be a ManagedObject or null, or the cast fails.
    	this(ts, (ManagedObject)mo);
    }

    /**
    * This method is called to extract audit data for the event.  
    * 
    * @param   data    the data to add audit information .
    * 
    * @throws  Exception
    */
    @Override
    public void extractAuditData (EnhancedAuditData data) throws Exception
    {
      // With no object, no primary object is added to the audit data.
      if (_mo != null)
      	data.addManagedObject(_mo);
        
    }

}
