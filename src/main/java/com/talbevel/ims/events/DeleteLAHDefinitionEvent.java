/*
 * Deletes a logical attribute handler definition and then unregisters its handler from the logical
 * attribute service. The constructor stores the definition and describes the event by its friendly
 * name. Failures in either step are wrapped in an EventExecuteStateException.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.LogicalAttributeHandlerDefinitionEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.metadata.LogicalAttributeHandlerDefinition;

public class DeleteLAHDefinitionEvent extends IMSEvent implements LogicalAttributeHandlerDefinitionEvent {
	static final long serialVersionUID = -795788079713399771L;
	
	protected LogicalAttributeHandlerDefinition _lahdef = null;

	public DeleteLAHDefinitionEvent(TaskSession ts, LogicalAttributeHandlerDefinition lahdef) throws Exception 
	{
		super(ts, "DeleteLAHDefinitionEvent");

		_lahdef = lahdef;
		if (_lahdef != null)
			super.setLocalizedDescription(_name, new Object[]{_lahdef.getFriendlyName()});
	}

	public DeleteLAHDefinitionEvent(TaskSession ts, Object olahdef) throws Exception 
	{
		// The cast runs before delegation, so a wrong type throws ClassCastException and null
		// yields a definition-less event.
		this(ts, (LogicalAttributeHandlerDefinition) olahdef);
	}

	 public LogicalAttributeHandlerDefinition getLogicalAttributeHandlerDef() throws Exception 
	 {
		 return _lahdef;
	 }

	 public int execute() throws EventExecuteStateException 
	 {
		int retVal = 1;

		try 
		{			
			TheContainer.logInfoMessage("Executing event: " + getEventName());
			LogicalAttributeHandlerDefinition lahdef = getLogicalAttributeHandlerDef();
			// The stored definition is deleted first; if that throws, the service removal is
			// skipped.
			lahdef.delete();
			// The handler is removed under the inherited _environmentID, keyed by the class name
			// and friendly name read from the already-deleted object.
			InternalServiceAccessor.getLogicalAttributeService().removeLAHandler(_environmentID, lahdef.getClassname(), lahdef.getFriendlyName());
		} 
		catch (Exception e)
		{
			throw new EventExecuteStateException(this, e);
		}

		return retVal;
	 }
}
