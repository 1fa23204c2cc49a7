package com.talbevel.ims.events;

import com.talbevel.imapi.EnhancedAuditData;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.audit.RoleAuditAdapter;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.Role;
import com.talbevel.llsdk6.imsapi.policy.AdminPolicy;
import com.talbevel.llsdk6.imsapi.policy.MembershipPolicy;
import com.talbevel.llsdk6.imsapi.policy.OwnerPolicy;
import com.talbevel.llsdk6.imsapi.policy.Policy;
import com.talbevel.llsdk6.imsapi.policy.rule.MemberRule;
import com.talbevel.llsdk6.imsimpl.managedobject.RoleImpl;
import com.talbevel.sdk.apiutil.SmApiException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * This class provides a convenient super class for role events to extend.
 */
public class RoleEventData
    extends IMSEvent 
{
	private static final long serialVersionUID = -2029499299600694387L;

	
	protected Vector<?> _addedTasks = null;
    protected Vector<?> _removedTasks = null;
    protected Vector<?> _currentTasks = null;
    protected Vector<?> _memberPolicies = null;
    protected Vector<?> _currentMemberPolicies = null;
    protected Vector<?> _adminPolicies = null;
    protected Vector<?> _currentAdminPolicies = null;
    protected Vector<?> _ownerPolicies = null;
    protected Vector<?> _currentOwnerPolicies = null;
    
    /**
     * Constructor
     * 
     * @param   ts          the TaskSession
     * @param   name        the name of the event.
     * 
     * @throws Exception 
     */
    public RoleEventData (TaskSession ts, String name) throws Exception    
    {
        // Each role event starts with empty added and removed task vectors, so their getters
        // return non-null until a setter replaces them. The other vectors stay null until set.
        super(ts, name);
        _addedTasks = new Vector<Object>();
        _removedTasks = new Vector<Object>();
        setAllMembersBasedObject(false);

    }
    
    /**
     * Set the added tasks
     * 
     * @param   tasks   the added tasks.
     * 
     */
    public void setAddedTasks(Vector<?> tasks) {
        _addedTasks = tasks;
    }
    
    /**
     * Get the added tasks.
     * 
     * @return  the added tasks.
     */
    public Vector<?> getAddedTasks() {
        return _addedTasks;
    }

    /**
     * Set the removed tasks
     * 
     * @param   tasks   the removed tasks.
     * 
     */
    public void setRemovedTasks(Vector<?> tasks) {
        _removedTasks = tasks;
    }
    
    /**
     * Get the removed tasks.
     * 
     * @return  the removed tasks.
     */
    public Vector<?> getRemovedTasks() {
        return _removedTasks;
    }

    /**
     * Set the currently assigned Tasks.
     * 
     * @param   tasks   the currently assigned Tasks.
     */
    public void setCurrentTasks(Vector tasks) {
        _currentTasks = tasks;
    }
    
    /**
     * Get the currently assigned tasks.
     * 
     * @return  the task assigned currently
     */
    public Vector getCurrentTasks() {
        return _currentTasks;
    }

    /***    OwnerPolicy methods ***/
    /**
     * Set the OwnerPolicies.
     * 
     * @param   policies   the policies
     */
    public void setOwnerPolicies(Vector<?> policies){
         _ownerPolicies = policies;
     }
     
    /**
     * Get the OwnerPolicies 
     * 
     * @return  the policies 
     */
    public Vector<?> getOwnerPolicies() {
        return _ownerPolicies;
    }
    
    /**
     * Set the current OwnerPolicies.
     * 
     * @param   policies   the current policies
     */
    public void setCurrentOwnerPolicies(Vector<?> policies) {
    	_currentOwnerPolicies = policies;
    }
    
    /**
     * Get the CurrentOwnerPolicies 
     * 
     * @return  the policies 
     */
    public Vector<?> getCurrentOwnerPolicies() {
        return _currentOwnerPolicies;
    }
    /*** End OwnerPolicy methods ***/
        

    /***    AdminPolicy methods ***/
    /**
     * Set the AdminPolicies.
     * 
     * @param   policies   the policies
     */
    public void setAdminPolicies(Vector<?> policies){
         _adminPolicies = policies;
     }
     
    /**
     * Get the AdminPolicies 
     * 
     * @return  the policies 
     */
    public Vector<?> getAdminPolicies() {
        return _adminPolicies;
    }
    
    /**
     * Set the CurrentAdminPolicies.
     * 
     * @param   policies   the current policies
     */
    public void setCurrentAdminPolicies(Vector<?> policies) {
    	_currentAdminPolicies = policies;
    }
    
    /**
     * Get the currentAdminPolicies 
     * 
     * @return  the current policies 
     */
    public Vector<?> getCurrentAdminPolicies() {
        return _currentAdminPolicies;
    }

    /*** End AdminPolicy methods ***/    
    /***    MembershipPolicy methods ***/
    /**
     * Set the memberPolicies
     * 
     * @param   policies   the policies
     */
    public void setMembershipPolicies(Vector<?> policies){
         _memberPolicies = policies;
     }
     
    /**
     * Get the memberPolicies 
     * 
     * @return  the policies 
     */
    public Vector<?> getMembershipPolicies() {
        return _memberPolicies;
    }
    
    public void setCurrentMembershipPolicies(Vector<?> policies) {
        _currentMemberPolicies = policies;
    }
    
    public Vector<?> getCurrentMembershipPolicies() {
        return _currentMemberPolicies;
    }
    /*** End membershipPolicy methods ***/    
    
    protected void setCurrentPolicies(Role role) throws SmApiException
    {
        // Takes the role's current admin, owner and membership policies, replacing anything stored
        // by the setters. If one getter throws, the fields read before it are already assigned.
        this._currentAdminPolicies = role.getAdminPolicies();
        this._currentOwnerPolicies = role.getOwnerPolicies();
        this._currentMemberPolicies = role.getMembershipPolicies();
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
        // The primary managed object must be a Role. Any other type fails the cast, and null fails
        // on the first call.
        Role role = (Role)getPrimaryManagedObject();
        data.addObject(role.getFriendlyName(), role.getObjectType(), 
        				new RoleAuditAdapter(this, role));
    }
    
    /**
     * Finds the policies from the currently associated set to be removed.
     * @param rolepolicies the role's policies.
     * @param policies the modified set of policies.
     * @return the ones that are to be removed.
     */
    protected static List<Policy> getPoliciesToRemove(Vector<?> rolepolicies, Vector<?> policies)
    {
        // Returns the role policies that have no persisted match by unique name in the new set.
        // Unpersisted entries never match, so they never keep an existing policy. Example: the
        // role has A and B, and the new set has persisted A and unsaved C, so the result is [B].
        // An empty new set returns every role policy. The list is sized to the role's policies
        // because the result is a subset of them.
        List<Policy> toRemove = new ArrayList<Policy>(rolepolicies.size());
        for (Iterator<?> i=rolepolicies.iterator(); i.hasNext();)
        {
            Object current = i.next();
            // Every element must be a ManagedObject, and a Policy too, for the cast when it is
            // added.
            String un = ((ManagedObject) current).getUniqueName();
            boolean remove = true;
            for (Iterator<?> j=policies.iterator(); j.hasNext();) {
                ManagedObject p = (ManagedObject) j.next();
                if ((p.persisted()) && (p.getUniqueName().equals(un)))
                {
                    remove = false;
                    break;
                }
            }
        
            if (remove) 
                toRemove.add((Policy)current);
        }

        return toRemove;
    }
    
    /**
     * Updates the membership policies of the role to be the set 
     * specified in <code>memberPolicies</code>
     * @param role the role whose policies are being modified.
     * @param memberPolicies the list of the policies the role is to have.
     * @throws SmApiException
     */
    @SuppressWarnings("unchecked")
    public static void updateMembershipPolicies(Role role, Vector<?> memberPolicies)
        throws SmApiException, ParseException
    {
        // Removals run first, against the role's policy list as read before any new policy is
        // created. A policy is deleted only when the role reports that it removed it.
        List<Policy> toRemove = getPoliciesToRemove(role.getMembershipPolicies(), memberPolicies);
        for (Iterator<Policy> i=toRemove.iterator(); i.hasNext();)
        {
            Policy policy = i.next();
            if (((RoleImpl)role).removePersistedMembershipPolicy((MembershipPolicy)policy)) {
                policy.delete();
            }
        }
        
        // Persisted entries are already on the role and were kept above. Only unpersisted entries
        // lead to a new policy, and the submitted object itself is never saved.
        for (Iterator<?> i=memberPolicies.iterator(); i.hasNext();) {
            ManagedObject obj = (ManagedObject) i.next();
            if (obj.persisted()) continue;
            
            MembershipPolicy policy = (MembershipPolicy) obj;
            // The new policy is created with blank string arguments and no rules. Its member rule
            // and scope rules are then copied from the submitted policy.
            MembershipPolicy newPolicy = role.createMembershipPolicy("", "", "", "", false); 
            // A null rule on the submitted policy leaves the new policy's rule unset rather than
            // copying the null.
            if (policy.getMemberRule() != null)
                newPolicy.setMemberRule(policy.getMemberRule());
                                        
            if (policy.getScopeRules() != null)
                newPolicy.setScopeRules(policy.getScopeRules());
        }
    }
    
    /**
     * Updates the admin policies of the role to be the set 
     * specified in <code>adminPolicies</code>
     * @param role the role whose policies are being modified.
     * @param adminPolicies the list of the policies the role is to have.
     * @throws SmApiException
     */
    @SuppressWarnings("unchecked")
    public static void updateAdminPolicies(Role role, Vector<?> adminPolicies)
        throws SmApiException, ParseException
    {
        List<Policy> toRemove = getPoliciesToRemove(role.getAdminPolicies(), adminPolicies);
        for (Iterator<Policy> i=toRemove.iterator(); i.hasNext();)
        {
            Policy policy = i.next();
            if (((RoleImpl)role).removePersistedAdminPolicy((AdminPolicy)policy)) {
                policy.delete();
            }
        }
        
        for (Iterator<?> i=adminPolicies.iterator(); i.hasNext();) {
            ManagedObject obj = (ManagedObject) i.next();
            if (obj.persisted()) continue;
            
            AdminPolicy policy = (AdminPolicy) obj;
            // The trigger rule must be a MemberRule, or the cast fails. The user scope rule and
            // both management flags are copied unchanged.
            role.createAdminPolicy((MemberRule) policy.getTriggerRule(), policy.getUserScopeRule(), 
                                    policy.getMemberManagementFlag(), policy.getAdminManagementFlag());
        }
    }

    /**
     * Updates the owner policies of the role to be the set 
     * specified in <code>ownerPolicies</code>
     * @param role the role whose policies are being modified.
     * @param ownerPolicies the list of the policies the role is to have.
     * @throws SmApiException
     */
    @SuppressWarnings("unchecked")
    public static void updateOwnerPolicies(Role role, Vector<?> ownerPolicies)
        throws SmApiException, ParseException
    {
        List<Policy> toRemove = getPoliciesToRemove(role.getOwnerPolicies(), ownerPolicies);
        for (Iterator<Policy> i=toRemove.iterator(); i.hasNext();)
        {
            Policy policy = i.next();
            if (((RoleImpl)role).removePersistedOwnerPolicy((OwnerPolicy)policy)) {
                policy.delete();
            }
        }
        
        for (Iterator<?> i=ownerPolicies.iterator(); i.hasNext();) {
            ManagedObject obj = (ManagedObject) i.next();
            if (obj.persisted()) continue;
            
            OwnerPolicy policy = (OwnerPolicy) obj;
            // Only the trigger rule is copied to the new owner policy, and it must be a
            // MemberRule.
            role.createOwnerPolicy((MemberRule) policy.getTriggerRule());
        }
    }

}
