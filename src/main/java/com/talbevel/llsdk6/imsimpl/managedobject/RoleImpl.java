/*
 * Keeps a role's flags, task list and policies as attributes of one stored object, each policy as
 * an XML value matched by the id inside it. Policies created through the role sit in an in-memory
 * live list that the policy getters prefer over the stored XML. Callers therefore get the same
 * object back, and their edits reach storage when createPersistedObject or modifyPersistedObject
 * runs writePolicies before the base store. Task changes are written at once only for an already
 * stored role, while policy changes on a stored role wait for its next store. Each store ends by
 * flushing the cached memberships for this role's type.
 */
package com.talbevel.llsdk6.imsimpl.managedobject;

import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.collections.ChangeActionCollection;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.Task;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.policy.AdminPolicy;
import com.talbevel.llsdk6.imsapi.policy.MembershipPolicy;
import com.talbevel.llsdk6.imsapi.policy.OwnerPolicy;
import com.talbevel.llsdk6.imsapi.policy.rule.MemberRule;
import com.talbevel.llsdk6.imsapi.policy.rule.ScopeRule;
import com.talbevel.llsdk6.imsapi.provider.ManagedObjectProvider;
import com.talbevel.llsdk6.imsapi.type.AuthorizationType;
import com.talbevel.llsdk6.imsapi.type.ChangeRuleType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsimpl.environment.StoredObjectImpl;
import com.talbevel.llsdk6.imsimpl.policy.AdminPolicyImpl;
import com.talbevel.llsdk6.imsimpl.policy.MembershipPolicyImpl;
import com.talbevel.llsdk6.imsimpl.policy.OwnerPolicyImpl;
import com.talbevel.llsdk6.imsimpl.policy.PolicyAttributes;
import com.talbevel.llsdk6.imsimpl.policy.PolicyImpl;
import com.talbevel.llsdk6.imsimpl.provider.DirectoryProviderBase;
import com.talbevel.llsdk6.imsimpl.securityengine.AuthorizationCacheManager;
import com.talbevel.llsdk6.imsimpl.securityengine.PolicyEngine;
import com.talbevel.sdk.apiutil.SmApiException;

import java.text.ParseException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

/**
 * A role kept in the object store: its flags, custom fields, tasks (their unique names in
 * "tasks") and its membership, admin and owner policies, each kept as one value of the role's
 * policy attribute. The policies created through the role are written again whenever the role is
 * stored, so changes made to them afterwards are kept. Members, administrators and owners are the
 * users the policies' member rules match (through the security engine), and the users the role
 * was assigned to directly. Its change actions are kept as PolicyAttributes keeps them.
 */
public abstract class RoleImpl extends StoredObjectImpl implements com.talbevel.llsdk6.imsapi.managedobject.Role {

    private static final long serialVersionUID = 1L;

    public static final String ATTR_DESCRIPTION = "description";
    public static final String ATTR_ENABLED = "enabled";
    public static final String ATTR_ASSIGNABLE = "assignable";
    public static final String ATTR_ADMIN_ASSIGNABLE = "adminassignable";
    public static final String ATTR_ALLOW_DUPLICATE_CUSTOM = "allowduplicatecustom";
    public static final String ATTR_TASKS = "tasks";

    /** The policies handed out by this role, written again each time it is stored. */
    private transient Vector<PolicyImpl> livePolicies = new Vector<PolicyImpl>();

    protected RoleImpl(ObjectType type, ImsEnvironment env, ManagedObjectProvider provider, String uniqueName, Map props) {
        super(type, env, provider, uniqueName, props, null);
    }

    // ---- flags and fields

    public String getRoleDescription() {
        return str(ATTR_DESCRIPTION);
    }

    public void setRoleDescription(String description) throws SmApiException {
        set(ATTR_DESCRIPTION, description);
    }

    public boolean isRoleEnabled() throws SmApiException {
        return bool(ATTR_ENABLED);
    }

    public void enableRole(boolean enable) throws SmApiException {
        set(ATTR_ENABLED, enable);
    }

    public boolean isRoleAssignable() throws SmApiException {
        return bool(ATTR_ASSIGNABLE);
    }

