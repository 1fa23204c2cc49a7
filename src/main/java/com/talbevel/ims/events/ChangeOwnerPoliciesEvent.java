/*
 * Defines the event that replaces all owner policies of an ownable object with a supplied
 * collection. The constructors store the object and the policies, and when both are non-null they
 * describe the event by the object's type display name and friendly name. execute clears the
 * existing owner policies and recreates each supplied one from its member rule alone. For an
 * already persisted object, it also links each new policy to the object's unique name and calls
 * modifyObject on it. A null object or collection makes execute a no-op that returns 1.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.IMEventName;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.abstractinterface.Ownable;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.policy.OwnerPolicy;
import com.talbevel.llsdk6.imsimpl.policy.OwnerPolicyImpl;

import java.util.Collection;

public class ChangeOwnerPoliciesEvent extends IMSEvent
{

    // ***********************************************************************
    //
    // Constants
    //
    // ***********************************************************************
    private static final long serialVersionUID = 3567863142211063438L;

    // ***********************************************************************
    //
    // Data members
    //
    // ***********************************************************************
    /** primary object. */
    private Ownable primaryObject;

    /** owner policies. */
    private Collection<OwnerPolicy> policies;

    // ***********************************************************************
    //
    // Constructors
    //
    // ***********************************************************************

    /**
     * Default constructor.
     * 
     * @param session
     * @param primaryObject
     * @param policies
     */
    public ChangeOwnerPoliciesEvent(TaskSession session, Ownable primaryObject, Collection<OwnerPolicy> policies)
    {
        // Takes the event name from IMEventName for this class, so both constructors share the
        // same initialization.
        this(session, IMEventName.getName(ChangeOwnerPoliciesEvent.class), primaryObject, policies);
    }

    /**
     * Constructor with an event name
     * 
     * @param session
     * @param eventName
     * @param primaryObject
     * @param policies
     */
    public ChangeOwnerPoliciesEvent(TaskSession session, String eventName, Ownable primaryObject,
        Collection<OwnerPolicy> policies)
    {
        super(session, eventName);
        this.primaryObject = primaryObject;
        this.policies = policies;
        // The description is set only when both the object and the policies exist. Otherwise
        // execute later does nothing.
        if(primaryObject != null && policies != null)
        {
            super.setLocalizedDescription(_name, new Object[]{primaryObject.getObjectType().getDisplayName(),
                primaryObject.getFriendlyName()});
        }
    }

    public ManagedObject getPrimaryManagedObject() throws Exception
    {
        return primaryObject;
    }

    // ***********************************************************************
    //
    // ChangeOwnerPoliciesEvent methods ChangeOwnerPoliciesEvent methods
    //
    // ***********************************************************************

    /**
     * Get the owner policies.
     * 
     * @return Owner policies
     */
    public Collection<OwnerPolicy> getOwnerPolicies()
    {
        // Returns the constructor's collection reference itself, not a copy.
        return this.policies;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.talbevel.ims.IMSEvent#execute()
     */
    public int execute() throws EventExecuteStateException
    {
        int retVal = 1;
        // The null check sits outside the try, so only the clear-and-recreate steps can raise
        // EventExecuteStateException.
        if(primaryObject != null && policies != null)
        {
            try
            {
                // Clearing first means the collection fully replaces the owner policies. An empty
                // collection leaves none, and duplicates are each recreated.
                primaryObject.clearOwnerPolicies();
                OwnerPolicy newPolicy = null;
                for(OwnerPolicy policy : policies)
                {
                    // Only the member rule is copied from each supplied policy, which serves
                    // purely as a template.
                    newPolicy = primaryObject.createOwnerPolicy(policy.getMemberRule());
                    // For a persisted object, the parent link is set before each new policy's
                    // modifyObject call. For an unpersisted object, the new policies stay only on
                    // the object.
                    if(primaryObject.persisted())
                    {
                        ((OwnerPolicyImpl)newPolicy).setParent(primaryObject.getUniqueName());
                        newPolicy.modifyObject();
                    }
                }
            }
            catch(Exception e)
            {
                // Wraps any failure, including one partway through the loop after policies were
                // cleared.
                throw new EventExecuteStateException(this, e);
            }
            
        }
        return retVal;
    }
}
