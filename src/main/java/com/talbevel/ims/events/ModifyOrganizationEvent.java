package com.talbevel.ims.events;

import com.talbevel.imapi.OrganizationEvent;
import com.talbevel.imapi.ParentOrganizationEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.sdk.apiutil.SmApiException;

/**
 * ModifyOrganizationEvent
 */
public class ModifyOrganizationEvent extends IMSEvent implements
    OrganizationEvent, ParentOrganizationEvent {
  //serialVersionUID for serialization
  static final long serialVersionUID = -4801135734458731485L;

  //initialize to null...set in constructor
  protected Organization _org = null;
  protected Organization _parentOrg = null;

  /**
   * Modify the organization o
   * @param _ts        The taskSession wrapper for this event
   * @param _o               The organization being modified */
  public ModifyOrganizationEvent(TaskSession _ts, Organization _o ) throws Exception 
  {
      // Passing null makes the main constructor look the parent up from the organization itself.
      this(_ts, _o, null);
  }

    /**
     * Creates a new event with the given info
     *
     * @param _ts The taskSession wrapper for this event
     * @param _o The organization being modified
     * @param _oparent The parent of the organization being modified
     *
     */
    public ModifyOrganizationEvent(TaskSession _ts, Organization _o, Organization _oparent) throws Exception {
        // remember to call base class first
        super(_ts, "ModifyOrganizationEvent");
        _org = _o;
        _parentOrg = _oparent;
        // With no parent given, it is looked up from _o when there is one. A lookup failure
        // (SmApiException) is swallowed, leaving _parentOrg null.
        if (_parentOrg == null && _org != null) {
        	try {
				_parentOrg = _org.getOrg(null);
			} 
        	catch (SmApiException e) {} // failure to look up the parent is ignored
        }

        // The description is set only when an organization is given.
        if (this._org != null) {
            super.setLocalizedDescription(_name, new Object[] {this._org.getFriendlyName()});
        }
    }
    
    public ModifyOrganizationEvent(TaskSession ts, Object org, Object parentOrg) throws Exception
    {
    	this(ts, (Organization)org, (Organization)parentOrg);
    }


    /**
     * get the organization that we are dealing with
     *
     * @return organization associated with this event
     */
    public Organization getOrganization() throws Exception {
        return _org;
    }

    /**
     * get the parent organization that we are dealing with
     *
     * @return parent organization associated with this event
     */
    public Organization getParentOrg() throws Exception 
    {
        return _parentOrg;
    }

    public int execute() throws com.talbevel.ims.exception.EventExecuteStateException 
    {
        int retVal = 1;
        try 
        {
            TheContainer.logInfoMessage("Executing event: " + this.getEventName());
            Organization org = getOrganization();

            // Only the organization is written; the parent organization is held for listeners and
            // is not modified.
            org.modifyObject();
            return retVal;
        } 
        catch (Exception e) {
            throw new EventExecuteStateException(this, e);
        }
    }
}
