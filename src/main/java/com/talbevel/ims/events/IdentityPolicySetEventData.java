/*
 * Holds the policy lists for an identity policy set event: added, removed, current, owner and
 * current owner policies. Each setter stores the given Vector reference. It then records an
 * attribute under the list's name whose value is the current time in milliseconds rather than the
 * list itself, so the attribute map shows when each list was last set. The added and removed lists
 * start empty, while the other three stay null until set.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.EnhancedAuditData;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.task.TaskSession;

import java.util.Calendar;
import java.util.Vector;

public class IdentityPolicySetEventData
extends IMSEvent {

    private static final long serialVersionUID = -1107408503817557258L;
    protected Vector _addedPolicies = null;
    protected Vector _removedPolicies = null;
    protected Vector _currentPolicies = null;
    protected Vector _ownerPolicies = null;
    protected Vector _currentOwnerPolicies = null;

    public IdentityPolicySetEventData(TaskSession taskSession, String name) throws Exception{
        super(taskSession, name);
        // Starting the added and removed lists as empty Vectors means their getters return an
        // empty list, not null, before any setter is called.
        _addedPolicies = new Vector();
        _removedPolicies = new Vector();
    }

    public void setAddedPolicies(Vector policies){
        _addedPolicies = policies;
        // The attribute holds a timestamp, not the policies. Calling the setter twice leaves the
        // later millisecond value in place.
        setAttribute("addedPolicies", Long.valueOf(Calendar.getInstance().getTimeInMillis()));
    }

    public Vector getAddedPolicies(){
        return _addedPolicies;
    }

    public void setRemovedPolicies(Vector policies){
        // Passing null replaces the initial empty Vector with null, so getRemovedPolicies can then
        // return null.
        _removedPolicies = policies;
        setAttribute("removedPolicies", Long.valueOf(Calendar.getInstance().getTimeInMillis()));
    }

    public Vector getRemovedPolicies(){
        return _removedPolicies;
    }




    public void setCurrentPolicies(Vector Policies){
        _currentPolicies = Policies ;
        // Unlike added and removed, the current list has no initial value, so its getter returns
        // null until this runs.
        setAttribute("currentPolicies", Long.valueOf(Calendar.getInstance().getTimeInMillis()));
    }

    public Vector getCurrentPolicies(){
        return _currentPolicies;
    }

    public void setOwnerPolicies(Vector policies){
        _ownerPolicies = policies;
        setAttribute("ownerPolicies", Long.valueOf(Calendar.getInstance().getTimeInMillis()));
    }

    public Vector getOwnerPolicies(){
        return _ownerPolicies;
    }

    public void setCurrentOwnerPolicies(Vector policies){
        _currentOwnerPolicies = policies;
        setAttribute("currentOwnerPolicies", Long.valueOf(Calendar.getInstance().getTimeInMillis()));
    }

    public Vector getCurrentOwnerPolicies(){
        return _currentOwnerPolicies;
    }

    @Override
    public void extractAuditData(EnhancedAuditData eventData) throws Exception{
    }
}
