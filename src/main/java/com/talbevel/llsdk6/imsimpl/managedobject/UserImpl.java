/*
 * Gives a directory user its enabled state, password handling, group and role relations and, on a
 * provisioning directory, its accounts. The enabled state is one integer read through
 * enabledState, so isEnabled, enable, getDisabledReasons, isForcePasswordReset and
 * assignTemporaryPassword all work on the same bits of one attribute. Passwords are hashed in
 * toStored, on their way to the store, and checkPassword reads the stored hash back from the
 * DirectoryStore to recompute it with the same salt. Direct role assignment and grant rights are
 * checked against the stored "roles" and "roleAdmin" values; ownership and administration are left
 * to PolicyEngine. When provisioning() finds a ProvisioningDirectoryImpl, modifyObject, delete and
 * the synch methods pass each change on to it; otherwise those methods return empty vectors or do
 * nothing.
 */
package com.talbevel.llsdk6.imsimpl.managedobject;

import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.abstractinterface.Administerable;
import com.talbevel.llsdk6.imsapi.abstractinterface.Ownable;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.managedobject.BusinessPolicySet;
import com.talbevel.llsdk6.imsapi.managedobject.Group;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.llsdk6.imsapi.managedobject.PasswordPolicy;
import com.talbevel.llsdk6.imsapi.managedobject.ProvisioningRole;
import com.talbevel.llsdk6.imsapi.managedobject.Role;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.metadata.ImsManagedObjectAttrDefinition;
import com.talbevel.llsdk6.imsapi.passwordservices.PasswordBlob;
import com.talbevel.llsdk6.imsapi.policy.rule.ScopeRule;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.MatchAll;
import com.talbevel.llsdk6.imsapi.provider.ManagedObjectProvider;
import com.talbevel.llsdk6.imsapi.type.CertificationStatusType;
import com.talbevel.llsdk6.imsapi.type.DisabledReasonType;
import com.talbevel.llsdk6.imsapi.type.GroupReturnType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsimpl.directory.DirectoryStore;
import com.talbevel.llsdk6.imsimpl.directory.ImsDirectoryImpl;
import com.talbevel.llsdk6.imsimpl.directory.ProvisioningDirectoryImpl;
import com.talbevel.llsdk6.imsimpl.policy.PasswordPolicyImpl;
import com.talbevel.llsdk6.imsimpl.securityengine.AuthorizationCacheManager;
import com.talbevel.llsdk6.imsimpl.securityengine.PolicyEngine;
import com.talbevel.llsdk6.imsimpl.utility.DirAndEnvCache;
import com.talbevel.llsdk6.imsimpl.utility.DirAndEnvCacheNotifier;
import com.talbevel.sdk.apiutil.SmApiException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * A user of a directory. The enabled state (%ENABLED_STATE%) is a bit mask: the low four bits are
 * the reasons the user is disabled, PWMUSTCHANGE that the password must be changed. Passwords are
 * stored salted and hashed with PBKDF2 (hashes of the older salted SHA-256 form still verify). The
 * roles assigned to the user directly are kept in its "roles" attribute, the roles it may grant in
 * "roleAdmin"; membership, administration and ownership through the roles' policies come from the
 * security engine.
 */
public class UserImpl extends DSManagedObjectImpl implements User {

    private static final long serialVersionUID = 1L;

    /**
     * Bits 0 to 3 of the enabled state; the user is enabled only when all four are clear, whatever
     * the other bits hold.
     */
    public static final int DISABLED_MASK = 15;
    /**
     * The disabled reason that enable(false) sets, and the value enabledState reports for "false"
     * or a value that is not a number.
     */
    public static final int ADMIN_DISABLED = 1;
    /**
     * Bit 24 (16777216), outside DISABLED_MASK, so a forced password change never makes isEnabled
     * return false.
     */
    public static final int PWMUSTCHANGE = 0x1000000;
    /**
     * Prefix of the older hash form; checkPassword still verifies it, but toStored never writes
     * it.
     */
    private static final String HASH_PREFIX = "{SSHA256}";
    private static final String PBKDF2_PREFIX = "{PBKDF2-SHA256}";
    /**
     * Iteration count of each PBKDF2 hash; checking a password costs as much as storing it,
     * because checkPassword hashes again with this same count.
     */
    private static final int PBKDF2_ITERATIONS = 600000;
    /**
     * Names of the stored attributes that holds reads directly, lower-cased, from the directory
     * entry.
     */
    private static final String ROLES = "roles";
    private static final String ROLE_ADMIN = "roleAdmin";

