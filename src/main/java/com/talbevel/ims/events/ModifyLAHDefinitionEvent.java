package com.talbevel.ims.events;

import com.talbevel.imapi.LogicalAttributeHandlerDefinitionEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.metadata.LogicalAttributeHandlerDefinition;

/**
 * ModifyLAHDefinitionEvent
 */
public class ModifyLAHDefinitionEvent extends IMSEvent implements
    LogicalAttributeHandlerDefinitionEvent {
  //serialVersionUID for serialization
  static final long serialVersionUID = 2786123965229749144L;

  //initialize to null...set in constructor
  protected LogicalAttributeHandlerDefinition _lahdef = null;
  /**
   * Class name the handler had before this change; it is passed to reinitLAHandler together with
   * the modified definition.
   */
  protected String _oldClassName = null;

  /**
   * Creates a new event with the given info
   *
   * @param _ts The taskSession wrapper for this event
   * @param oldClassName
   * @param _lahdef The definition being modified
   */
  public ModifyLAHDefinitionEvent(TaskSession _ts, String oldClassName, LogicalAttributeHandlerDefinition _lahdef ) throws
      Exception {
    // remember to call base class first
    super(_ts, "ModifyLAHDefinitionEvent");
    this._lahdef = _lahdef;
    this._oldClassName = oldClassName;
    if (this._lahdef != null) {
      super.setLocalizedDescription(_name, new Object[] {this._lahdef.getFriendlyName()});
    }
  }

  /**
   * Creates a new ModifyLAHDefinitionEvent with the given info
   *
   * @param ts The taskSession wrapper for this event
   * @param oldClassName
   * @param lahdef The managed object for which we are creating this event
   *
   */
  public ModifyLAHDefinitionEvent(TaskSession ts, Object oldClassName, Object lahdef) throws Exception
  {
      // Untyped overload; both arguments are cast, so wrong types fail with ClassCastException,
      // while nulls pass through.
      this(ts, (String)oldClassName, (LogicalAttributeHandlerDefinition)lahdef); 
  }


    /**
     * get the logical attribute handler definition that we are dealing with
     *
     * @return logical attribute handler definition being modified
     */
    public LogicalAttributeHandlerDefinition getLogicalAttributeHandlerDef() throws Exception {
        return _lahdef;
    }

    /**
     * Run this event
     *
     * @return status of the event that was just run
     */
    public int execute() throws com.talbevel.ims.exception.EventExecuteStateException
    {
        int retVal = 1;
        try
        {
            // The definition is stored before the handler is reinitialized; if modifyObject
            // throws, reinitLAHandler is never called.
            TheContainer.logInfoMessage("Executing event: " + this.getEventName());

            // get the lah definition
            LogicalAttributeHandlerDefinition lahdef = getLogicalAttributeHandlerDef();

            // Do the actual modification
            lahdef.modifyObject();

            // reinitialize the handler with the modified definition
            InternalServiceAccessor.getLogicalAttributeService().reinitLAHandler(_environmentID, _oldClassName, lahdef);

            // return
            return retVal;
        }
        catch (Exception e) {
            // A reinit failure after a successful modifyObject is also wrapped here; the stored
            // change is not undone.
            throw new EventExecuteStateException(this, e);
        }
    }
}