    public void setRoleAssignable(boolean assignable) throws SmApiException {
        set(ATTR_ASSIGNABLE, assignable);
    }

    public boolean isRoleAdminAssignable() throws SmApiException {
        return bool(ATTR_ADMIN_ASSIGNABLE);
    }

    public void setRoleAdminAssignable(boolean adminAssignable) throws SmApiException {
        set(ATTR_ADMIN_ASSIGNABLE, adminAssignable);
    }

    /**
     * Reads the same attribute as isRoleAssignable but without declaring SmApiException.
     */
    public boolean isAssignable() {
        return bool(ATTR_ASSIGNABLE);
    }

    public boolean isAdminAssignable() {
        return bool(ATTR_ADMIN_ASSIGNABLE);
    }

    public void setAdminAssignable(boolean b) {
        // Unlike setRoleAdminAssignable, a failure is logged and swallowed, so callers cannot tell
        // whether the flag changed.
        try {
            set(ATTR_ADMIN_ASSIGNABLE, b);
        } catch (SmApiException e) {
            logger.error("Cannot set adminassignable of " + getUniqueName(), e);
        }
    }

    public boolean getAllowDuplicateCustom() throws SmApiException {
        return bool(ATTR_ALLOW_DUPLICATE_CUSTOM);
    }

    public void setAllowDuplicateCustom(boolean allow) throws SmApiException {
        set(ATTR_ALLOW_DUPLICATE_CUSTOM, allow);
    }

    public String getCustomField(CustomFieldId id) throws SmApiException {
        // The attribute name is the constant's name in lower case, so a constant named FIELD3
        // would read attribute field3; setCustomField uses the same mapping.
        return str(id.name().toLowerCase());
    }

    public void setCustomField(CustomFieldId id, String value) throws SmApiException {
        set(id.name().toLowerCase(), value);
    }

    // ---- tasks

    /** The type of the tasks the role grants. */
    protected ObjectType getTaskType() {
        // Access roles grant access tasks; every other role type is treated as granting admin
        // tasks.
        return _getObjectType() == ObjectType.ACCESS_ROLE ? ObjectType.ACCESS_TASK : ObjectType.ADMIN_TASK;
    }

    public Vector getTasks() throws SmApiException {
        Vector ret = new Vector();
        ManagedObjectProvider p = getImsEnvironment() == null ? null : getImsEnvironment().getManagedObjectProvider(getTaskType());
        // Without an environment or a provider for the task type, the role reports no tasks rather
        // than failing.
        if (p == null)
            return ret;
        for (Object name : getAttributeMultiValue(ATTR_TASKS)) {
            Object task = null;
            // A lookup that throws is treated like a missing task: the exception is dropped and
            // the name is only logged, so one bad entry does not hide the others. The result keeps
            // the stored name order.
            try {
                task = p.getManagedObject((String) name, null);
            } catch (SmApiException e) {
            }
            // a deleted task is left out
            if (task != null)
                ret.add(task);
            else
                logger.warn("Task " + name + " of role " + getFriendlyName() + " not found");
        }
        return ret;
    }

    public void addTasks(Task[] tasks) throws SmApiException {
        Vector names = getAttributeMultiValue(ATTR_TASKS);
        // Tasks are compared by unique name, so a task already listed or repeated within the array
        // is added once; new names go to the end.
        for (Task t : tasks)
            if (!names.contains(t.getUniqueName()))
                names.add(t.getUniqueName());
        storeTasks(names);
    }

    /** Sets the task list, stored at once when the role is stored already. */
    private void storeTasks(Vector names) throws SmApiException {
        setAttributeMultiValue(ATTR_TASKS, names);
        // An unstored role only changes its attribute here; the list reaches storage when the role
        // itself is created.
        if (persisted())
            modifyObject();
    }

    public void removeTasks(Task[] tasks) throws SmApiException {
        Vector names = getAttributeMultiValue(ATTR_TASKS);
        // Vector.remove drops only the first matching name, which is enough while addTasks keeps
        // names unique; names not present are ignored.
        for (Task t : tasks)
            names.remove(t.getUniqueName());
        storeTasks(names);
    }

