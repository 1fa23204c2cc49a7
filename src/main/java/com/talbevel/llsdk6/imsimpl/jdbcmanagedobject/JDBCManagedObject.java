/*
 * Keeps a managed object's attributes and its linked data in the object store by handing them to a
 * JDBCManagedObjectProvider. The base class's create, modify and delete hooks call insert, update
 * and delete on that provider, which jdbcProvider resolves lazily when the object was built
 * without one. Linked data lives in two maps. _linkedData holds every section as read, loaded on
 * the first linked-data call, with local edits applied. _ldChanges records only the sections still
 * to be written, where a null value marks a removal, and the store hooks clear it after a
 * successful write. Admin, owner and change-action calls delegate to PolicyAttributes, with the
 * policies kept as attribute values of this object.
 */
package com.talbevel.llsdk6.imsimpl.jdbcmanagedobject;

import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.abstractinterface.Administerable;
import com.talbevel.llsdk6.imsapi.abstractinterface.ChangeActionable;
import com.talbevel.llsdk6.imsapi.abstractinterface.Ownable;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.collections.ChangeActionCollection;
import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.policy.AdminPolicy;
import com.talbevel.llsdk6.imsapi.policy.OwnerPolicy;
import com.talbevel.llsdk6.imsapi.policy.rule.MemberRule;
import com.talbevel.llsdk6.imsapi.policy.rule.ScopeRule;
import com.talbevel.llsdk6.imsapi.provider.ManagedObjectProvider;
import com.talbevel.llsdk6.imsapi.type.ChangeRuleType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsimpl.BaseObject;
import com.talbevel.llsdk6.imsimpl.ImsApiImpl;
import com.talbevel.llsdk6.imsimpl.collections.PropertyDictImpl;
import com.talbevel.llsdk6.imsimpl.managedobject.ManagedObjectImpl;
import com.talbevel.llsdk6.imsimpl.policy.AdminPolicyImpl;
import com.talbevel.llsdk6.imsimpl.policy.OwnerPolicyImpl;
import com.talbevel.llsdk6.imsimpl.policy.PolicyAttributes;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A managed object kept in the object store by a JDBCManagedObjectProvider: its attributes and
 * its linked data (named sections of properties, read when first asked for). An object made
 * without a provider stores itself through the provider of its type in its environment. Its admin
 * and owner policies and change actions are its attributes' values (PolicyAttributes); the
 * environment says which types are administered and owned.
 */
public class JDBCManagedObject extends ManagedObjectImpl implements Administerable, Ownable, ChangeActionable {

    private static final long serialVersionUID = 1L;

    /** section name to its properties, null until read */
    private Map<String, PropertyDict> _linkedData;
    /** the sections changed since they were read or stored (null value: removed) */
    private Map<String, Map<String, String>> _ldChanges = new LinkedHashMap<String, Map<String, String>>();

    /**
     * Leaves _provider as the base class sets it, so jdbcProvider later looks up the provider of
     * the type.
     */
    public JDBCManagedObject(ObjectType type, String envOid, String dirOid, Map properties, AttributeRightsCollection permissions) {
        super(type, envOid, dirOid, properties, permissions);
    }

    /**
     * A non-null provider given here is used as is by jdbcProvider, so no environment lookup
     * happens for this object.
     */
    public JDBCManagedObject(ObjectType type, String envOid, String dirOid, Map properties, AttributeRightsCollection permissions,
            JDBCManagedObjectProvider provider) {
        super(type, envOid, dirOid, properties, permissions);
        _provider = provider;
    }

    public JDBCManagedObject(ManagedObject parent, ObjectType type, String envOid, String dirOid, Map properties,
            AttributeRightsCollection permissions) {
        super(parent, type, envOid, dirOid, properties, permissions);
    }

    public JDBCManagedObject(ManagedObject parent, ObjectType type, String envOid, String dirOid, Map properties,
            AttributeRightsCollection permissions, JDBCManagedObjectProvider provider) {
        super(parent, type, envOid, dirOid, properties, permissions);
        _provider = provider;
    }

    public JDBCManagedObject(ObjectType type, String envOid, String dirOid, String uniqueName, Map properties,
            AttributeRightsCollection permissions) {
        super(type, envOid, dirOid, uniqueName, properties, permissions);
    }

    public JDBCManagedObject(ObjectType type, String envOid, String dirOid, String uniqueName, Map properties,
            AttributeRightsCollection permissions, JDBCManagedObjectProvider provider) {
        super(type, envOid, dirOid, uniqueName, properties, permissions);
        _provider = provider;
    }

    @Override
    public String _getEnvUniqueName() {
        return super._getEnvUniqueName();
    }

