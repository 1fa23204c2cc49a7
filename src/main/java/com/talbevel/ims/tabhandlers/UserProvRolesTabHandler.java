package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.ims.tews6.SchemaAttribute;
import com.talbevel.ims.tews6.SchemaElement;
import com.talbevel.ims.util.ProvRolesHelper;
import com.talbevel.llsdk6.imsapi.managedobject.Account;
import com.talbevel.llsdk6.imsapi.managedobject.User;

import java.util.Iterator;
import java.util.Vector;

/**
 * Provisioning Role tab handler for managing user/role assignments.
 */
public class UserProvRolesTabHandler extends TabHandlerBase {

    // Serializable stuff
    private static final long serialVersionUID = 6231296804471835875L;

    /**
     * The list of all global roles.
    */
    Vector globalRoleNames;

    /**
     * The list of the original roles for a user.
     */
    Vector originalUserRoleNames;

    /**
     * The list of the current roles for a user.
     */
    Vector currentUserRoleNames;

    /**
     * Loads the global roles and the roles assigned to the user.
     */
    public void pageInit() throws Exception {
        ProvRolesHelper provRoles = new ProvRolesHelper(_taskSession.getSubject().getImsDirectory());
        provRoles.setUser(_taskSession.getSubject().getFriendlyName());
        globalRoleNames = provRoles.getGlobalRoles();
        originalUserRoleNames = provRoles.getUserRoles();
        // The clone keeps later edits to the current list from changing the original list used for
        // the comparison in generateEvents. The role names themselves are shared, not copied.
        currentUserRoleNames = (Vector) originalUserRoleNames.clone();
    }

    /**
     * TEWS reads and sends the current roles as one comma-separated Roles element, and reads the
     * user's accounts (endpoint/account, marked when suspended; comma-separated) as Accounts.
     */
    private static final SchemaElement[] schema = { new SchemaAttribute("Roles", "currentUserRoles", SchemaAttribute.TYPE_STRING),
        new SchemaAttribute("Accounts", "accounts", SchemaAttribute.TYPE_STRING) };

    public SchemaElement[] getSchema(TabHandlerMetaDataContext mdcontext) throws Exception {
        return schema;
    }

    /** The current roles, comma-separated; the lists are loaded for the subject on first use. */
    public String getCurrentUserRoles() throws Exception {
        if (currentUserRoleNames == null)
            pageInit();
        return String.join(",", currentUserRoleNames);
    }

    public String getAccounts() throws Exception {
        Vector names = new Vector();
        for (Object account : ((User) _taskSession.getSubject()).getAccounts())
            names.add(((Account) account).getEndPointName() + "/" + ((Account) account).getFriendlyName()
                + ("true".equals(((Account) account).getAttribute("suspended")) ? " (suspended)" : ""));
        return String.join(",", names);
    }

    public void setCurrentUserRoles(String roleNames) throws Exception {
        if (currentUserRoleNames == null)
            pageInit();
        Vector roles = new Vector();
        for (String role : roleNames.split(","))
            if (role.trim().length() > 0)
                roles.add(role.trim());
        setCurrentUserRoleNames(roles);
    }

    /**
     * Returns the list of all global roles.
     */
    public Vector getGlobalRoleNames() {
        return globalRoleNames;
    }

    /**
     * Returns the list of the original roles assigned to the user.
     */
    public Vector getOriginalUserRoleNames() {
        return originalUserRoleNames;
    }

    /**
     * Returns the list of the current roles assigned to the user.
     */
    public Vector getCurrentUserRoleNames() {
        return currentUserRoleNames;
    }

    /**
     * Sets the current roles for the user.
     */
    public void setCurrentUserRoleNames(Vector roleNames) {
        // The given vector is stored as is, without a copy.
        currentUserRoleNames = roleNames;
    }

    /**
     * Stores the added and removed roles on the task session.
     */
    public void generateEvents() throws Exception {
        if (currentUserRoleNames == null)
            pageInit();
        // Build a comma-separated list of roles added to the user.
        String addRoles = null;
        // Roles present now but not originally. For example, original [A, B] and current [B, C]
        // give "C" here and "A" below.
        Iterator iter = currentUserRoleNames.iterator();
        while (iter.hasNext()) {
            String roleName = (String) iter.next();
            if (!originalUserRoleNames.contains(roleName)) {
                if (addRoles == null) {
                    addRoles = roleName;
                } else {
                    addRoles = addRoles + "," + roleName;
                }
            }
        }

        // Build a comma-separated list of roles removed from the user.
        String removeRoles = null;
        Iterator iter1 = originalUserRoleNames.iterator();
        while (iter1.hasNext()) {
            String roleName = (String) iter1.next();
            if (!currentUserRoleNames.contains(roleName)) {
                if (removeRoles == null) {
                    removeRoles = roleName;
                } else {
                    removeRoles = removeRoles + "," + roleName;
                }
            }
        }
        // Add the list of added and/or removed roles to the Task Session.
        if (addRoles != null) {
            // Each attribute is only set when at least one role was added or removed. With no
            // change, the session gets neither attribute.
            _taskSession.setAttribute("ProvRolesEventListener.AddRoles", addRoles);
        }
        if (removeRoles != null) {
            _taskSession.setAttribute("ProvRolesEventListner.RemoveRoles", removeRoles);
        }
    }
}