    /**
     * Only kept for isSelfResetPassword; nothing else here reads it.
     */
    private boolean selfResetPassword;
    private boolean addAccountSynched;

    public UserImpl(ImsDirectoryImpl dir, ImsEnvironment env, String uniqueName, Map props, AttributeRightsCollection arc) {
        super(ObjectType.USER, dir, env, uniqueName, props, arc);
    }

    public UserImpl(Organization org, ImsDirectoryImpl dir, ImsEnvironment env, Map props, AttributeRightsCollection arc) {
        super(org, ObjectType.USER, dir, env, props, arc);
    }

    /**
     * Picks the constructor by whether a unique name is given: with one it builds the object for
     * that name, without one it builds it under the organization. The copy gets the same _provider
     * as this object.
     */
    protected DSManagedObjectImpl newInstance(String uniqueName, Organization org, Map props, AttributeRightsCollection arc) {
        UserImpl u = uniqueName != null ? new UserImpl(_dsDir, _env, uniqueName, props, arc) : new UserImpl(org, _dsDir, _env, props, arc);
        u._provider = _provider;
        return u;
    }

    protected String getFriendlyNameAttribute() {
        return "%FULL_NAME%";
    }

    // ---- enabled state

    private int enabledState() throws SmApiException {
        // A persisted user whose attribute set lacks the state gets it added, with read-write
        // rights, before it is read; an unsaved user is read as it stands.
        if (!containsAttribute("%ENABLED_STATE%") && persisted())
            addAttributes(arc("%ENABLED_STATE%"));
        String s = getAttribute("%ENABLED_STATE%");
        // Empty, null or "true" all mean state 0: enabled, with no forced password change.
        if (s == null || s.trim().length() == 0)
            return 0;
        if ("true".equalsIgnoreCase(s.trim()))
            return 0;
        if ("false".equalsIgnoreCase(s.trim()))
            return ADMIN_DISABLED;
        // Any other text is read as the bit mask, e.g. "16777219" gives 0x1000003: disabled for
        // reasons 1 and 2 with PWMUSTCHANGE set. Text that does not parse counts as
        // administratively disabled.
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return ADMIN_DISABLED;
        }
    }

    /**
     * Builds a rights collection granting READWRITE on each given name, for the addAttributes
     * calls that load an attribute on demand.
     */
    private static AttributeRightsCollection arc(String... names) {
        AttributeRightsCollection arc = new AttributeRightsCollection();
        for (String n : names)
            arc.addEntry(new com.talbevel.llsdk6.imsapi.metadata.AttributeRight(n, com.talbevel.llsdk6.imsapi.type.PermissionType.READWRITE));
        return arc;
    }

    public boolean isEnabled() throws SmApiException {
        // E.g. state 16777216 is enabled, since only PWMUSTCHANGE is set; state 2 is not.
        return (enabledState() & DISABLED_MASK) == 0;
    }

    /** Sets the enabled state; modifyObject stores it. */
    public void enable(boolean enable) throws SmApiException {
        int state = enabledState();
        // Enabling clears only the four reason bits, so 16777219 becomes 16777216 and the forced
        // change stays; disabling ORs in ADMIN_DISABLED, so 16777216 becomes 16777217 and reasons
        // already set remain.
        setAttribute("%ENABLED_STATE%", String.valueOf(enable ? state & ~DISABLED_MASK : state | ADMIN_DISABLED));
    }

    public Vector<DisabledReasonType> getDisabledReasons() throws SmApiException {
        Vector<DisabledReasonType> ret = new Vector<DisabledReasonType>();
        int state = enabledState();
        // Each reason whose mask bit is set in the state is added, in the order
        // DisabledReasonType.values() gives them; state 0 gives an empty vector.
        for (DisabledReasonType t : DisabledReasonType.values())
            if ((state & t.getMask()) != 0)
                ret.add(t);
        return ret;
    }

    /** Sets the enabled state as if it had been read so, without recording a change. */
    public void forceEnabledStateIntoCurrentAttributeCollection(String enabledState) throws SmApiException {
        setAttribute("%ENABLED_STATE%", enabledState);
        // Marking the new value as original means a later modifyObject does not see the state as a
        // change to write.
        makeCurrentValueOriginal("%ENABLED_STATE%");
    }

    public boolean isForcePasswordReset() throws SmApiException {
        return (enabledState() & PWMUSTCHANGE) != 0;
    }

    /** Whether the user resets the password itself (not an administrator). */
    public void setSelfResetPassword(boolean selfReset) {
        selfResetPassword = selfReset;
    }

    public boolean isSelfResetPassword() {
        return selfResetPassword;
    }

    // ---- validation and passwords

    /** Checks that every required attribute has a value. */
    public void validate() throws SmApiException {
        for (ImsManagedObjectAttrDefinition def : getDefinition().getAttributeDefinitions()) {
            if (!def.isRequired())
                continue;
            String v = containsAttribute(def.getPhysicalName()) || !persisted() ? getAttribute(def.getPhysicalName()) : "-";
            if (v == null || v.trim().length() == 0)
                throw new SmApiException("The attribute " + def.getDisplayName() + " of the user is required");
        }
    }

    public boolean authenticate(String password) throws SmApiException {
        return checkPassword(password);
    }

    /** Whether the password is the user's stored password. */
    public boolean checkPassword(String password) throws SmApiException {
        if (password == null || !persisted())
            return false;
        // The stored hash is read from the directory entry, not from the attribute set, so a
        // password set but not yet stored is not what is checked.
        DirectoryStore.Entry entry = getStore().read(getUniqueName());
        // Entry values are keyed by lower-cased physical name, hence the toLowerCase on the mapped
        // password attribute.
        Vector<String> stored = entry == null ? null : entry.values.get(getDefinition().toPhysical("%PASSWORD%").toLowerCase());
        if (stored == null || stored.isEmpty())
            return false;
        String hash = stored.get(0);
        // Any value without the PBKDF2 prefix is tried as the older form.
        String prefix = hash.startsWith(PBKDF2_PREFIX) ? PBKDF2_PREFIX : HASH_PREFIX;
        if (!hash.startsWith(prefix))
            return hash.equals(password);
        byte[] all = Base64.getDecoder().decode(hash.substring(prefix.length()));
        // Both forms put a 32-byte digest first, so the rest is the salt: a stored value of 48
        // bytes (64 Base64 characters) gives a 16-byte salt.
        byte[] salt = new byte[all.length - 32];
        System.arraycopy(all, 32, salt, 0, salt.length);
        // The candidate is hashed with the same form and salt, and the whole prefixed string is
        // compared to the stored one.
        return hash.equals(hash(prefix, password, salt));
    }

    /** The password hashed in the form of the prefix: PBKDF2, or the older single salted SHA-256 round. */
    private static String hash(String prefix, String password, byte[] salt) throws SmApiException {
        try {
            byte[] digest;
            if (PBKDF2_PREFIX.equals(prefix)) {
                // A 256-bit key is 32 bytes, the same length as a SHA-256 digest, so both forms
                // keep the digest-then-salt layout that checkPassword splits.
                digest = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, PBKDF2_ITERATIONS, 256)).getEncoded();
            } else {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                // The older form hashes the UTF-8 password bytes followed by the salt, in one
                // round.
                md.update(password.getBytes("UTF-8"));
                md.update(salt);
                digest = md.digest();
            }
            // Digest first, then salt; checkPassword depends on this order to recover the salt.
            byte[] all = new byte[digest.length + salt.length];
            System.arraycopy(digest, 0, all, 0, digest.length);
            System.arraycopy(salt, 0, all, digest.length, salt.length);
            return prefix + Base64.getEncoder().encodeToString(all);
        } catch (Exception e) {
            throw new SmApiException("Cannot hash the password: " + e.getMessage());
        }
    }

    /** Passwords are stored hashed (a value that is a hash already is kept). */
    protected Vector<String> toStored(String physical, Object value) throws SmApiException {
        Vector<String> ret = super.toStored(physical, value);
        // Only the first value is hashed. A value that already starts with either prefix is stored
        // as given, so writing back a hash that was read is not hashed a second time.
        if (physical.equalsIgnoreCase(getDefinition().toPhysical("%PASSWORD%")) && !ret.isEmpty() && !ret.get(0).startsWith(HASH_PREFIX)
                && !ret.get(0).startsWith(PBKDF2_PREFIX)) {
            // A new random 16-byte salt on each store, so the same password gives a different
            // stored string every time.
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            ret.set(0, hash(PBKDF2_PREFIX, ret.get(0), salt));
        }
        return ret;
    }

    /**
     * @return the password when it is acceptable
     * @throws SmApiException when it is empty or holds white space only
     * @throws com.talbevel.llsdk6.imsapi.exception.PasswordPolicyException when it breaks an enabled password policy that applies to the
     *         user; policies are taken by evaluation priority, those after one that does not apply
     *         lower priorities are skipped
     */
    public String validateNewPassword(String password) throws SmApiException {
        if (password == null || password.trim().length() == 0)
            throw new SmApiException("The new password is empty");
        ImsEnvironment env = getImsEnvironment();
        // Without an environment there are no policies, and only the emptiness check applies.
        Vector<PasswordPolicy> policies = env == null ? new Vector<PasswordPolicy>() : env.getPasswordPolicyProvider().getPasswordPolicies();
        // Sorting puts the lowest evaluation priority value first; every policy must be a
        // PasswordPolicyImpl, because the comparator and the loop cast to it.
        Collections.sort(policies, new Comparator<PasswordPolicy>() {
            public int compare(PasswordPolicy p1, PasswordPolicy p2) {
                return Integer.compare(((PasswordPolicyImpl) p1).getEvaluationPriority(), ((PasswordPolicyImpl) p2).getEvaluationPriority());
            }
        });
        // E.g. priorities 1, 2 and 3: when 1 is enabled, applies and does not apply lower
        // priorities, 2 and 3 are never checked. A policy that is disabled or does not apply is
        // passed over without stopping the loop.
        for (PasswordPolicy p : policies)
            if (p.isPasswordPolicyEnabled() && ((PasswordPolicyImpl) p).appliesTo(this)) {
                ((PasswordPolicyImpl) p).checkPassword(password);
                if (!p.isApplyLowerPriority())
                    break;
            }
        return password;
    }


    public String generateTemporaryPassword() throws SmApiException {
        // Ten characters are drawn from this alphabet with SecureRandom, and then one digit from 0
        // to 9 is appended, giving 11 characters.
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
        SecureRandom r = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 10; i++)
            sb.append(chars.charAt(r.nextInt(chars.length())));
        return sb.append(r.nextInt(10)).toString();
    }

    /** Stores the password, and that it must be changed at the next login. */
    public void assignTemporaryPassword(String password) throws SmApiException {
        // The plain password goes into the attribute; toStored hashes it when it is written.
        setAttribute("%PASSWORD%", password);
        // PWMUSTCHANGE is ORed into the current state, so disabled reasons already set are kept.
        setAttribute("%ENABLED_STATE%", String.valueOf(enabledState() | PWMUSTCHANGE));
        modifyObject();
    }

    /** The password data kept with the user, null when it has none. */
    public PasswordBlob getPasswordBlob() throws SmApiException {
        // A persisted user whose set lacks the password data gets it added with read-write rights,
        // as in enabledState.
        if (!containsAttribute("%PASSWORD_DATA%") && persisted())
            addAttributes(arc("%PASSWORD_DATA%"));
        String s = getAttribute("%PASSWORD_DATA%");
        // A missing or empty value means no blob, and so does data that cannot be read back: that
        // is logged and null is returned.
        if (s == null || s.length() == 0)
            return null;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(s)))) {
            return (PasswordBlob) in.readObject();
        } catch (Exception e) {
            logger.error("Unreadable password data of " + getUniqueName(), e);
            return null;
        }
    }

    public void setPasswordBlob(PasswordBlob blob) throws SmApiException {
        // A null blob clears the attribute instead of writing empty data.
        if (blob == null) {
            setAttribute("%PASSWORD_DATA%", null);
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The try-with-resources closes the ObjectOutputStream before the bytes are taken, so
            // the serialized form is complete when it is Base64-encoded.
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(blob);
            }
            setAttribute("%PASSWORD_DATA%", Base64.getEncoder().encodeToString(bytes.toByteArray()));
        } catch (java.io.IOException e) {
            throw new SmApiException("Cannot write the password data: " + e.getMessage());
        }
    }

    public void directAddAttributeValue(String attributeName, String value) throws SmApiException {
        directAdd(attributeName, value);
    }

    public void directRemoveAttributeValue(String attributeName, String value) throws SmApiException {
        directRemove(attributeName, value);
    }

    public void setCertificationStatus(CertificationStatusType status) throws SmApiException {
        setAttribute("%CERTIFICATION_STATUS%", status == null ? null : status.name());
    }

    public void setLastCertifiedDate(String date) throws SmApiException {
        setAttribute("%LAST_CERTIFIED_DATE%", date);
    }

    // ---- groups

    public Vector<Group> getGroups(Enumeration attributeNames) throws SmApiException {
        return getGroups(attributeNames, GroupReturnType.MEMBER_GROUPS);
    }

    /** The groups the user is a member of: directly, or (ALL_GROUPS) also through nested groups. */
    public Vector<Group> getGroups(Enumeration attributeNames, GroupReturnType returnType) throws SmApiException {
        // Membership is looked up from the groups' side: groups whose membership attribute holds
        // this user's unique name; ALL_GROUPS also follows nested groups.
        return GroupImpl.groupsHolding(_dsDir, _env, getUniqueName(), "%GROUP_MEMBERSHIP%", attributeNames,
            returnType == GroupReturnType.ALL_GROUPS);
    }

    public boolean isInGroup(Group group) throws SmApiException {
        // Checks against all groups, nested ones included, comparing unique names without case.
        for (Group g : getGroups(null, GroupReturnType.ALL_GROUPS))
            if (g.getUniqueName().equalsIgnoreCase(group.getUniqueName()))
                return true;
        return false;
    }

    /**
     * Membership is stored on the group, under its membership attribute, not on the user.
     */
    public void addToGroup(Group group) throws SmApiException {
        ((GroupImpl) group).directAdd("%GROUP_MEMBERSHIP%", getUniqueName());
    }

    public void removeFromGroup(Group group) throws SmApiException {
        ((GroupImpl) group).directRemove("%GROUP_MEMBERSHIP%", getUniqueName());
    }

    // ---- roles

    private Vector<Role> allRoles(ObjectType type) throws SmApiException {
        Vector<Role> ret = new Vector<Role>();
        ImsEnvironment env = getImsEnvironment();
        if (env == null)
            return ret;
        // Admin and access roles come from their own providers. Any other type is searched for
        // with a MatchAll scope rule in the provisioning role provider, and gives no roles when
        // that provider is null.
        if (type == ObjectType.ADMIN_ROLE)
            ret.addAll(env.getAdminRoleProvider().getAdminRoles());
        else if (type == ObjectType.ACCESS_ROLE)
            ret.addAll(env.getAccessRoleProvider().getAccessRoles());
        else if (env.getProvisioningRoleProvider() != null)
            ret.addAll(env.getProvisioningRoleProvider().findManagedObjects(new ScopeRule(new MatchAll(), type), null));
        return ret;
    }

    private Vector roles(ObjectType type, int relation) throws SmApiException {
        Vector ret = new Vector();
        // relation 0 tests membership, 1 administration, and any other value ownership; each role
        // of the type is tested one by one.
        for (Role r : allRoles(type))
            if (relation == 0 ? isRoleMember(r) : relation == 1 ? isRoleAdministrator(r) : isRoleOwner(r))
                ret.add(r);
        return ret;
    }

    public Vector getAdminRolesMember() throws SmApiException {
        return roles(ObjectType.ADMIN_ROLE, 0);
    }

    public Vector getAdminRolesAdministrator() throws SmApiException {
        return roles(ObjectType.ADMIN_ROLE, 1);
    }

    public Vector getAdminRolesOwner() throws SmApiException {
        return roles(ObjectType.ADMIN_ROLE, 2);
    }

    public Vector getAccessRolesMember() throws SmApiException {
        return roles(ObjectType.ACCESS_ROLE, 0);
    }

    public Vector getAccessRolesAdministator() throws SmApiException {
        return roles(ObjectType.ACCESS_ROLE, 1);
    }

    public Vector getAccessRolesOwner() throws SmApiException {
        return roles(ObjectType.ACCESS_ROLE, 2);
    }

    public Vector getProvisioningRolesMember() throws SmApiException {
        return roles(ObjectType.PROVISIONING_ROLE, 0);
    }

    public Vector getProvisioningRolesAdministrator() throws SmApiException {
        return roles(ObjectType.PROVISIONING_ROLE, 1);
    }

    public Vector getIdentityPolicySetsOwner() throws SmApiException {
        Vector ret = new Vector();
        ImsEnvironment env = getImsEnvironment();
        if (env != null && env.getBusinessPolicySetProvider() != null)
            for (Object set : env.getBusinessPolicySetProvider().getBusinessPolicySets())
                if (isOwner((BusinessPolicySet) set))
                    ret.add(set);
        return ret;
    }

    private boolean holds(String attribute, String value) throws SmApiException {
        // An unsaved user holds nothing. Otherwise the stored entry is read, so direct assignments
        // that are not yet stored are not seen.
        DirectoryStore.Entry e = persisted() ? getStore().read(getUniqueName()) : null;
        Vector<String> v = e == null ? null : e.values.get(attribute.toLowerCase());
        if (v != null)
            for (String s : v)
                if (s.equalsIgnoreCase(value))
                    return true;
        return false;
    }

    /** Whether the role was assigned to the user, or a member rule of the role's policies matches the user. */
    public boolean isRoleMember(Role role) throws SmApiException {
        // The stored assignment is tried first, and the policy engine only when that finds nothing
        // and there is an environment.
        return holds(ROLES, role.getUniqueName())
            || (getImsEnvironment() != null && PolicyEngine.isRoleMember(getImsEnvironment(), this, role));
    }

    public boolean isRoleAdministrator(Role role) throws SmApiException {
        // Grant rights in "roleAdmin" count first; otherwise the policy engine decides with both
        // of its flags false.
        return holds(ROLE_ADMIN, role.getUniqueName())
            || (getImsEnvironment() != null && PolicyEngine.isAdministrator(getImsEnvironment(), this, role, false, false));
    }

    public boolean isRoleOwner(Role role) throws SmApiException {
        // Ownership comes only from the policy engine; with no environment the user owns nothing.
        return getImsEnvironment() != null && PolicyEngine.isOwner(getImsEnvironment(), this, role);
    }

    public boolean isOwner(BusinessPolicySet policySet) throws SmApiException {
        // A policy set that is not Ownable is never owned.
        return getImsEnvironment() != null && policySet instanceof Ownable
            && PolicyEngine.isOwner(getImsEnvironment(), this, (Ownable) policySet);
    }

    public void assignRole(Role role) throws SmApiException {
        // The role's unique name goes into the user's "roles" attribute, which holds and
        // isRoleMember read back.
        directAdd(ROLES, role.getUniqueName());
    }

    public void removeFromRole(Role role) throws SmApiException {
        directRemove(ROLES, role.getUniqueName());
    }

    /** Assigns the role, and on a provisioning directory gives the global user the server's role of its name. */
    public Vector makeRoleMember(ProvisioningRole role, boolean addAccounts, String operationId) throws SmApiException {
        // The role is assigned first; a provisioning directory is then handed the role's friendly
        // name, not its unique name, and its messages are returned.
        assignRole(role);
        return provisioning() == null ? new Vector() : provisioning().changeRole(this, role.getFriendlyName(), true, addAccounts, operationId);
    }

    public Vector removeFromRoleMembership(ProvisioningRole role, boolean deleteAccounts, String operationId) throws SmApiException {
        removeFromRole(role);
        return provisioning() == null ? new Vector() : provisioning().changeRole(this, role.getFriendlyName(), false, deleteAccounts, operationId);
    }

    /** Makes the user a member of the provisioning role without synchronizing accounts. */
    public Vector makeProvisioningRoleMemberWithNoSync(ProvisioningRole role, String operationId) throws SmApiException {
        // The same as makeRoleMember with addAccounts false.
        return makeRoleMember(role, false, operationId);
    }

    public Vector removeProvisioningRoleMemberWithNoSync(ProvisioningRole role, String operationId) throws SmApiException {
        return removeFromRoleMembership(role, false, operationId);
    }

    public void bindRoleGrantRights(Role role) throws SmApiException {
        // The role's unique name goes into "roleAdmin", which isRoleAdministrator checks before
        // asking the policy engine.
        directAdd(ROLE_ADMIN, role.getUniqueName());
    }

    public void unbindRoleGrantRights(Role role) throws SmApiException {
        directRemove(ROLE_ADMIN, role.getUniqueName());
    }

    public void makeRoleAdministrator(ProvisioningRole role) throws SmApiException {
        bindRoleGrantRights(role);
    }

    public void removeFromRoleAdministration(ProvisioningRole role) throws SmApiException {
        unbindRoleGrantRights(role);
    }

    // ---- objects owned or administered

    private List<ManagedObject> objects(ObjectType type, ScopeRule rule) throws SmApiException {
        List<ManagedObject> ret = new ArrayList<ManagedObject>();
        ImsEnvironment env = getImsEnvironment();
        // No environment, or no provider for the type, gives an empty list; a null rule searches
        // every object of the type.
        ManagedObjectProvider p = env == null ? null : env.getManagedObjectProvider(type);
        if (p != null)
            ret.addAll(p.findManagedObjects(rule != null ? rule : new ScopeRule(new MatchAll(), type), null));
        return ret;
    }

    public List<? extends Ownable> getObjectsOwner(ObjectType type, ScopeRule rule) throws SmApiException {
        List<Ownable> ret = new ArrayList<Ownable>();
        // Objects that are not Ownable are skipped, and so is each one the policy engine does not
        // report as owned by this user.
        for (ManagedObject mo : objects(type, rule))
            if (mo instanceof Ownable && PolicyEngine.isOwner(getImsEnvironment(), this, (Ownable) mo))
                ret.add((Ownable) mo);
        return ret;
    }

    private List<Administerable> administered(ObjectType type, ScopeRule rule, boolean members, boolean admins) throws SmApiException {
        List<Administerable> ret = new ArrayList<Administerable>();
        // The two flags go straight to PolicyEngine.isAdministrator: getObjectsAdmin passes
        // neither, the assign-rights query only the first, and the delegate-rights query only the
        // second.
        for (ManagedObject mo : objects(type, rule))
            if (mo instanceof Administerable && PolicyEngine.isAdministrator(getImsEnvironment(), this, (Administerable) mo, members, admins))
                ret.add((Administerable) mo);
        return ret;
    }

    public List<? extends Administerable> getObjectsAdmin(ObjectType type, ScopeRule rule) throws SmApiException {
        return administered(type, rule, false, false);
    }

    public List<? extends Administerable> getObjectsAdminsWithAsignRights(ObjectType type) throws SmApiException {
        return administered(type, null, true, false);
    }

    public List<? extends Administerable> getObjectsAdminsWithDelegateRights(ObjectType type) throws SmApiException {
        return administered(type, null, false, true);
    }

    // ---- accounts: they live on the provisioning server of a provisioning directory

    /** The user's directory when it is a provisioning server's user store, else null. */
    private ProvisioningDirectoryImpl provisioning() {
        // Every account method here returns nothing or does nothing when this is null.
        return _dsDir instanceof ProvisioningDirectoryImpl ? (ProvisioningDirectoryImpl) _dsDir : null;
    }

    /** Stores the user; in a provisioning directory also its global user (enabled state, accounts suspended). */
    public Object modifyObject(Hashtable extraProps) throws SmApiException {
        // The user is stored first. Only then does a provisioning directory get the global user,
        // with the operation id taken from the "eTUseOperationID" extra property when one is
        // given.
        Object ret = super.modifyObject(extraProps);
        if (provisioning() != null)
            provisioning().storeUser(this, extraProps == null ? null : (String) extraProps.get("eTUseOperationID"));
        return ret;
    }

    /** The user's cached authorizations are flushed here and on the other servers. */
    protected void changed() throws SmApiException {
        // The superclass handling runs first, even without an environment.
        super.changed();
        if (getImsEnvironment() == null)
            return;
        // The cache is keyed by the environment's unique name and the user's unique name; every
        // registered notifier is then told, so their caches drop the user too.
        AuthorizationCacheManager.flushUser(getImsEnvironment().getUniqueName(), getUniqueName());
        for (DirAndEnvCacheNotifier n : DirAndEnvCache.getNotifiers())
            n.notifyFlushUser(this);
    }

    /** Deletes the user; in a provisioning directory also its accounts and global user. */
    public void delete() throws SmApiException {
        // The provisioning side is deleted before the user itself, and only for a user that was
        // persisted.
        if (provisioning() != null && persisted())
            provisioning().deleteUser(this, null);
        super.delete();
    }

    public Vector getAccounts() throws SmApiException {
        // The two-argument form ignores both flags and returns this same result.
        return provisioning() == null ? new Vector() : provisioning().getAccounts(this);
    }

    public Vector getAccounts(boolean arg0, boolean arg1) throws SmApiException {
        return getAccounts();
    }

    public void setAddAccountSynched(boolean synched) throws SmApiException {
        addAccountSynched = synched;
    }

    public void synchChangesWithAccounts(boolean arg0) throws SmApiException {
        synchAttributesWithAccounts(null);
    }

    /** Copies the attributes (all mapped ones when null) to the accounts, under their provisioning names. */
    public void synchAttributesWithAccounts(Vector attributeNames) throws SmApiException {
        if (provisioning() == null || getImsEnvironment() == null)
            return;
        // A Hashtable rejects null values, which is why attributes without a value are skipped
        // below.
        Map<String, Object> values = new Hashtable<String, Object>();
        Map mappings = getImsEnvironment().getEnvironmentSettingsProvider().getProvisioningDefinition().getAttributeMappings();
        // Mapping keys are user attribute names and values are provisioning names. E.g. with a
        // mapping from %FULL_NAME% to a provisioning name, the full name goes to the accounts
        // under that provisioning name; a non-null attributeNames limits which keys are copied.
        for (Object name : mappings.keySet())
            if ((attributeNames == null || attributeNames.contains(name)) && getAttribute((String) name) != null)
                values.put((String) mappings.get(name), getAttribute((String) name));
        provisioning().updateAccounts(this, values, null);
    }

    public void synchEnabledStateWithAccounts() throws SmApiException {
        synchEnabledStateWithAccounts(null);
    }

    public Vector synchEnabledStateWithAccounts(String operationId) throws SmApiException {
        // Stores the global user again, which carries the enabled state; this is the same call
        // modifyObject makes.
        return provisioning() == null ? new Vector() : provisioning().storeUser(this, operationId);
    }

    public Vector synchPasswordWithAccounts(String operationId) throws SmApiException {
        return synchPasswordWithAccounts(operationId, false);
    }

    public Vector synchPasswordWithAccounts(String operationId, boolean selfChange) throws SmApiException {
        Map<String, Object> values = new Hashtable<String, Object>();
        // The password goes to the accounts under the provisioning name "password".
        values.put("password", getAttribute("%PASSWORD%"));
        return provisioning() == null ? new Vector() : provisioning().updateAccounts(this, values, operationId);
    }

    public Vector synchProvisioningRolesAddAccounts(String operationId) throws SmApiException {
        return synchProvisioningRolesAddAccounts(operationId, getProvisioningRolesMember());
    }

    public Vector synchProvisioningRolesAddAccounts(String operationId, Vector roles) throws SmApiException {
        Vector messages = new Vector();
        // Each role is sent to changeRole with both add flags true, and the messages are
        // collected; without a provisioning directory the result is empty.
        for (Object role : roles)
            if (provisioning() != null)
                messages.addAll(provisioning().changeRole(this, ((ProvisioningRole) role).getFriendlyName(), true, true, operationId));
        return messages;
    }

    /** Brings the accounts in line with the roles the global user holds. */
    public Vector synchProvisioningRolesDeleteAccounts(String operationId) throws SmApiException {
        // A null role name with add false and delete-accounts true is passed, so the directory
        // works from the roles the global user already holds.
        return provisioning() == null ? new Vector() : provisioning().changeRole(this, null, false, true, operationId);
    }
}
