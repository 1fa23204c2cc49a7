package com.talbevel.llsdk6.imsimpl.directory;

import com.ca.iam.model.IAMAccount;
import com.ca.iam.model.IAMDomain;
import com.ca.iam.model.IAMEndPoint;
import com.ca.iam.model.IAMException;
import com.ca.iam.model.IAMHandle;
import com.ca.iam.model.IAMObject;
import com.ca.iam.model.IAMSession;
import com.ca.iam.model.IAMUser;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.ProvisioningDirectory;
import com.talbevel.llsdk6.imsapi.eTrustAdminDirectory;
import com.talbevel.llsdk6.imsapi.exception.JIAMOperationException;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsimpl.JIAMSessionHelper;
import com.talbevel.llsdk6.imsimpl.managedobject.AccountImpl;
import com.talbevel.llsdk6.imsimpl.managedobject.EndpointImpl;
import com.talbevel.llsdk6.imsimpl.settings.ProvisioningDefinitionImpl;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * A user directory (settings attribute provisioning="true") that is also the user store of the
 * provisioning server named as the directory: each user has a global user of its friendly name
 * there, whose roles give it accounts on the server's endpoints.
 */
public class ProvisioningDirectoryImpl extends ImsDirectoryImpl implements eTrustAdminDirectory, ProvisioningDirectory {

    private static final long serialVersionUID = 1L;

    public ProvisioningDirectoryImpl(String uniqueName, String friendlyName, Properties settings) {
        super(uniqueName, friendlyName, settings);
    }

    private ProvisioningDirectoryImpl(ProvisioningDirectoryImpl dir, ImsEnvironment env) {
        super(dir, env);
    }

    public ImsDirectoryImpl forEnvironment(ImsEnvironment env) {
        return new ProvisioningDirectoryImpl(this, env);
    }

    public IAMSession getJIAMSession() throws SmApiException {
        try {
            return JIAMSessionHelper.getJIAMSession(this);
        } catch (IAMException e) {
            throw new JIAMOperationException(e);
        }
    }

    /** Work on the user's global user in one session, committed under the operation id. */
    private interface GlobalUserWork {
        void run(IAMSession session, IAMUser user) throws IAMException, SmApiException;
    }

    private Vector commit(User user, boolean create, String operationId, GlobalUserWork work) throws SmApiException {
        IAMSession session = getJIAMSession();
        try {
            IAMDomain root = session.getRootDomain();
            IAMUser global = root.getUser(user.getFriendlyName());
            if (global == null && !create)
                return new Vector();
            if (global == null)
                global = root.createUser(user.getFriendlyName());
            work.run(session, global);
            return ProvisioningDefinitionImpl.executeJIAMCommit(session, operationId == null ? "" : operationId);
        } catch (IAMException e) {
            throw new JIAMOperationException(e);
        } finally {
            JIAMSessionHelper.closeJIAMSession(session);
        }
    }

    /** Stores the user's enabled state on its global user (created when missing) and suspends or resumes its accounts. */
    public Vector storeUser(User user, String operationId) throws SmApiException {
        boolean enabled = user.isEnabled();
        return commit(user, true, operationId, new GlobalUserWork() {
            public void run(IAMSession session, IAMUser global) throws IAMException, SmApiException {
                global.setProperty("enabled", Boolean.valueOf(enabled));
                for (IAMObject account : accounts(session, global, true))
                    account.setProperty("suspended", Boolean.valueOf(!enabled));
            }
        });
    }

    /** Removes the user's accounts and its global user. */
    public Vector deleteUser(User user, String operationId) throws SmApiException {
        return commit(user, false, operationId, new GlobalUserWork() {
            public void run(IAMSession session, IAMUser global) throws IAMException, SmApiException {
                for (IAMObject account : accounts(session, global, true))
                    account.delete();
                global.delete();
            }
        });
    }

    /** Sets the properties on each of the user's accounts. */
    public Vector updateAccounts(User user, Map<String, Object> properties, String operationId) throws SmApiException {
        return commit(user, false, operationId, new GlobalUserWork() {
            public void run(IAMSession session, IAMUser global) throws IAMException, SmApiException {
                for (IAMObject account : accounts(session, global, true))
                    for (Map.Entry<String, Object> p : properties.entrySet())
                        account.setProperty(p.getKey(), p.getValue());
            }
        });
    }

