/*
 * Implements directory groups whose member and administrator lists hold DNs that are read from the
 * DirectoryStore once the group is persisted. The names helper walks those DNs and keeps entries
 * of the wanted type. With nested on, it recurses into member groups through a shared visited set.
 * load then turns the collected DNs into managed objects through the provider for that type.
 * groupsHolding searches the other way, from a DN to the groups that hold it. Adds and removes go
 * to the store at once through directAdd and directRemove. Dynamic groups parse their LDAP URL,
 * and matches tests the URL's filter against each user entry.
 */
package com.talbevel.llsdk6.imsimpl.managedobject;

import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.managedobject.Group;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.type.GroupAdministratorType;
import com.talbevel.llsdk6.imsapi.type.GroupMembershipType;
import com.talbevel.llsdk6.imsapi.type.GroupReturnType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.utility.TSContext;
import com.talbevel.llsdk6.imsimpl.directory.DirectoryStore;
import com.talbevel.llsdk6.imsimpl.directory.ImsDirectoryImpl;
import com.talbevel.llsdk6.imsimpl.provider.DirectoryProviderBase;
import com.talbevel.llsdk6.imsimpl.securityengine.PolicyEngine;
import com.talbevel.sdk.apiutil.SmApiException;

import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * A group of a directory. Its members (%GROUP_MEMBERSHIP%) and administrators (%GROUP_ADMIN%)
 * are the unique names of users and groups; nested groups give their users to the groups that
 * hold them. A dynamic group also holds the users that its LDAP URL query
 * (%DYNAMIC_GROUP_MEMBERSHIP%, ldap:///base??scope?filter) finds.
 */
public class GroupImpl extends DSManagedObjectImpl implements Group {

    private static final long serialVersionUID = 1L;

    /**
     * These are well-known names; every store lookup maps them through toPhysical to the stored
     * attribute name.
     */
    static final String MEMBERS = "%GROUP_MEMBERSHIP%";
    static final String ADMINS = "%GROUP_ADMIN%";

    public GroupImpl(ImsDirectoryImpl dir, ImsEnvironment env, String uniqueName, Map props, AttributeRightsCollection arc) {
        super(ObjectType.GROUP, dir, env, uniqueName, props, arc);
    }

    public GroupImpl(Organization org, ImsDirectoryImpl dir, ImsEnvironment env, Map props, AttributeRightsCollection arc) {
        super(org, ObjectType.GROUP, dir, env, props, arc);
    }

    protected DSManagedObjectImpl newInstance(String uniqueName, Organization org, Map props, AttributeRightsCollection arc) {
        // The new object shares this group's provider, so its getProvider returns the same
        // provider without looking it up again.
        GroupImpl g = uniqueName != null ? new GroupImpl(_dsDir, _env, uniqueName, props, arc) : new GroupImpl(org, _dsDir, _env, props, arc);
        g._provider = _provider;
        return g;
    }

    protected String getFriendlyNameAttribute() {
        return "%GROUP_NAME%";
    }

    // ---- reading related entries

    private static DirectoryProviderBase provider(ImsDirectoryImpl dir, ObjectType type) {
        // Any type other than USER or GROUP maps to the organization provider.
        return (DirectoryProviderBase) (type == ObjectType.USER ? dir.getUserProvider()
            : type == ObjectType.GROUP ? dir.getGroupProvider() : dir.getOrganizationProvider());
    }

    /** The entries whose unique names are the values, of the type, with the attributes named. */
    private Vector<ManagedObject> load(Vector<String> names, ObjectType type, Enumeration attributeNames) throws SmApiException {
        return provider(_dsDir, type).loadEntries(names, type, attributeNames, _env);
    }

    /** The stored values of the attribute of this group. */
    private Vector<String> stored(String attribute) throws SmApiException {
        // A persisted group reads its current entry from the store, so values written there by
        // directAdd on other objects are seen. The key is the lowercased physical name, which
        // matches how storedValues writes keys.
        DirectoryStore.Entry e = persisted() ? getStore().read(getUniqueName()) : null;
        Vector<String> v = e == null ? null : e.values.get(getDefinition().toPhysical(attribute).toLowerCase());
        // A persisted group whose entry lacks the attribute gets an empty vector. Only a group not
        // created yet falls back to the values it holds itself.
        if (v == null)
            v = !persisted() && containsAttribute(attribute) ? getAttributeMultiValue(attribute) : new Vector<String>();
        return v;
    }

    /**
     * The groups that hold the unique name in the attribute (members or admins); with recursive,
     * also the groups that hold those groups as members.
     */
    static Vector<Group> groupsHolding(ImsDirectoryImpl dir, ImsEnvironment env, String uniqueName, String attribute,
            Enumeration attributeNames, boolean recursive) throws SmApiException {
        String physical = dir.getDefinition(ObjectType.GROUP).toPhysical(attribute);
        // findByValue returns the groups whose physical attribute holds the DN; the LinkedHashSet
        // keeps first-found order and drops repeats.
        Set<String> found = new LinkedHashSet<String>(dir.getStore().findByValue(ObjectType.GROUP, physical, uniqueName));
        if (recursive) {
            Vector<String> todo = new Vector<String>(found);
            String memberAttr = dir.getDefinition(ObjectType.GROUP).toPhysical(MEMBERS);
            // This is a breadth-first walk over member links. A parent equal to the starting DN is
            // skipped, and found.add is false for a group already seen, so cycles end. Example: G1
            // holds U, G2 holds G1, G1 holds G2. found starts as {G1}; G1 yields G2; G2 yields G1,
            // already found, so the result is {G1, G2}.
            while (!todo.isEmpty())
                for (String parent : dir.getStore().findByValue(ObjectType.GROUP, memberAttr, todo.remove(0)))
                    if (!parent.equalsIgnoreCase(uniqueName) && found.add(parent))
                        todo.add(parent);
        }
        return provider(dir, ObjectType.GROUP).loadEntries(new Vector<String>(found), ObjectType.GROUP, attributeNames, env);
    }

    /** The unique names of the entries of the type among the values of the attribute; with nested, also those of nested groups. */
    private Vector<String> names(String attribute, ObjectType type, boolean nested, Set<String> visited) throws SmApiException {
        Vector<String> ret = new Vector<String>();
        // The visited set is keyed by lowercased DN and shared by the whole recursion, so a group
        // reached a second time, as in a cycle, adds nothing.
        if (!visited.add(getUniqueName().toLowerCase()))
            return ret;
        for (String dn : stored(attribute)) {
            DirectoryStore.Entry e = getStore().read(dn);
            // DNs that have no entry in the store are skipped without error.
            if (e == null)
                continue;
            // The entry's stored type decides the match. The entry's own uniqueName spelling is
            // kept, and contains compares case-sensitively.
            if (e.type == type && !ret.contains(e.uniqueName))
                ret.add(e.uniqueName);
            if (nested && e.type == ObjectType.GROUP) {
                // A GroupImpl with no properties is built only to read the nested group's stored
                // members. Recursion always follows MEMBERS, even when the walk started from
                // ADMINS.
                GroupImpl g = new GroupImpl(_dsDir, _env, e.uniqueName, null, null);
                // This keeps the group's own DN out of the result when a nested group lists it
                // back.
                for (String n : g.names(MEMBERS, type, true, visited))
                    if (!ret.contains(n) && !n.equalsIgnoreCase(getUniqueName()))
                        ret.add(n);
            }
        }
        return ret;
    }

    // ---- members

    /** The direct members of the type that the administrator may run the task on (all when either is null). */
    public Vector getMembers(ObjectType type, Enumeration attributeNames, AdminTask task, User admin) throws SmApiException {
        // Only direct members are gathered here. PolicyEngine.isInScope filters them only when the
        // task, the admin and the environment are all set.
        Vector<ManagedObject> members = load(names(MEMBERS, type, false, new LinkedHashSet<String>()), type, attributeNames);
        if (task == null || admin == null || getImsEnvironment() == null)
            return members;
        Vector ret = new Vector();
        for (ManagedObject mo : members)
            if (PolicyEngine.isInScope(getImsEnvironment(), admin, task, mo))
                ret.add(mo);
        return ret;
    }

    public Vector getMembers(ObjectType type, Enumeration attributeNames, GroupMembershipType membershipType) throws SmApiException {
        if (membershipType == null)
            membershipType = type == ObjectType.GROUP ? GroupMembershipType.MEMBER_GROUPS : GroupMembershipType.MEMBER_USERS;
        switch (membershipType) {
        case MEMBER_USERS:
            return load(names(MEMBERS, ObjectType.USER, false, new LinkedHashSet<String>()), ObjectType.USER, attributeNames);
        case NESTED_USERS: {
            Vector<String> all = names(MEMBERS, ObjectType.USER, true, new LinkedHashSet<String>());
            // NESTED_USERS is the nested walk minus the direct users, so a user who is both direct
            // and nested is dropped.
            all.removeAll(names(MEMBERS, ObjectType.USER, false, new LinkedHashSet<String>()));
            return load(all, ObjectType.USER, attributeNames);
        }
        case DYNAMIC_USERS:
            return load(dynamicMembers(), ObjectType.USER, attributeNames);
        case ALL_USERS: {
            Vector<String> all = names(MEMBERS, ObjectType.USER, true, new LinkedHashSet<String>());
            // Dynamic members are merged in, skipping exact-string duplicates of the nested walk.
            for (String n : dynamicMembers())
                if (!all.contains(n))
                    all.add(n);
            return load(all, ObjectType.USER, attributeNames);
        }
        case MEMBER_GROUPS:
            return load(names(MEMBERS, ObjectType.GROUP, false, new LinkedHashSet<String>()), ObjectType.GROUP, attributeNames);
        // Every other membership type returns member groups together with the groups nested in
        // them.
        default:
            return load(names(MEMBERS, ObjectType.GROUP, true, new LinkedHashSet<String>()), ObjectType.GROUP, attributeNames);
        }
    }

    /** The members of the type in the scope of the context's administrator and task, with the attributes asked. */
    public Vector getMembers(TSContext context, ObjectType type, AttributeRightsCollection requestedAttrs) throws SmApiException {
        Enumeration names = requestedAttrs == null ? null : requestedAttrs.getAttributes();
        // Without a context, the call returns direct members of the type with no scope filter.
        if (context == null)
            return getMembers(type, names, type == ObjectType.GROUP ? GroupMembershipType.MEMBER_GROUPS : GroupMembershipType.MEMBER_USERS);
        return getMembers(type, names, context.getTask(), context.getAdministrator());
    }

    /** All users of the group: direct, nested and dynamic. */
    public Vector getUsers(Enumeration attributeNames) throws SmApiException {
        return getMembers(ObjectType.USER, attributeNames, GroupMembershipType.ALL_USERS);
    }

    public Vector getGroups(Enumeration attributeNames) throws SmApiException {
        return getGroups(attributeNames, GroupReturnType.MEMBER_GROUPS);
    }

    /** The groups that hold this group as a member (directly or, ALL_GROUPS, through other groups). */
    public Vector getGroups(Enumeration attributeNames, GroupReturnType returnType) throws SmApiException {
        // Only ALL_GROUPS turns on the recursive search; any other return type gives the direct
        // holders only.
        return groupsHolding(_dsDir, _env, getUniqueName(), MEMBERS, attributeNames, returnType == GroupReturnType.ALL_GROUPS);
    }

    /**
     * Membership is stored on the other group: this group's DN is written at once into that
     * group's member attribute, so the argument must be a GroupImpl.
     */
    public void addToGroup(Group group) throws SmApiException {
        ((GroupImpl) group).directAdd(MEMBERS, getUniqueName());
    }

    public void removeFromGroup(Group group) throws SmApiException {
        ((GroupImpl) group).directRemove(MEMBERS, getUniqueName());
    }

    // ---- administrators

    public Vector getAdmins(Enumeration attributeNames) throws SmApiException {
        return getAdmins(ObjectType.USER, attributeNames, GroupAdministratorType.ADMIN_USERS);
    }

    public Vector getAdmins(TSContext context, AttributeRightsCollection requestedAttrs) throws SmApiException {
        // Unlike the Enumeration overload, this one uses ALL_ADMINS, so users of admin groups are
        // included. Without a task, the result is not filtered.
        Vector admins = getAdmins(ObjectType.USER, requestedAttrs == null ? null : requestedAttrs.getAttributes(),
            GroupAdministratorType.ALL_ADMINS);
        if (context == null || context.getTask() == null || getImsEnvironment() == null)
            return admins;
        Vector ret = new Vector();
        for (Object mo : admins)
            if (PolicyEngine.isInScope(getImsEnvironment(), context.getAdministrator(), context.getTask(), (ManagedObject) mo))
                ret.add(mo);
        return ret;
    }

    /**
     * ADMIN_USERS: the users named as administrators; ADMIN_GROUPS: the groups named; ALL_ADMINGROUPS:
     * those groups and the groups nested in them; ALL_ADMINS: the users named and the users of the
     * administrator groups.
     */
    public Vector getAdmins(ObjectType type, Enumeration attributeNames, GroupAdministratorType adminType) throws SmApiException {
        if (adminType == null)
            adminType = GroupAdministratorType.ADMIN_USERS;
        switch (adminType) {
        case ADMIN_USERS:
            return load(names(ADMINS, ObjectType.USER, false, new LinkedHashSet<String>()), ObjectType.USER, attributeNames);
        case ADMIN_GROUPS:
            return load(names(ADMINS, ObjectType.GROUP, false, new LinkedHashSet<String>()), ObjectType.GROUP, attributeNames);
        case ALL_ADMINGROUPS: {
            Vector<String> groups = names(ADMINS, ObjectType.GROUP, false, new LinkedHashSet<String>());
            // The loop iterates a copy because groups grows inside it. Each nested walk uses a
            // fresh visited set, so a shared subgroup may be walked more than once but is added
            // only once.
            for (String g : new Vector<String>(groups))
                for (String n : new GroupImpl(_dsDir, _env, g, null, null).names(MEMBERS, ObjectType.GROUP, true, new LinkedHashSet<String>()))
                    if (!groups.contains(n))
                        groups.add(n);
            return load(groups, ObjectType.GROUP, attributeNames);
        }
        default: {
            // ALL_ADMINS and any other value: the users named directly, plus every direct or
            // nested user of each named admin group.
            Vector<String> users = names(ADMINS, ObjectType.USER, false, new LinkedHashSet<String>());
            for (String g : names(ADMINS, ObjectType.GROUP, false, new LinkedHashSet<String>()))
                for (String n : new GroupImpl(_dsDir, _env, g, null, null).names(MEMBERS, ObjectType.USER, true, new LinkedHashSet<String>()))
                    if (!users.contains(n))
                        users.add(n);
            return load(users, ObjectType.USER, attributeNames);
        }
        }
    }

    public void addAdmin(User admin) throws SmApiException {
        // Admin users and admin groups share one attribute; each entry's stored type later decides
        // which admin list a DN appears in.
        directAdd(ADMINS, admin.getUniqueName());
    }

    public void removeAdmin(User admin) throws SmApiException {
        directRemove(ADMINS, admin.getUniqueName());
    }

    public void addAdminGroup(Group admin) throws SmApiException {
        directAdd(ADMINS, admin.getUniqueName());
    }

    public void removeAdminGroup(Group admin) throws SmApiException {
        directRemove(ADMINS, admin.getUniqueName());
    }

    // ---- dynamic membership

    /** The unique names of the users that the group's LDAP URL query finds. */
    private Vector<String> dynamicMembers() throws SmApiException {
        Vector<String> ret = new Vector<String>();
        // Only the first value of the query attribute is used.
        Vector<String> q = stored("%DYNAMIC_GROUP_MEMBERSHIP%");
        if (q.isEmpty() || q.get(0).trim().length() == 0)
            return ret;
        String url = q.get(0).trim();
        int slash = url.indexOf('/', url.indexOf("//") + 2);
        // Limit -1 keeps empty fields, giving ["ou=Sales,o=root", "", "sub", "(cn=a*)"]; the
        // attributes field, parts[1], is not used.
        String[] parts = (slash < 0 ? "" : url.substring(slash + 1)).split("\\?", -1);
        try {
            String base = URLDecoder.decode(parts[0], "UTF-8");
            // An empty scope becomes "base". Only "one" limits listing to direct children; any
            // other scope, base included, lists the whole subtree below the base.
            String scope = parts.length > 2 && parts[2].length() > 0 ? parts[2].toLowerCase() : "base";
            // Each '+' is turned into %2B before decoding so it survives as a literal plus instead
            // of becoming a space. A missing filter becomes (objectClass=*), which matches every
            // listed user.
            String filter = parts.length > 3 && parts[3].length() > 0 ? URLDecoder.decode(parts[3].replace("+", "%2B"), "UTF-8") : "(objectClass=*)";
            // An empty base passes null to list.
            Vector<String> candidates = getStore().list(ObjectType.USER, base.length() == 0 ? null : base, !"one".equals(scope));
            for (String dn : candidates) {
                DirectoryStore.Entry e = getStore().read(dn);
                if (e != null && matches(filter.trim(), e))
                    ret.add(e.uniqueName);
            }
        } catch (Exception e) {
            // Any parse or store failure is logged, and the names matched so far are returned
            // instead of an exception.
            logger.error("Bad dynamic query of group " + getUniqueName() + ": " + url, e);
        }
        return ret;
    }

    /** Evaluates an LDAP filter ((&..), (|..), (!..), (a=v) with * wildcards, (a=*)) on the entry. */
    private boolean matches(String f, DirectoryStore.Entry e) {
        // One pair of outer parentheses is stripped, and then the first character picks the
        // operator.
        if (f.startsWith("(") && f.endsWith(")"))
            f = f.substring(1, f.length() - 1).trim();
        char op = f.isEmpty() ? ' ' : f.charAt(0);
        if (op == '&' || op == '|' || op == '!') {
            Vector<String> subs = new Vector<String>();
            int depth = 0, start = -1;
            // This collects top-level sub-filters by parenthesis depth, and text between them is
            // ignored. "&(a=1)(|(b=2)(c=3))" yields "(a=1)" and "(|(b=2)(c=3))".
            for (int i = 1; i < f.length(); i++) {
                if (f.charAt(i) == '(' && depth++ == 0)
                    start = i;
                else if (f.charAt(i) == ')' && --depth == 0)
                    subs.add(f.substring(start, i + 1));
            }
            // NOT uses only its first sub-filter and is false when there is none.
            if (op == '!')
                return !subs.isEmpty() && !matches(subs.get(0), e);
            // OR returns true at the first match and AND returns false at the first miss.
            // Otherwise AND gives true and OR false, so an empty (&) is true and an empty (|) is
            // false.
            for (String s : subs)
                if (matches(s, e) == (op == '|'))
                    return op == '|';
            return op == '&';
        }
        int eq = f.indexOf('=');
        // A term with no '=', or with '=' first, matches nothing.
        if (eq <= 0)
            return false;
        String attr = f.substring(0, eq).trim();
        // The value is lowercased, and stored values are lowercased before matching, so comparison
        // ignores case.
        String value = f.substring(eq + 1).trim().toLowerCase();
        // objectClass is checked against the user definition's object class, not against the
        // entry's values.
        if ("objectclass".equalsIgnoreCase(attr))
            return "*".equals(value) || value.equalsIgnoreCase(_dsDir.getDefinition(ObjectType.USER).getObjectClass());
        // Filter attribute names pass through the user definition's toPhysical, so well-known
        // names work in filters.
        Vector<String> values = e.values.get(_dsDir.getDefinition(ObjectType.USER).toPhysical(attr).toLowerCase());
        if (values == null)
            return false;
        // Each * becomes .* between \Q and \E quotes, and everything else is literal. "a*" becomes
        // \Qa\E.*\Q\E, matching any value that starts with "a", and "*" matches any value present.
        // String.matches requires the whole value to match.
        String regex = ("\\Q" + value.replace("*", "\\E.*\\Q") + "\\E");
        for (String v : values)
            if (v.toLowerCase().matches(regex))
                return true;
        return false;
    }
}