    /** The values as read from the store. */
    @Override
    public Hashtable _getOriginalHT() {
        return super._getOriginalHT();
    }

    /**
     * Null for a top-level object; insert stores this value as the PARENT_ID column.
     */
    String getParentUniqueName() {
        return _parent == null ? null : _parent.getUniqueName();
    }

    @Override
    public ManagedObjectProvider getProvider() {
        // Turns the checked lookup failure of jdbcProvider into a logged error and a null result,
        // so callers of this interface method must handle null.
        try {
            return jdbcProvider();
        } catch (SmApiException e) {
            logger.error("No provider for " + _getObjectType(), e);
            return null;
        }
    }

    /** The provider that stores the object: its own, else that of its type in its environment. */
    protected JDBCManagedObjectProvider<?> jdbcProvider() throws SmApiException {
        // Any provider that is not a JDBCManagedObjectProvider, null included, is replaced by a
        // lookup.
        if (!(_provider instanceof JDBCManagedObjectProvider)) {
            // An object with no environment unique name skips getImsEnvironment and falls back to
            // the global provider registered for the marshalling code of its type.
            ImsEnvironment env = _getEnvUniqueName() == null ? null : getImsEnvironment();
            ManagedObjectProvider p = env != null ? env.getManagedObjectProvider(_getObjectType())
                    : ImsApiImpl.getJDBCManagedObjectProvider(_getObjectType().getMarshallingCode());
            if (!(p instanceof JDBCManagedObjectProvider))
                throw new SmApiException("Objects of type " + _getObjectType() + " are not kept in the object store");
            // The provider found is remembered in _provider, so the lookup runs once per object.
            _provider = p;
        }
        return (JDBCManagedObjectProvider<?>) _provider;
    }

    // ---- storage

    /** The friendly name of an object of no class of its own. */
    @Override
    protected String getFriendlyNameAttribute() {
        return "%FRIENDLY_NAME%";
    }

    @Override
    protected Object createPersistedObject(Hashtable extraProps) throws SmApiException {
        // The provider returns the unique name it stored under (a random UUID when the object had
        // none), and that becomes the object's unique name. _ldChanges is cleared only after
        // insert returns, so a failed write keeps the pending sections for another try.
        _setUniqueName(jdbcProvider().insert(this));
        _ldChanges.clear();
        return this;
    }

    @Override
    protected Object modifyPersistedObject(Hashtable extraProps) throws SmApiException {
        // Only the uncommitted attributes are written, and the provider inserts the whole object
        // instead when no row has this unique name. As with create, _ldChanges is cleared only
        // after the provider succeeds.
        jdbcProvider().update(this, _getUncommittedAttributes());
        _ldChanges.clear();
        return this;
    }

    @Override
    protected void deletePersistedObject() throws SmApiException {
        // The provider removes the linked data rows and the object's row in one transaction.
        jdbcProvider().delete(getUniqueName());
    }

    // ---- administrators (owners and change actions: PolicyAttributes)

    public AdminPolicy createAdminPolicy(MemberRule trigger, ScopeRule user, boolean assignable, boolean adminassignable)
            throws SmApiException {
        // A null rule is marshalled as the empty string, and validation is skipped on this path.
        return createAdminPolicy(trigger == null ? "" : trigger.marshall(), user == null ? "" : user.marshall(), assignable,
            adminassignable, false);
    }

    public AdminPolicy createAdminPolicy(String MemberRuleXML, String UserScopeRuleXML, boolean assignable, boolean adminassignable,
            boolean validate) throws SmApiException {
        // Validation runs before the policy is built and handed to PolicyAttributes.keep.
        if (validate)
            PolicyAttributes.validate(MemberRuleXML, UserScopeRuleXML);
        return PolicyAttributes.keep(this, new AdminPolicyImpl(this, MemberRuleXML, UserScopeRuleXML, assignable, adminassignable));
    }

    public Vector getAdminPolicies() throws SmApiException {
        Vector ret = new Vector();
        // Each value of the owner attribute is one policy's XML, rebuilt into a new
        // AdminPolicyImpl on every call.
        for (Object xml : getAttributeMultiValue(AdminPolicyImpl.OWNER_ATTRIBUTE))
            ret.add(new AdminPolicyImpl(this, (String) xml));
        return ret;
    }

    public void clearAdminPolicies() throws SmApiException {
        // Setting an empty vector drops every admin policy value of the object.
        setAttributeMultiValue(AdminPolicyImpl.OWNER_ATTRIBUTE, new Vector());
    }

    public Vector getAdministrators(AttributeRightsCollection attribs) throws SmApiException {
        // The administrators are the users that PolicyAttributes.usersMatching finds for the
        // current admin policies, read with the requested attributes.
        return PolicyAttributes.usersMatching(this, getAdminPolicies(), attribs);
    }

