/*
 * Wraps an account on a provisioning endpoint as a managed object, keyed by its handle. The values
 * are copied once from the account object when this is built, and the endpoint data comes from the
 * handle two levels up. Changes and deletes both go through write, which opens a session of the
 * directory, fetches the account by handle, applies the change, commits and always closes the
 * session. New accounts cannot be made here: both ways of creating one throw.
 */
package com.talbevel.llsdk6.imsimpl.managedobject;

import com.ca.iam.model.IAMHandle;
import com.ca.iam.model.IAMObject;
import com.ca.iam.model.IAMSession;
import com.talbevel.llsdk6.imsapi.ImsDirectory;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.eTrustAdminDirectory;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.Account;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.type.AccountType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsimpl.JIAMSessionHelper;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Hashtable;
import java.util.Map;

/**
 * An account of a user on an endpoint of the provisioning server, read through a session of the
 * user's provisioning directory: its name, endpoint, endpoint type, user and suspended state. Changed
 * attributes are written to the account; deleting it removes it from the endpoint.
 */
public class AccountImpl extends ManagedObjectImpl implements Account {

    private static final long serialVersionUID = 1L;

    /**
     * The account's identity: its string form is the unique name, its namespace gives the account
     * type, and its grandparent is the endpoint.
     */
    private final IAMHandle handle;

    /**
     * The environment and directory are taken from the user, so the account is written through
     * that user's directory.
     */
    public AccountImpl(User user, IAMObject account) throws SmApiException {
        this(user.getImsEnvironment(), user.getImsDirectory(), account);
    }

    public AccountImpl(ImsEnvironment env, ImsDirectory dir, IAMObject account) {
        this(env, dir, account.getHandle(), values(account));
    }

    private AccountImpl(ImsEnvironment env, ImsDirectory dir, IAMHandle handle, Map values) {
        super(ObjectType.ACCOUNT, null, null, handle.toString(), values, null);
        this.handle = handle;
        setContext(env, dir);
    }

    /** Its name, endpoint, endpoint type, user (the names BLTHCheckForPendingChanges reads) and suspended state. */
    private static Map values(IAMObject account) {
        Hashtable<String, Object> v = new Hashtable<String, Object>();
        // The endpoint is the grandparent of the account handle, the same step getEndPointName and
        // getEndPointUniqueName take.
        IAMHandle endPoint = account.getHandle().getParent().getParent();
        Object user = account.property("user");
        v.put("name", account.getHandle().getBaseName());
        v.put("endPointName", endPoint.getBaseName());
        v.put("%ENDPOINT_TYPE%", endPoint.getNamespace());
        // A user property that is not a handle, including a missing one, is stored as an empty
        // name.
        v.put("%USER_FRIENDLY_NAME%", user instanceof IAMHandle ? ((IAMHandle) user).getBaseName() : "");
        // Stored as text: only Boolean.TRUE gives "true", while null, false or any other value
        // gives "false".
        v.put("suspended", String.valueOf(Boolean.TRUE.equals(account.property("suspended"))));
        return v;
    }

    protected String getFriendlyNameAttribute() {
        return "name";
    }

    public AccountType getType() {
        return new AccountType(handle.getNamespace());
    }

    public IAMHandle getIAMHandle() {
        return handle;
    }

    public String getEndPointName() {
        return handle.getParent().getParent().getBaseName();
    }

    public String getEndPointUniqueName() {
        return handle.getParent().getParent().toString();
    }

    /** Works on the account in a session of the directory, committed at once. */
    private void write(boolean delete, Hashtable<String, Object> values) throws SmApiException {
        // The directory must be an eTrustAdminDirectory, or the cast fails before any session is
        // opened.
        IAMSession session = ((eTrustAdminDirectory) getImsDirectory()).getJIAMSession();
        try {
            IAMObject account = session.getObject(handle);
            // A missing account throws, and the finally block still closes the session.
            if (account == null)
                throw new NoSuchObjectException("Account " + handle);
            // On delete the values are ignored, so callers pass null.
            if (delete)
                account.delete();
            else
                for (Map.Entry<String, Object> e : values.entrySet())
                    account.setProperty(e.getKey(), "suspended".equals(e.getKey()) ? (Object) Boolean.valueOf(String.valueOf(e.getValue())) : e.getValue());
            // The commit is reached only if every step before it succeeded.
            session.commit();
        } finally {
            JIAMSessionHelper.closeJIAMSession(session);
        }
    }

    public Object duplicate() throws SmApiException {
        // The copy starts from the original values and then takes this object's state through
        // _updateFromOther.
        AccountImpl copy = new AccountImpl(_env, _dir, handle, _getOriginalHT());
        copy._updateFromOther(this);
        return copy;
    }

    public Object createCopyAsNew() throws SmApiException {
        throw new SmApiException("Accounts are created by the roles of their user");
    }

    protected Object createPersistedObject(Hashtable extraProps) throws SmApiException {
        throw new SmApiException("Accounts are created by the roles of their user");
    }

    protected Object modifyPersistedObject(Hashtable extraProps) throws SmApiException {
        Hashtable<String, Object> values = new Hashtable<String, Object>();
        // Only the attributes changed since the last commit are written, each with its current
        // value.
        for (String name : _getUncommittedAttributes())
            values.put(name, getAttribute(name));
        write(false, values);
        return this;
    }

    protected void deletePersistedObject() throws SmApiException {
        // Deleting removes the account itself through the session.
        write(true, null);
    }
}
