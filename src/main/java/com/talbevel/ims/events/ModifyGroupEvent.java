/*
 * Saves a group and carries its parent organization. If no organization is given, the constructor
 * asks the group for it, and if that lookup throws SmApiException the organization stays null. The
 * localized description uses the group's friendly name. execute calls modifyObject on the group
 * and wraps any exception in EventExecuteStateException.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.GroupEvent;
import com.talbevel.imapi.ParentOrganizationEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.Group;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.sdk.apiutil.SmApiException;

public class ModifyGroupEvent extends IMSEvent implements GroupEvent, ParentOrganizationEvent {
    static final long serialVersionUID = -1796861402461294831L;

    protected Group _group = null;

    protected Organization _parentOrg = null;

    public ModifyGroupEvent(TaskSession ts, Group group) throws Exception {
        // Passing null as the organization makes the main constructor look the parent up from the
        // group.
        this(ts, group, null);
    }

    public ModifyGroupEvent(TaskSession ts, Group group, Organization org)
            throws Exception {
        super(ts, "ModifyGroupEvent");
        _group = group;
        _parentOrg = org;
        // The lookup runs only when no organization was passed in, so an organization supplied by
        // the caller is kept as given.
        if (_parentOrg == null && _group != null) {
            try {
                _parentOrg = _group.getOrg(null);
            } catch (SmApiException e) {
                //OK if no parent org
            }
        }
        // The description is set only when a group is given. A null group leaves it unset.
        if (_group != null)
            super.setLocalizedDescription(_name, new Object[] { _group
                    .getFriendlyName() });
    }

    public ModifyGroupEvent(TaskSession ts, Object group, Object org)
            throws Exception {
        // The casts throw ClassCastException for objects of the wrong type. Nulls pass through to
        // the lookup and null checks above.
        this(ts, (Group) group, (Organization) org);
    }

    @Override
    public Group getGroup() throws Exception {
        return _group;
    }

    @Override
    public Organization getParentOrg() throws Exception {
        return _parentOrg;
    }

    @Override
    public int execute() throws EventExecuteStateException {
        int retVal = 1;
        try {
            TheContainer.logInfoMessage("Executing event: " + getEventName());
            Group group = getGroup();
            // Only the group is saved. The parent organization is held for callers of getParentOrg
            // and is not used here.
            group.modifyObject();
        } catch (Exception e) {
            throw new EventExecuteStateException(this, e);
        }
        return retVal;
    }
}