    public OwnerPolicy createOwnerPolicy(MemberRule trigger) throws SmApiException {
        return PolicyAttributes.createOwnerPolicy(this, trigger == null ? "" : trigger.marshall(), false);
    }

    public OwnerPolicy createOwnerPolicy(String MemberRuleXML, boolean validate) throws SmApiException {
        return PolicyAttributes.createOwnerPolicy(this, MemberRuleXML, validate);
    }

    public Vector getOwnerPolicies() throws SmApiException {
        return PolicyAttributes.getOwnerPolicies(this);
    }

    public void clearOwnerPolicies() throws SmApiException {
        setAttributeMultiValue(OwnerPolicyImpl.OWNER_ATTRIBUTE, new Vector());
    }

    public Vector getOwners(AttributeRightsCollection attribs) throws SmApiException {
        return PolicyAttributes.usersMatching(this, getOwnerPolicies(), attribs);
    }

    public ChangeActionCollection getChangeActions(ChangeRuleType type) throws SmApiException {
        return PolicyAttributes.getChangeActions(this, type);
    }

    public void setChangeActions(ChangeRuleType type, String actionsXML, boolean validate) throws SmApiException {
        PolicyAttributes.setChangeActions(this, type, actionsXML, validate);
    }

    /** The object has no members of its own that could not be assigned. */
    public boolean isAssignable() {
        return true;
    }

    public boolean isAdminAssignable() {
        // The attribute is read as text. Only a value equal to true, ignoring case, gives true; a
        // missing value becomes the string null and so gives false.
        return Boolean.parseBoolean(String.valueOf(get(AdminPolicyImpl.ATTR_ADMIN_ASSIGNABLE)));
    }

    public void setAdminAssignable(boolean b) {
        // Stored as the string true or false, the form that isAdminAssignable parses.
        put(AdminPolicyImpl.ATTR_ADMIN_ASSIGNABLE, String.valueOf(b));
    }

    // ---- linked data

    /** Reads the linked data of the object (again); a new object has none. */
    public void loadManagedObjectLinkedData() throws SmApiException {
        // Builds a fresh map, so a reload discards edits made directly to dictionaries returned
        // earlier by getLinkedDataDict unless they went through setLinkedData.
        Map<String, PropertyDict> ld = new LinkedHashMap<String, PropertyDict>();
        // A new object has no row in the store yet, so nothing is read for it.
        if (persisted())
            for (Map.Entry<String, Hashtable<String, String>> e : jdbcProvider().readLinkedData(getUniqueName()).entrySet())
                ld.put(e.getKey(), new PropertyDictImpl(e.getKey(), e.getValue()));
        // changes not stored yet stay
        for (Map.Entry<String, Map<String, String>> e : _ldChanges.entrySet()) {
            // Pending changes are replayed over the stored sections. For example, stored sections
            // A and B with pending {B: null, C: {x=1}} give A and C. Pending properties are
            // copied, so later edits of the section do not alter the pending change.
            if (e.getValue() == null)
                ld.remove(e.getKey());
            else
                ld.put(e.getKey(), new PropertyDictImpl(e.getKey(), new Hashtable<String, String>(e.getValue())));
        }
        _linkedData = ld;
    }

    private Map<String, PropertyDict> linkedData() throws SmApiException {
        // Loads on first use; later calls reuse the map until loadManagedObjectLinkedData runs
        // again.
        if (_linkedData == null)
            loadManagedObjectLinkedData();
        return _linkedData;
    }

    /** A copy of the properties of the section; null when the object has no such section. */
    public Map getLinkedData(String section) throws SmApiException {
        PropertyDict dict = linkedData().get(section);
        // The caller gets a copy, so changing it does not change the object; setLinkedData is the
        // way to change a section.
        return dict == null ? null : new Hashtable<String, String>(dict);
    }

    /** Replaces the properties of the section (null removes it); stored with the object. */
    public void setLinkedData(String section, Map properties) throws SmApiException {
        // Forces the load before editing, so _linkedData is not null below and the stored sections
        // stay alongside this one.
        linkedData();
        if (properties == null) {
            _linkedData.remove(section);
            // The null value tells writeLinkedData to delete the section's rows and insert none.
            _ldChanges.put(section, null);
        } else {
            Hashtable<String, String> props = new Hashtable<String, String>();
            for (Object o : properties.entrySet()) {
                Map.Entry e = (Map.Entry) o;
                // Keys and values are turned into strings, and a null value into the empty string.
                // For example, {count=3, note=null} becomes {count=3, note=}.
                props.put(String.valueOf(e.getKey()), e.getValue() == null ? "" : String.valueOf(e.getValue()));
            }
            // The dictionary and the pending change get separate copies, so edits of the
            // dictionary do not reach what will be stored.
            _linkedData.put(section, new PropertyDictImpl(section, new Hashtable<String, String>(props)));
            _ldChanges.put(section, props);
        }
    }

