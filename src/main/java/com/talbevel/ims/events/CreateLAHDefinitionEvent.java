package com.talbevel.ims.events;

import com.talbevel.imapi.LogicalAttributeHandlerDefinitionEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.metadata.LogicalAttributeHandlerDefinition;

/**
 * This event class represents the creation or modification of a
 * LogicalAttributeHandler Definition.
 ***************************************************************************** */
public class CreateLAHDefinitionEvent
extends IMSEvent
implements LogicalAttributeHandlerDefinitionEvent
{
    static final long serialVersionUID = -5442080207766900984L;

    protected LogicalAttributeHandlerDefinition _lahdef = null;

    /**
     * Create a CreateLAHDefinitionEvent for the logical attribute handler
     * definition
     *
     * @param ts
     *            The task session which created the event
     * @param lahdef
     *            The logical attribute handler definition to be created
     */
    public CreateLAHDefinitionEvent(TaskSession ts, LogicalAttributeHandlerDefinition lahdef) throws Exception
    {
        super(ts, "CreateLAHDefinitionEvent");

        _lahdef = lahdef;

        // Create the name for the event from the definition's friendly name
        if (_lahdef != null)
            super.setLocalizedDescription(_name, new Object[] { _lahdef.getFriendlyName() });
    }

    /**
     * Untyped overload; the argument must be a LogicalAttributeHandlerDefinition or null, or the
     * cast fails.
     */
    public CreateLAHDefinitionEvent(TaskSession ts, Object lahdef) throws Exception
    {
        this(ts, (LogicalAttributeHandlerDefinition) lahdef);
    }

    /**
     * Returns the logical attr handler def to be modified or created
     *
     * @return <i>LogicalAttributeHandlerDefinition</i>, <i>null</i> if the
     *         definition is not valid
     ************************************************************/
    public LogicalAttributeHandlerDefinition getLogicalAttributeHandlerDef()
            throws Exception {
        return _lahdef;
    }

    /**
     * Executes the event.
     *************************************************************/
    public int execute() throws EventExecuteStateException {
        int retVal = 1;
        try {
            TheContainer.logInfoMessage("Executing event: " + getEventName());
            LogicalAttributeHandlerDefinition lahdef = getLogicalAttributeHandlerDef();
            // Saved before the handler is reinitialized, so a failed save skips the reinit; a
            // failed reinit still leaves the definition saved.
            lahdef.modifyObject();
            //
            // Re-init the logical attribute handler with the saved definition
            //
            InternalServiceAccessor.getLogicalAttributeService().reinitLAHandler(_environmentID, "", lahdef);                    
        } catch (Exception e) {
            // Failures from either the save or the reinit are wrapped in the same exception.
            throw new EventExecuteStateException(this, e);
        }
        return retVal;
    }

}
