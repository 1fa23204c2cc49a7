/*
 * Records that a LogicalAttributeHandlerDefinition was viewed. It keeps the definition for
 * LogicalAttributeHandlerDefinitionEvent consumers and, when the definition is present, sets the
 * localized description from its friendly name. execute does no work.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.AuditEvent;
import com.talbevel.imapi.LogicalAttributeHandlerDefinitionEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.metadata.LogicalAttributeHandlerDefinition;

public class ViewLAHDefinitionEvent
    extends IMSEvent
    implements LogicalAttributeHandlerDefinitionEvent, AuditEvent
{
    public ViewLAHDefinitionEvent(TaskSession ts, Object lahdef)
        throws Exception
    {
        // Casts and delegates; an argument that is not a LogicalAttributeHandlerDefinition throws
        // ClassCastException.
        this(ts, (LogicalAttributeHandlerDefinition)lahdef);
    }

    public ViewLAHDefinitionEvent(TaskSession ts, LogicalAttributeHandlerDefinition lahdef)
        throws Exception
    {
        super(ts, "ViewLAHDefinitionEvent");
        _lahdef = lahdef;
        // A null definition produces an event with no localized description; the getter then
        // returns null.
        if(_lahdef != null)
        {
            super.setLocalizedDescription(_name, new Object[] {_lahdef.getFriendlyName()});
        }
    }

    @Override
    public LogicalAttributeHandlerDefinition getLogicalAttributeHandlerDef()
        throws Exception
    {
        return _lahdef;
    }

    @Override
    public int execute()
        throws EventExecuteStateException
    {
        // Has no side effects and returns 1 in every case.
        return 1;
    }

    protected LogicalAttributeHandlerDefinition _lahdef = null;
    
    /**
	 * Serial version UID to support Java Serialization
	 */
	static final long serialVersionUID = -1464728566523910694L;
}
