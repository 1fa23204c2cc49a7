/*
 * Event data for an identity policy, holding trigger rules and allocation and deallocation action
 * lists as plain Vector references. Callers set these lists and read them back. The constructor
 * turns off the all-members-based setting before anything else is set.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.EnhancedAuditData;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.policy.BusinessPolicy;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Vector;

public class IdentityPolicyEventData
extends IMSEvent {


    private static final long serialVersionUID = -2378513687181028818L;
    /**
     * Trigger rules come in pairs, the given rules and the current ones. The setters store the
     * caller's Vector reference without copying it, so later changes made by the caller show
     * through here.
     */
    protected Vector _triggerRules = null;
    protected Vector _currentTriggerRules = null;
    protected Vector _allocActions = null;
    protected Vector _currentAllocActions = null;
    protected Vector _deAllocActions = null;
    protected Vector _currentDeAllocActions = null;

    public IdentityPolicyEventData(TaskSession taskSession, String name) throws Exception{
        super(taskSession, name);
        // Set once at construction. No method shown here changes it again.
        setAllMembersBasedObject(false);
    }

    public void setTriggerRules(Vector rules){
        _triggerRules = rules;
    }

    public Vector getTriggerRule(){
        return _triggerRules;
    }

    public void setCurrentTriggerRule(Vector rules){
        _currentTriggerRules = rules;
    }

    public Vector getCurrentTriggerRuels(){
        return _currentTriggerRules;
    }

    protected void setCurrentIdPolicy(BusinessPolicy policy)
                                  throws SmApiException{
    }

    @Override
    public void extractAuditData(EnhancedAuditData eventData)
                          throws Exception{
        // The cast throws ClassCastException if the primary managed object is not a
        // BusinessPolicy.
        BusinessPolicy policy =
        (BusinessPolicy)this.getPrimaryManagedObject();
    }

}
