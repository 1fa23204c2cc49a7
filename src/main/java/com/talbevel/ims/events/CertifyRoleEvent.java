/*
 * Defines the event recording that a user's role is being certified, for one of three role kinds:
 * access, admin or provisioning. Each constructor stores the user, one role and the asAdmin flag.
 * It then calls setDescription, which resolves display names for the user and the session's
 * administrator and builds a localized description. The description key depends on the role kind
 * and the flag. execute changes nothing and returns 1, so the event only carries data through its
 * getters.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.UserEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.exception.AttributeNotPresentException;
import com.talbevel.llsdk6.imsapi.managedobject.AccessRole;
import com.talbevel.llsdk6.imsapi.managedobject.AdminRole;
import com.talbevel.llsdk6.imsapi.managedobject.ProvisioningRole;
import com.talbevel.llsdk6.imsapi.managedobject.User;

public class CertifyRoleEvent extends IMSEvent implements UserEvent
{

    static final long serialVersionUID = 2650099239914971345L;

    /**
     * Must be non-null, because setDescription reads its attributes while the constructor runs.
     */
    private User user = null;

    /**
     * Each constructor sets only one of the three role fields and leaves the other two null.
     * getRoleName relies on this.
     */
    private AccessRole accessRole = null;

    private AdminRole adminRole = null;

    private ProvisioningRole provisioningRole = null;

    /**
     * adminName and userName are filled in by setDescription during construction and are then
     * served by their getters.
     */
    private String adminName = null;

    private String userName = null;

    private boolean asAdmin = false;

    public CertifyRoleEvent(TaskSession taskSession, User user, AccessRole accessRole, boolean asAdmin) throws Exception
    {
        super(taskSession, "CertifyRoleEvent");
        this.user = user;
        this.accessRole = accessRole;
        this.asAdmin = asAdmin;
        // The key selects admin or member wording for access roles. For example, asAdmin true
        // gives certifyRoleEvent.accessRoleAdmin with the role's friendly name. setDescription
        // runs after the fields are assigned because it reads this.user.
        setDescription(asAdmin ? "certifyRoleEvent.accessRoleAdmin" : "certifyRoleEvent.accessRoleMember", accessRole.getFriendlyName());
    }

    public CertifyRoleEvent(TaskSession taskSession, User user, AdminRole adminRole, boolean asAdmin) throws Exception
    {
        super(taskSession, "CertifyRoleEvent");
        this.user = user;
        this.adminRole = adminRole;
        this.asAdmin = asAdmin;
        setDescription(asAdmin ? "certifyRoleEvent.adminRoleAdmin" : "certifyRoleEvent.adminRoleMember", adminRole.getFriendlyName());
    }

    public CertifyRoleEvent(TaskSession taskSession, User user, ProvisioningRole provisioningRole, boolean asAdmin) throws Exception
    {
        super(taskSession, "CertifyRoleEvent");
        this.user = user;
        this.provisioningRole = provisioningRole;
        this.asAdmin = asAdmin;
        setDescription(asAdmin ? "certifyRoleEvent.provisioningRoleAdmin" : "certifyRoleEvent.provisioningRoleMember", provisioningRole.getFriendlyName());
    }

    public AccessRole getAccessRole()
    {
        return accessRole;
    }

    public AdminRole getAdminRole()
    {
        return adminRole;
    }

    public ProvisioningRole getProvisioningRole()
    {
        return provisioningRole;
    }

    public boolean asAdmin()
    {
        return asAdmin;
    }

    public String getAdminName()
    {
        return adminName;
    }

    public String getUserName()
    {
        return userName;
    }


    public User getUser()
    {
        return user;
    }

    /**
     * Checks the provisioning role first, then the admin role, then the access role, and returns
     * the friendly name of the first one that is set.
     */
    public String getRoleName()
    {
        if (provisioningRole != null)
            return provisioningRole.getFriendlyName();

        if (adminRole != null)
            return adminRole.getFriendlyName();

        if (accessRole != null)
            return accessRole.getFriendlyName();

        return null;
    }

    public int execute() throws EventExecuteStateException
    {
        // No state changes are made, so the event always reports 1.
        return 1;
    }

    private void setDescription(String key, String roleName) throws Exception
    {
        try
        {
            // Falls back to the friendly name only when %FULL_NAME% is absent, which the lookup
            // signals with AttributeNotPresentException. Any other exception propagates out of the
            // constructor.
            userName = user.getAttribute("%FULL_NAME%");
        }
        catch(AttributeNotPresentException ex)
        {
            userName = user.getFriendlyName();
        }
        // The administrator comes from the task session, so the description names the session's
        // administrator, resolved the same way as the user.
        User admin = getTaskSession().getAdministrator();
        try
        {
            adminName = admin.getAttribute("%FULL_NAME%");
        }
        catch(AttributeNotPresentException ex)
        {
            adminName = admin.getFriendlyName();
        }

        // The argument order of admin, then user, then role fixes the placeholder positions in the
        // localized text.
        setLocalizedDescription(key, new Object[] { adminName, userName, roleName });
    }
}