    /** The section; a new empty one (stored once set) when the object has none of that name. */
    public PropertyDict getLinkedDataDict(String section) throws SmApiException {
        PropertyDict dict = linkedData().get(section);
        // The new empty dictionary is not added to the object; it is stored only after
        // setLinkedDataDict passes it back.
        return dict != null ? dict : new PropertyDictImpl(section, new Hashtable<String, String>());
    }

    /** Replaces the section of the dictionary's name with its properties. */
    public void setLinkedDataDict(PropertyDict dict) throws SmApiException {
        // Only a PropertyDictImpl is accepted, for its name, and the dictionary itself serves as
        // the property map.
        setLinkedData(((PropertyDictImpl) dict).getName(), dict);
    }

    public Vector<String> getLinkedDataSectionNames() throws SmApiException {
        // A snapshot of the section names: the sections read, in read order, followed by those
        // added since.
        return new Vector<String>(linkedData().keySet());
    }

    /** The sections to store: those changed, or all read ones for an object not stored yet. */
    Map<String, Map<String, String>> getLinkedDataChanges() {
        // For an object not yet stored, every loaded section without a pending entry is added to
        // _ldChanges, so that insert writes all of them. This changes _ldChanges itself, which the
        // store hooks clear after writing.
        if (!persisted() && _linkedData != null)
            for (Map.Entry<String, PropertyDict> e : _linkedData.entrySet())
                if (!_ldChanges.containsKey(e.getKey()))
                    _ldChanges.put(e.getKey(), new Hashtable<String, String>(e.getValue()));
        return _ldChanges;
    }

    // ---- copies

    public Object duplicate() throws SmApiException {
        // A stored object's copy keeps its unique name, and an unstored one's copy has none. Both
        // start from the original values and then take over this object's changes and linked data.
        JDBCManagedObject ret = persisted()
                ? new JDBCManagedObject(_getObjectType(), _getEnvUniqueName(), _getDirUniqueName(), getUniqueName(),
                        _getOriginalHT(), _collectionFromPerms(), (JDBCManagedObjectProvider) _provider)
                : new JDBCManagedObject(_getObjectType(), _getEnvUniqueName(), _getDirUniqueName(), _getOriginalHT(),
                        _collectionFromPerms(), (JDBCManagedObjectProvider) _provider);
        ret._updateFromOther(this);
        return ret;
    }

    public Object createCopyAsNew() throws SmApiException {
        JDBCManagedObject ret = new JDBCManagedObject(_getObjectType(), _getEnvUniqueName(), _getDirUniqueName(),
                _getOriginalHT(), _collectionFromPerms(), (JDBCManagedObjectProvider) _provider);
        // The copy has no unique name, so its first store is an insert under a new UUID.
        ret._copyFromSource(this);
        return ret;
    }

    /** Takes over the changed values and the linked data of the other object. */
    @Override
    public void _updateFromOther(BaseObject other) {
        super._updateFromOther(other);
        // Only another JDBCManagedObject contributes linked data.
        copyLinkedData(other);
    }

    @Override
    protected void _copyFromSource(ManagedObjectImpl source) {
        super._copyFromSource(source);
        copyLinkedData(source);
        // Every section the source has loaded is also marked as changed, because the new object
        // has no stored rows of its own. Sections the source never loaded are not copied.
        if (source instanceof JDBCManagedObject && ((JDBCManagedObject) source)._linkedData != null)
            for (Map.Entry<String, PropertyDict> e : ((JDBCManagedObject) source)._linkedData.entrySet())
                _ldChanges.put(e.getKey(), new Hashtable<String, String>(e.getValue()));
    }

    private void copyLinkedData(BaseObject other) {
        if (!(other instanceof JDBCManagedObject))
            return;
        JDBCManagedObject o = (JDBCManagedObject) other;
        // When the other object has not loaded its linked data, this object's own _linkedData is
        // left as it was.
        if (o._linkedData != null) {
            _linkedData = new LinkedHashMap<String, PropertyDict>();
            // Each section is copied into a new dictionary, so the two objects do not share linked
            // data.
            for (Map.Entry<String, PropertyDict> e : o._linkedData.entrySet())
                _linkedData.put(e.getKey(), new PropertyDictImpl(e.getKey(), new Hashtable<String, String>(e.getValue())));
        }
        // The other object's pending changes are added over this object's own; the inner property
        // maps are shared, not copied.
        _ldChanges.putAll(o._ldChanges);
    }
}