    /** Stores the role with the tasks as its whole task list. */
    public Object modifyObject(Task[] tasks) throws SmApiException {
        // Emptying the list first makes the array the complete task list; an empty array leaves
        // the role with no tasks.
        setAttributeMultiValue(ATTR_TASKS, new Vector());
        addTasks(tasks);
        return modifyObject();
    }

    // ---- members, administrators, owners

    /** The users of the environment's directory, with the attributes named (all when null). */
    private Vector<User> users(Enumeration attributeNames) throws SmApiException {
        // The cast requires the directory's user provider to be a DirectoryProviderBase, and
        // unlike getTasks this needs a non-null environment. The null scope rule puts no scope
        // filter on the search.
        DirectoryProviderBase up = (DirectoryProviderBase) getImsEnvironment().getImsDirectory().getUserProvider();
        return up.findManagedObjects((ScopeRule) null, attributeNames == null ? null
            : AttributeRightsCollection.getAttributeRightsCollection(up.getDefinition(), attributeNames));
    }

    public Vector getMembers(Enumeration attributeNames) throws SmApiException {
        Vector ret = new Vector();
        // Each user decides membership itself through isRoleMember, so the cost grows with the
        // size of the whole directory.
        for (User u : users(attributeNames))
            if (u.isRoleMember(this))
                ret.add(u);
        return ret;
    }

    public Vector getAdministrators(AttributeRightsCollection attribs) throws SmApiException {
        Vector ret = new Vector();
        // A null rights collection becomes a null name list, which users() passes on as null
        // attribute rights.
        for (User u : users(attribs == null ? null : attribs.getAttributes()))
            if (u.isRoleAdministrator(this))
                ret.add(u);
        return ret;
    }

    public Vector getOwners(AttributeRightsCollection attribs) throws SmApiException {
        Vector ret = new Vector();
        // Ownership is judged by the policy engine rather than by the user object, unlike members
        // and administrators.
        for (User u : users(attribs == null ? null : attribs.getAttributes()))
            if (PolicyEngine.isOwner(getImsEnvironment(), u, this))
                ret.add(u);
        return ret;
    }

    // ---- policies

    private Vector policies(String attribute) throws SmApiException {
        Vector ret = new Vector();
        for (Object xml : getAttributeMultiValue(attribute)) {
            // Each stored value is XML whose id entry names the policy. A live policy with that id
            // wins over the stored text, so edits not yet stored are visible and the same object
            // comes back each time.
            PolicyImpl p = live((String) PolicyImpl.unmarshall((String) xml).get("id"));
            // Without a live match a fresh object is parsed from the XML. The membership and admin
            // attributes map to their own classes, and any other attribute maps to
            // OwnerPolicyImpl.
            if (p == null)
                p = MembershipPolicyImpl.OWNER_ATTRIBUTE.equals(attribute) ? new MembershipPolicyImpl(this, (String) xml)
                    : AdminPolicyImpl.OWNER_ATTRIBUTE.equals(attribute) ? new AdminPolicyImpl(this, (String) xml)
                    : new OwnerPolicyImpl(this, (String) xml, true);
            ret.add(p);
        }
        return ret;
    }

    private PolicyImpl live(String id) {
        // A null id matches nothing, so stored values without an id are always rebuilt from their
        // XML.
        for (PolicyImpl p : livePolicies())
            if (id != null && id.equals(p.getUniqueName()))
                return p;
        return null;
    }

    private Vector<PolicyImpl> livePolicies() {
        // The field is transient, so after deserialization it is null and is recreated empty here;
        // live policies are not carried across serialization.
        if (livePolicies == null)
            livePolicies = new Vector<PolicyImpl>();
        return livePolicies;
    }

    /**
     * Gives the policy its id and keeps it live: a new role holds it at once, a stored role only
     * when it is stored again (by the task's event), so a task refused before its events leaves it out.
     */
    private <P extends PolicyImpl> P add(P policy) throws SmApiException {
        // On a stored role the random UUID becomes the id that writePolicies matches against;
        // nothing is written until the role is stored again.
        if (persisted())
            policy._setUniqueName(UUID.randomUUID().toString());
        else
            policy.modifyObject();
        livePolicies().add(policy);
        // On an unstored role the attributes are filled at once, so the policy getters see the new
        // policy before the role is created.
        if (!persisted())
            writePolicies();
        return policy;
    }

