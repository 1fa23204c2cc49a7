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
* This event class represents the creation of an identity policy set.
***********************************************************************/
public class CreateIdentityPolicySetEvent extends IdentityPolicySetEventData implements IdentityPolicySetEvent
{
	//////////////////////////////////////////////////////////////////////

    static final long serialVersionUID = -5088213202149930999L;
     
    /**
     * The identity policy set to be created
     *******************************************************************/
    protected BusinessPolicySet _idPolicySet = null;
	
	//////////////////////////////////////////////////////////////////////
		
	/**
	* Create a CreateIdentityPolicySetEvent for the given identity policy set
    *
    * @param ts The task session which created the event
	* @param idPolicySet The identity policy set to be created
	*************************************************************/
	public CreateIdentityPolicySetEvent(TaskSession ts, BusinessPolicySet idPolicySet) throws Exception
	{
        super(ts, "CreateIdentityPolicySetEvent");
		_idPolicySet = idPolicySet;
		
		// Create the name for the event (Create PolicySet <PolicySetName>
		if (_idPolicySet != null)
			super.setLocalizedDescription(_name, new Object[]{ _idPolicySet.getFriendlyName() });
	}
	
	/**
	 * Untyped overload; the argument must be a BusinessPolicySet or null, or the cast fails.
	 */
	public CreateIdentityPolicySetEvent(TaskSession ts, Object idPolicySet)  throws Exception
	{
        this(ts, (BusinessPolicySet)idPolicySet);
    }
    
	//////////////////////////////////////////////////////////////////////
	
	/**
	* Returns the identity policy set to be created.
	*
	* @return <i>BusinessPolicySet</i>, <i>null</i> if the policy set is not valid
    *************************************************************/
	public BusinessPolicySet getIdentityPolicySet() throws Exception
	{
		return _idPolicySet;
    }
	
	//////////////////////////////////////////////////////////////////////
	
	/**
	* Executes the event.
	*************************************************************/
	public int execute() throws EventExecuteStateException
	{
		int retVal = 1;
		try
		{	
			TheContainer.logInfoMessage("Executing event: " + getEventName());
			OwnerPolicy oPolicy;
			BusinessPolicy idPolicy;
            
			BusinessPolicySet aIdPolicySet = getIdentityPolicySet();

			if (aIdPolicySet == null)
				TheContainer.logErrorMessage("Unable to create identity policy set - policy set is null");	
			else
				TheContainer.logDebugMessage("In CreateIdentityPolicySetEvent - " +
											 "creating policy set " + aIdPolicySet.getFriendlyName());
			
			
			// do owner policies

			if (null != _ownerPolicies)
			{
				// clear existing policies

				aIdPolicySet.clearOwnerPolicies();

				// create all the new policies

				for (int i=0; i < _ownerPolicies.size(); i++)
				{
					// Owner policies are recreated from their trigger rules alone, after the old
					// ones were cleared; a non-null empty list removes them all.
					oPolicy = (OwnerPolicy)_ownerPolicies.elementAt(i);

					aIdPolicySet.createOwnerPolicy((MemberRule)oPolicy.getTriggerRule());
				}
			}
            
			// Unlike the owner policy list, _removedPolicies is used without a null check, so it
			// must be non-null here.
			for (int i=0; i < _removedPolicies.size(); i++)
			{
                idPolicy = (BusinessPolicy)_removedPolicies.elementAt(i);
                // The set's policies are re-read for each removed policy, and every one with the
                // same unique name is deleted.
                Iterator iter = aIdPolicySet.getBusinessPolicies().iterator();
                while (iter.hasNext())
                {
                    BusinessPolicy checkPolicy = (BusinessPolicy)iter.next();
                    if (idPolicy.getUniqueName().equals(checkPolicy.getUniqueName()))
                       checkPolicy.delete(); 
                }
            }	
            
			// The set is saved after owner policies are rebuilt and matching business policies
			// deleted.
			aIdPolicySet.modifyObject();
			
			TheContainer.logDebugMessage("policy set has been created");
			
	
		}
		catch(Exception e)
		{
			// The stack trace goes to standard error as well as being wrapped in the thrown
			// exception.
			e.printStackTrace();
			throw new EventExecuteStateException(this, e);
		}
		return retVal;
	}
}