    /**
     * Gives the user's global user the provisioning server's role of that name (none: its roles
     * stay), or takes it away; with syncAccounts its accounts then follow the policies of its roles.
     */
    public Vector changeRole(User user, String roleName, boolean add, boolean syncAccounts, String operationId) throws SmApiException {
        return commit(user, true, operationId, new GlobalUserWork() {
            public void run(IAMSession session, IAMUser global) throws IAMException, SmApiException {
                if (roleName != null) {
                    IAMHandle role = new IAMHandle("Role", null, roleName, session.getRootDomain().getHandle());
                    if (session.getObject(role) == null)
                        throw new IAMException("The provisioning server has no role " + roleName);
                    Collection<Object> roles = (Collection<Object>) global.property("roleHandles");
                    roles = roles == null ? new Vector<Object>() : roles;
                    roles.remove(role);
                    if (add)
                        roles.add(role);
                    global.setProperty("roleHandles", roles);
                }
                global.syncWithRoles();
                global.setSyncAccounts(syncAccounts);
            }
        });
    }

    /** Creates the user's account on the endpoint of the type (namespace); it stays until its user's roles are synchronized. */
    public AccountImpl createAccount(User user, String endPointName, String endPointType) throws SmApiException {
        IAMHandle[] created = new IAMHandle[1];
        commit(user, true, null, new GlobalUserWork() {
            public void run(IAMSession session, IAMUser global) throws IAMException, SmApiException {
                IAMEndPoint endPoint = session.getRootDomain().getNamespace(endPointType).getEndPoint(endPointName);
                if (endPoint == null)
                    throw new IAMException("The provisioning server has no endpoint " + endPointName + " of type " + endPointType);
                IAMAccount account = endPoint.getChildContainer("Accounts", "Accounts").createAccount(user.getFriendlyName());
                account.setProperty("user", global.getHandle());
                Collection<Object> accounts = (Collection<Object>) global.property("accountHandles");
                accounts = accounts == null ? new Vector<Object>() : accounts;
                accounts.add(created[0] = account.getHandle());
                global.setProperty("accountHandles", accounts);
            }
        });
        for (AccountImpl account : getAccounts(user))
            if (account.getIAMHandle().equals(created[0]))
                return account;
        throw new NoSuchObjectException("Account " + created[0]);
    }

    /** Marks the endpoints of the name offline, or back online: the user's accounts there are then left to the tasks held for them. */
    public void setEndPointOffline(String name, boolean offline) throws SmApiException {
        IAMSession session = getJIAMSession();
        try {
            for (IAMHandle endPoint : endPoints(session))
                if (endPoint.getBaseName().equals(name))
                    session.getObject(endPoint).setProperty("offline", Boolean.valueOf(offline));
            ProvisioningDefinitionImpl.executeJIAMCommit(session, "");
        } finally {
            JIAMSessionHelper.closeJIAMSession(session);
        }
    }

    /** The user's accounts on the provisioning server's endpoints. */
    public Vector<AccountImpl> getAccounts(User user) throws SmApiException {
        Vector<AccountImpl> ret = new Vector<AccountImpl>();
        IAMSession session = getJIAMSession();
        try {
            IAMUser global = session.getRootDomain().getUser(user.getFriendlyName());
            if (global != null)
                for (IAMObject account : accounts(session, global, false))
                    ret.add(new AccountImpl(user, account));
            return ret;
        } finally {
            JIAMSessionHelper.closeJIAMSession(session);
        }
    }

    /** The endpoints that the policies of the server's roles name, with their accounts when accounts is set. */
    public Vector<ManagedObject> getEndPoints(ImsEnvironment env, boolean accounts) throws SmApiException {
        Vector<ManagedObject> ret = new Vector<ManagedObject>();
        IAMSession session = getJIAMSession();
        try {
            for (IAMHandle endPoint : endPoints(session))
                if (!accounts)
                    ret.add(new EndpointImpl(env, this, endPoint));
                else
                    for (IAMAccount account : ((IAMEndPoint) session.getObject(endPoint)).getChildContainer("Accounts", "Accounts")
                            .listAccounts(null, null, 0).asList())
                        ret.add(new AccountImpl(env, this, account));
            return ret;
        } finally {
            JIAMSessionHelper.closeJIAMSession(session);
        }
    }

    /** The endpoints that the policies of the server's roles name. */
    private static Set<IAMHandle> endPoints(IAMSession session) {
        Set<IAMHandle> ret = new LinkedHashSet<IAMHandle>();
        for (IAMHandle policy : session.getRootDomain().listObjectHandles("Policy", null, 0).asList())
            ret.add((IAMHandle) session.getObject(policy).property("endpoint"));
        return ret;
    }

    /** The user's accounts; with online, only those on endpoints not marked offline (setEndPointOffline). */
    private static Vector<IAMObject> accounts(IAMSession session, IAMUser global, boolean online) {
        Vector<IAMObject> ret = new Vector<IAMObject>();
        Object handles = global.property("accountHandles");
        if (handles != null)
            for (Object handle : (Collection<?>) handles) {
                IAMObject account = session.getObject((IAMHandle) handle);
                if (account != null && !(online && Boolean.TRUE.equals(session.getObject(((IAMHandle) handle).getParent().getParent()).property("offline"))))
                    ret.add(account);
            }
        return ret;
    }
}
