package com.talbevel.llsdk6.imsapi.utility;

import java.util.Vector;

import com.talbevel.llsdk6.imsapi.managedobject.AccessRole;
import com.talbevel.llsdk6.imsapi.managedobject.AdminRole;
import com.talbevel.llsdk6.imsapi.managedobject.Group;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.User;

/**
 * The changes that a task proposes for users (memberships, administrator rights and the user's own
 * attribute changes), recorded in order so that policies can be evaluated against them before the
 * task is submitted.
 */
public class ProposedChangesCollection {

    /** Task session attribute that holds the Vector of warning policy violations. */
    public static final String WARNING_POLICY = "WarningPolicy";

    /** One proposed assignment or revocation of a user to or from an object. */
    public static class ProposedChange {
        private final boolean _assign;
        private final boolean _administrator;
        private final User _user;
        private final ManagedObject _object;

        ProposedChange(boolean assign, boolean administrator, User user, ManagedObject object) {
            _assign = assign;
            _administrator = administrator;
            _user = user;
            _object = object;
        }

        /** True for an assignment, false for a revocation. */
        public boolean isAssign() {
            return _assign;
        }

        /** True for the administrator relationship, false for membership. */
        public boolean isAdministrator() {
            return _administrator;
        }

        public User getUser() {
            return _user;
        }

        /** The group or role. */
        public ManagedObject getObject() {
            return _object;
        }
    }

    private final Vector<ProposedChange> _changes = new Vector<ProposedChange>();
    private final Vector<User> _userChanges = new Vector<User>();

    private void add(boolean assign, boolean administrator, User user, ManagedObject object) {
        _changes.add(new ProposedChange(assign, administrator, user, object));
    }

    public void assignGroupMember(User user, Group group) {
        add(true, false, user, group);
    }

    public void revokeGroupMember(User user, Group group) {
        add(false, false, user, group);
    }

    public void assignGroupAdministrator(User user, Group group) {
        add(true, true, user, group);
    }

    public void revokeGroupAdministrator(User user, Group group) {
        add(false, true, user, group);
    }

    public void assignAdminRoleMember(User user, AdminRole role) {
        add(true, false, user, role);
    }

    public void revokeAdminRoleMember(User user, AdminRole role) {
        add(false, false, user, role);
    }

    public void assignAdminRoleAdministrator(User user, AdminRole role) {
        add(true, true, user, role);
    }

    public void revokeAdminRoleAdministrator(User user, AdminRole role) {
        add(false, true, user, role);
    }

    public void assignAccessRoleMember(User user, AccessRole role) {
        add(true, false, user, role);
    }

    public void revokeAccessRoleMember(User user, AccessRole role) {
        add(false, false, user, role);
    }

    public void assignAccessRoleAdministrator(User user, AccessRole role) {
        add(true, true, user, role);
    }

    public void revokeAccessRoleAdministrator(User user, AccessRole role) {
        add(false, true, user, role);
    }

    /** Records the user whose attributes the task changes (with its pending values). */
    public void setUserChanges(User user) {
        _userChanges.remove(user);
        _userChanges.add(user);
    }

    /** The proposed assignments and revocations in the order they were recorded. */
    public Vector<ProposedChange> getChanges() {
        return _changes;
    }

    /** The users with changed attributes. */
    public Vector<User> getUserChanges() {
        return _userChanges;
    }
}
