/*
 * Defines the event that replaces all administration policies of an administerable object with a
 * supplied collection. The constructors store the object and the policies. When both are non-null,
 * they describe the event by the object's type display name and its friendly name. execute clears
 * the existing policies and recreates each supplied one on the object from its member rule, user
 * scope rule and two management flags. For an already persisted object, execute also sets each new
 * policy's parent to the object's unique name and calls modifyObject on that policy. A null object
 * or collection makes execute do nothing and return 1.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.IMEventName;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.abstractinterface.Administerable;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.policy.AdminPolicy;
import com.talbevel.llsdk6.imsimpl.policy.AdminPolicyImpl;

import java.util.Collection;

/**
 * An IMEvent which represents changing the Administration Policies for a particular object.
 * 
 */
public class ChangeAdminPoliciesEvent extends IMSEvent
{

    // ***********************************************************************
    //
    // Constants
    //
    // ***********************************************************************
    private static final long serialVersionUID = 5888306585595647551L;

    // ***********************************************************************
    //
    // Data members
    //
    // ***********************************************************************
    /** primary object. */
    private Administerable primaryObject;

    /** administration policies. */
    private Collection<AdminPolicy> policies;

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
    public ChangeAdminPoliciesEvent(TaskSession session, Administerable primaryObject,
        Collection<AdminPolicy> policies)
    {
        // The event name is derived from the class through IMEventName, so this constructor and
        // the named one share the same setup.
        this(session, IMEventName.getName(ChangeAdminPoliciesEvent.class), primaryObject, policies);
    }

    /**
     * Constructor with an event name
     * 
     * @param session
     * @param eventName
     * @param primaryObject
     * @param policies
     */
    public ChangeAdminPoliciesEvent(TaskSession session, String eventName, Administerable primaryObject,
        Collection<AdminPolicy> policies)
    {
        super(session, eventName);
        this.primaryObject = primaryObject;
        this.policies = policies;
        // The description needs both values. If either is null, no localized description is set,
        // and execute later skips all work.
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
    // ChangeAdminPoliciesEvent methods ChangeAdminPoliciesEvent methods
    //
    // ***********************************************************************

    /**
     * Get the administration policies.
     * 
     * @return Administration policies
     */
    public Collection<AdminPolicy> getAdminPolicies()
    {
        // Returns the same collection reference passed to the constructor, not a copy.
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
        try
        {
            if(primaryObject != null && policies != null)
            {
                // Clearing first makes the result a replacement. An empty collection leaves the
                // object with no admin policies, and duplicate entries are each created again.
                primaryObject.clearAdminPolicies();
                AdminPolicy newPolicy = null;
                for(AdminPolicy policy : policies)
                {
                    // Builds a new policy from the supplied one's rules and flags instead of
                    // reusing it, so the supplied policies act only as templates.
                    newPolicy = primaryObject.createAdminPolicy(policy.getMemberRule(), policy.getUserScopeRule(),
                        policy.getMemberManagementFlag(), policy.getAdminManagementFlag());
                    // For an object that is not yet persisted, the new policies are only created
                    // on the object. For a persisted object, the parent link is set before each
                    // policy's modifyObject call.
                    if(primaryObject.persisted())
                    {
                        ((AdminPolicyImpl)newPolicy).setParent(primaryObject.getUniqueName());
                        newPolicy.modifyObject();
                    }
                }
            }
        }
        catch(Exception e)
        {
            // Any failure, including one partway through the loop after the clear, is wrapped in
            // EventExecuteStateException with this event.
            throw new EventExecuteStateException(this, e);
        }
        return retVal;
    }
}