    /** Writes the live policies into their attributes. */
    private void writePolicies() throws SmApiException {
        for (PolicyImpl p : livePolicies()) {
            // Deleted policies and policies without a unique name are skipped, and any stored
            // values they have stay as they are.
            if (p.isDeleted() || p.getUniqueName() == null)
                continue;
            Vector values = getAttributeMultiValue(p.getOwnerAttribute());
            Vector kept = new Vector();
            // Every stored value carrying the policy's id is dropped and a fresh marshall is
            // appended. For example, values [A(id 1), B(id 2)] with live policy 1 give [B, A'],
            // whose order differs, so the attribute is set even when A' equals A.
            for (Object v : values)
                if (!p.getUniqueName().equals(PolicyImpl.unmarshall((String) v).get("id")))
                    kept.add(v);
            kept.add(p.marshall());
            // A single value that marshals the same compares equal and is left alone, which avoids
            // a needless attribute change.
            if (!kept.equals(values))
                setAttributeMultiValue(p.getOwnerAttribute(), kept);
        }
    }

    /** Removes the policy from the role's stored policies; true when the role held it. */
    private boolean removePersisted(String attribute, ManagedObject policy) throws SmApiException {
        Vector values = getAttributeMultiValue(attribute);
        Vector kept = new Vector();
        // String.valueOf turns a null unique name into the text null, so the comparison does not
        // throw.
        for (Object v : values)
            if (!String.valueOf(policy.getUniqueName()).equals(PolicyImpl.unmarshall((String) v).get("id")))
                kept.add(v);
        // The policy leaves the live list whether or not a stored value matched, so the next store
        // will not write it back.
        livePolicies().remove(policy);
        // Equal sizes mean no value carried the id; the attribute is then left untouched and false
        // is returned.
        if (kept.size() == values.size())
            return false;
        setAttributeMultiValue(attribute, kept);
        return true;
    }

    public boolean removePersistedMembershipPolicy(MembershipPolicy policy) throws SmApiException {
        return removePersisted(MembershipPolicyImpl.OWNER_ATTRIBUTE, policy);
    }

    public boolean removePersistedAdminPolicy(AdminPolicy policy) throws SmApiException {
        return removePersisted(AdminPolicyImpl.OWNER_ATTRIBUTE, policy);
    }

    public boolean removePersistedOwnerPolicy(OwnerPolicy policy) throws SmApiException {
        return removePersisted(OwnerPolicyImpl.OWNER_ATTRIBUTE, policy);
    }

    public Vector getMembershipPolicies() throws SmApiException {
        return policies(MembershipPolicyImpl.OWNER_ATTRIBUTE);
    }

    public void clearMembershipPolicies() throws SmApiException {
        clear(MembershipPolicyImpl.OWNER_ATTRIBUTE);
    }

    private void clear(String attribute) throws SmApiException {
        // The loop runs over a copy because entries are removed from the live list during
        // iteration. Dropping them keeps writePolicies from restoring the cleared values on the
        // next store.
        for (PolicyImpl p : new Vector<PolicyImpl>(livePolicies()))
            if (attribute.equals(p.getOwnerAttribute()))
                livePolicies().remove(p);
        setAttributeMultiValue(attribute, new Vector());
    }

    public MembershipPolicy createMembershipPolicy(String memberRuleXML, String userScopeRuleXML, String groupScopeRuleXML,
            String orgScopeRuleXML, boolean validate) throws SmApiException {
        // Delegates with an empty access-task scope rule.
        return createMembershipPolicy(memberRuleXML, userScopeRuleXML, groupScopeRuleXML, orgScopeRuleXML, "", validate);
    }

    public MembershipPolicy createMembershipPolicy(String memberRuleXML, String userScopeRuleXML, String groupScopeRuleXML,
            String orgScopeRuleXML, String accessTaskScopeRuleXML, boolean validate) throws SmApiException {
        // Validation runs before the policy is built or added, so if it throws, the role is left
        // unchanged.
        if (validate)
            PolicyAttributes.validate(memberRuleXML, userScopeRuleXML, groupScopeRuleXML, orgScopeRuleXML, accessTaskScopeRuleXML);
        return add(new MembershipPolicyImpl(this, memberRuleXML, userScopeRuleXML, groupScopeRuleXML, orgScopeRuleXML,
            accessTaskScopeRuleXML));
    }

