package com.talbevel.ims.events;

import com.talbevel.imapi.IdentityPolicySetEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.BusinessPolicySet;
import com.talbevel.llsdk6.imsapi.policy.BusinessPolicy;
import com.talbevel.llsdk6.imsapi.policy.OwnerPolicy;
import com.talbevel.llsdk6.imsapi.policy.rule.MemberRule;

import java.util.Iterator;

/**
 *
 * ModifyIdentityPolicySetEvent
 */
public class ModifyIdentityPolicySetEvent extends IdentityPolicySetEventData implements IdentityPolicySetEvent {
    //serialVersionUID for serialization
    static final long serialVersionUID = 277744081022162943L;

    //initialize to null...set in constructor
    protected BusinessPolicySet _idPolicySet = null;

    /**
     * Creates a new event with the given info
     *
     * @param _ts The taskSession wrapper for this event
     * @param _idPolicySet The managed object for which we are creating this event
     */
    public ModifyIdentityPolicySetEvent(TaskSession _ts, BusinessPolicySet _idPolicySet ) throws Exception {
        // remember to call base class first
        super(_ts, "ModifyIdentityPolicySetEvent");

        // The friendly name goes into the localized description only when a policy set is given;
        // with null the base class keeps its own description.
        this._idPolicySet = _idPolicySet;
        if (this._idPolicySet != null) {
            super.setLocalizedDescription(_name, new Object[] {
                        this._idPolicySet.getFriendlyName()});
        }
    }
    /**
     * Untyped overload; an argument that is not a BusinessPolicySet fails with ClassCastException
     * here, before any field is set.
     */
    public ModifyIdentityPolicySetEvent(TaskSession ts, Object idPolicySet) throws Exception 
    {
    	this(ts, (BusinessPolicySet)idPolicySet);
    }
    
    /**
     * get the identity policy set that we are dealing with
     *
     * @return identity policy set associated with this admin event
     */
    public BusinessPolicySet getIdentityPolicySet() throws Exception {
        return _idPolicySet;
    }

    /**
     * Run this event
     *
     * @return status of the event that was just run
     */
    public int execute() throws com.talbevel.ims.exception.EventExecuteStateException {
        // 1 is the status returned when the whole modification succeeds.
        int retVal = 1;
        try {
            TheContainer.logInfoMessage("Executing event: " + this.
                                        getEventName());

            BusinessPolicySet aIdPolicySet = getIdentityPolicySet();
            if (aIdPolicySet == null) {
              TheContainer.logErrorMessage("Unable to create identity policy set - policy set is null");
            }
            else {
              TheContainer.logDebugMessage("In CreateIdentityPolicySetEvent - modifying policy set " + aIdPolicySet.getFriendlyName());
            }

            // Handle the owners
            if (_ownerPolicies!=null)
            {
               // Owners are replaced wholesale: cleared, then recreated from each policy's trigger
               // rule. A null list leaves existing owners alone, but an empty one removes them
               // all.
               aIdPolicySet.clearOwnerPolicies();
              for (int i=0; i<_ownerPolicies.size(); i++)
                {
                  OwnerPolicy policy = (OwnerPolicy) _ownerPolicies.elementAt(i);
                  aIdPolicySet.createOwnerPolicy((MemberRule)policy.getTriggerRule());
                }
            }

            // Handle deleting business policy removals
            BusinessPolicy policy;
            // Removals match by unique name, not by object identity, so every policy in the set
            // with that name is deleted. The set's policies are fetched again for each removed
            // entry.
            for (int i=0; i<_removedPolicies.size(); i++)
            {
              policy = (BusinessPolicy) _removedPolicies.elementAt(i);
              Iterator iter = aIdPolicySet.getBusinessPolicies().iterator();
              while (iter.hasNext())
              {
                BusinessPolicy checkPolicy = (BusinessPolicy) iter.next();
                if (policy.getUniqueName().equals(checkPolicy.getUniqueName()))
                  checkPolicy.delete();
              }
            }

            // Do the actual modification
            aIdPolicySet.modifyObject();
            TheContainer.logDebugMessage("policy set has been modified");

            // return
            return retVal;
        } catch (Exception e) {
          // Any failure, including from the calls above, is printed and then wrapped.
          e.printStackTrace();
          throw new EventExecuteStateException(this, e);
        }
    }
}
