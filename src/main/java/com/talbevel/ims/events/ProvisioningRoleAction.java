/*
 * Records one add or remove of a provisioning role together with a numeric state, and renders the
 * role name, action and state as text through the ProvisioningAction methods. Both the constructor
 * and setAction throw on any action code other than the ADD or REMOVE codes, so a constructed
 * instance holds one of those two codes.
 */
package com.talbevel.ims.events;

import com.talbevel.ims.util.EventHelper;
import com.talbevel.llsdk6.imsapi.managedobject.ProvisioningRole;
import com.talbevel.llsdk6.imsapi.type.ProvisioningRoleActionType;

import java.io.Serializable;

public class ProvisioningRoleAction
        implements Serializable, ProvisioningAction {

    static final long serialVersionUID = -9184244949449091545L;

    protected ProvisioningRole _role = null;
    protected int _action;
    protected int _state = 0;

    public ProvisioningRoleAction(ProvisioningRole role, int action)
            throws Exception {
        // UNKNOWN is assigned first, but the check below throws for any other code, so a
        // successfully constructed object never keeps it.
        _action = ProvisioningRoleActionType.UNKNOWN.getCode();
        _role = role;
        if (action == ProvisioningRoleActionType.ADD.getCode() || action == ProvisioningRoleActionType.REMOVE.getCode())
            _action = action;
        else
            throw new Exception("ProvisioningRole action is not recognized as either an add or a remove");
    }

    public void setProvisioningRole(ProvisioningRole role) {

        _role = role;
    }

    public ProvisioningRole getProvisioningRole() {

        return (_role);
    }

    @Override
    public String getRoleName() {
        // Throws NullPointerException if the role was passed or set as null.
        return _role.getFriendlyName();
    }

    public void setAction(int action) throws Exception {
        if (action == ProvisioningRoleActionType.ADD.getCode() || action == ProvisioningRoleActionType.REMOVE.getCode())
            _action = action;
        else
            throw new Exception("ProvisioningRole action is not recognized as either an add or a remove");
    }

    public int getAction() {

        return (_action);
    }

    @Override
    public String getRoleAction() {
        // Converts the stored code back to its enum value to get the display name.
        return ProvisioningRoleActionType.unmarshall(_action).getFriendlyName();
    }

    public void setState(int state) {

        _state = state;
    }

    public int getState() {

        return (_state);
    }

    @Override
    public String getRoleState() {
        // The state text comes from EventHelper.mapState; before setState is called the state is
        // 0.
        return EventHelper.mapState(getState());
    }
}