    public MembershipPolicy createMembershipPolicy(MemberRule memberRule, ScopeRule userScopeRule, ScopeRule groupScopeRule,
            ScopeRule orgScopeRule) throws SmApiException {
        // Rule objects are marshalled, null rules become empty strings, and the result is passed
        // on without validation.
        return createMembershipPolicy(xml(memberRule), xml(userScopeRule), xml(groupScopeRule), xml(orgScopeRule), false);
    }

    private static String xml(MemberRule r) {
        return r == null ? "" : r.marshall();
    }

    private static String xml(ScopeRule r) {
        return r == null ? "" : r.marshall();
    }

    public AdminPolicy createAdminPolicy(MemberRule trigger, ScopeRule user, boolean assignable, boolean adminassignable)
            throws SmApiException {
        return add(new AdminPolicyImpl(this, xml(trigger), xml(user), assignable, adminassignable));
    }

    public AdminPolicy createAdminPolicy(String MemberRuleXML, String UserScopeRuleXML, boolean assignable, boolean adminassignable,
            boolean validate) throws SmApiException, ParseException {
        // Validation covers only the two rule strings and, as above, runs before anything is
        // added.
        if (validate)
            PolicyAttributes.validate(MemberRuleXML, UserScopeRuleXML);
        return add(new AdminPolicyImpl(this, MemberRuleXML, UserScopeRuleXML, assignable, adminassignable));
    }

    public Vector getAdminPolicies() throws SmApiException {
        return policies(AdminPolicyImpl.OWNER_ATTRIBUTE);
    }

    public void clearAdminPolicies() throws SmApiException {
        clear(AdminPolicyImpl.OWNER_ATTRIBUTE);
    }

    public OwnerPolicy createOwnerPolicy(MemberRule trigger) throws SmApiException {
        return add(new OwnerPolicyImpl(this, xml(trigger)));
    }

    public OwnerPolicy createOwnerPolicy(String MemberRuleXML, boolean validate) throws SmApiException, ParseException {
        if (validate)
            PolicyAttributes.validate(MemberRuleXML);
        return add(new OwnerPolicyImpl(this, MemberRuleXML));
    }

    public Vector getOwnerPolicies() throws SmApiException {
        return policies(OwnerPolicyImpl.OWNER_ATTRIBUTE);
    }

    public void clearOwnerPolicies() throws SmApiException {
        clear(OwnerPolicyImpl.OWNER_ATTRIBUTE);
    }

    public ChangeActionCollection getChangeActions(ChangeRuleType type) throws SmApiException {
        return PolicyAttributes.getChangeActions(this, type);
    }

    public void setChangeActions(ChangeRuleType type, String actionsXML, boolean validate) throws SmApiException {
        PolicyAttributes.setChangeActions(this, type, actionsXML, validate);
    }

    // ---- storage: the live policies go with the role

    protected Object createPersistedObject(Hashtable extraProps) throws SmApiException {
        // The live policies are written before the base create, so the first stored version
        // already holds them.
        writePolicies();
        Object ret = super.createPersistedObject(extraProps);
        // Parents are set only after the create, from the unique name the role has at that point.
        for (PolicyImpl p : livePolicies())
            p.setParent(getUniqueName());
        flushMembers();
        return ret;
    }

    protected Object modifyPersistedObject(Hashtable extraProps) throws SmApiException {
        // As on create, the live policies go into the attributes first so the store carries the
        // latest edits made to them.
        writePolicies();
        Object ret = super.modifyPersistedObject(extraProps);
        // The caches are flushed only after the store returns, so a store that throws leaves them
        // in place.
        flushMembers();
        return ret;
    }

    /** The roles each user is a member of are cached (PolicyEngine.getAdminRoleNames): a stored role drops them, here and on the other servers. */
    private void flushMembers() throws SmApiException {
        if (getImsEnvironment() != null)
            AuthorizationCacheManager.flushType(getImsEnvironment(), AuthorizationType.MEMBER, _getObjectType(), true);
    }
}
