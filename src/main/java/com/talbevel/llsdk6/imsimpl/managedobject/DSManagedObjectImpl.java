package com.talbevel.llsdk6.imsimpl.managedobject;

import com.talbevel.llsdk6.imsapi.ImsDirectory;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.llsdk6.imsapi.metadata.ImsManagedObjectAttrDefinition;
import com.talbevel.llsdk6.imsapi.provider.ManagedObjectProvider;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsimpl.directory.DirectoryObjectDefinition;
import com.talbevel.llsdk6.imsimpl.directory.DirectoryStore;
import com.talbevel.llsdk6.imsimpl.directory.ImsDirectoryImpl;
import com.talbevel.llsdk6.imsimpl.provider.DirectoryProviderBase;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * An entry of a user directory (user, group or organization). Its unique name is its DN: the
 * value of the type's naming attribute under the DN of its organization, for example
 * "uid=jdoe,ou=Sales,o=root". Attributes may be named by their physical or their well-known
 * name; the DN and organization attributes (%USER_DN%, %ORG_MEMBERSHIP%, ...) are derived from
 * the unique name.
 */
public abstract class DSManagedObjectImpl extends ManagedObjectImpl {

    private static final long serialVersionUID = 1L;

    protected ImsDirectoryImpl _dsDir;

    /** An entry read from the directory. */
    protected DSManagedObjectImpl(ObjectType type, ImsDirectoryImpl dir, ImsEnvironment env, String uniqueName, Map props,
            AttributeRightsCollection arc) {
        super(type, env == null ? null : env.getUniqueName(), dir.getUniqueName(), uniqueName, props, arc);
        _dsDir = dir;
        setContext(env, dir);
    }

    /** A new entry in the organization, not created yet. */
    protected DSManagedObjectImpl(Organization org, ObjectType type, ImsDirectoryImpl dir, ImsEnvironment env, Map props,
            AttributeRightsCollection arc) {
        super(org, type, env == null ? null : env.getUniqueName(), dir.getUniqueName(), props, arc);
        _dsDir = dir;
        setContext(env, dir);
    }

    /** A new object of this class: read (uniqueName set) or, with a null name, new under the organization. */
    protected abstract DSManagedObjectImpl newInstance(String uniqueName, Organization org, Map props, AttributeRightsCollection arc);

    public DirectoryObjectDefinition getDefinition() {
        return _dsDir.getDefinition(_type);
    }

    protected DirectoryStore getStore() {
        return _dsDir.getStore();
    }

    public ImsDirectory getImsDirectory() throws SmApiException {
        return _dsDir;
    }

    public ManagedObjectProvider getProvider() {
        if (_provider == null)
            _provider = _type == ObjectType.USER ? (ManagedObjectProvider) _dsDir.getUserProvider()
                : _type == ObjectType.GROUP ? (ManagedObjectProvider) _dsDir.getGroupProvider()
                : (ManagedObjectProvider) _dsDir.getOrganizationProvider();
        return _provider;
    }

    public ImsManagedObjectAttrDefinition getAttributeDefinition(String attributeName) {
        ImsManagedObjectAttrDefinition def = super.getAttributeDefinition(attributeName);
        return def != null ? def : getDefinition().findAttributeDefinition(attributeName);
    }

    /** Another name of the same attribute (physical or well-known) when the object holds it under that name. */
    protected String attrKey(String attributeName) {
        if (attributeName == null || containsKeyExact(attributeName))
            return attributeName;
        ImsManagedObjectAttrDefinition def = getDefinition().findAttributeDefinition(attributeName);
        if (def != null) {
            if (containsKeyExact(def.getPhysicalName()))
                return def.getPhysicalName();
            if (def.getWellKnownAttr() != null && containsKeyExact(def.getWellKnownAttr()))
                return def.getWellKnownAttr();
        }
        return attributeName;
    }

    private boolean containsKeyExact(String name) {
        return enumerateAttributes().contains(name);
    }

    /** The unique name; for an entry not created yet, the one it will be created with. */
    public String getUniqueName() {
        if (persisted() || _uniqueName != null)
            return _uniqueName;
        try {
            String rdnValue = getAttribute(getDefinition().getRdnAttribute());
            if (rdnValue != null && rdnValue.length() == 0)
                rdnValue = null;
            String parent = _parent != null ? _parent.getUniqueName() : getAttribute("%ORG_MEMBERSHIP%");
            if (parent == null || parent.trim().length() == 0 || !_dsDir.doesSupportOrganizations())
                parent = _dsDir.getRootOrgDN();
            return rdnValue == null ? null : composeDN(getDefinition().getRdnAttribute(), rdnValue, parent);
        } catch (SmApiException e) {
            return null;
        }
    }

    /** The value; empty for an attribute the entry holds without a value, null for one it does not hold. */
    public String getAttribute(String attributeName) throws SmApiException {
        String v = super.getAttribute(attributeName);
        return v == null && containsAttribute(attributeName) ? "" : v;
    }

    public String getFriendlyName() {
        try {
            String name = getAttribute(getFriendlyNameAttribute());
            if (name == null || name.length() == 0)
                name = getAttribute(getDefinition().getRdnAttribute());
            if (name == null || name.length() == 0)
                name = getRdnValue(getUniqueName());
            return name == null ? "" : name;
        } catch (SmApiException e) {
            return getUniqueName();
        }
    }

    /** The unique name of the organization that holds this entry (null for the root organization). */
    public String getOrgDN() {
        return getParentDN(getUniqueName());
    }

    /**
     * The value of the entry's relative name ("jdoe" for uid=jdoe,o=root): the name that the
     * workflow gives a user, as it does from the user's friendly name.
     */
    public String getRDN() {
        Rdn rdn = rdn();
        return rdn == null ? getUniqueName() : rdn.getValue().toString();
    }

    /** The entry's relative name (uid=jdoe for uid=jdoe,o=root); null for none. */
    private Rdn rdn() {
        try {
            LdapName n = new LdapName(getUniqueName());
            return n.isEmpty() ? null : n.getRdn(n.size() - 1);
        } catch (Exception e) {
            return null;
        }
    }

    public Organization getOrg(Enumeration attributeNames) throws SmApiException {
        if (_parent instanceof Organization && !persisted())
            return (Organization) _parent;
        String orgDn = getOrgDN();
        if (orgDn == null)
            return null;
        AttributeRightsCollection arc = attributeNames == null ? null
            : AttributeRightsCollection.getAttributeRightsCollection(_dsDir.getDefinition(ObjectType.ORG), attributeNames);
        return (Organization) ((DirectoryProviderBase) _dsDir.getOrganizationProvider()).getManagedObject(orgDn, arc);
    }

    // ---- names

    public static String composeDN(String rdnAttribute, String rdnValue, String parentDN) {
        String rdn = rdnAttribute + "=" + Rdn.escapeValue(rdnValue.trim());
        return parentDN == null || parentDN.length() == 0 ? rdn : rdn + "," + parentDN;
    }

    /** The DN of the entry's parent, null for a single RDN. */
    public static String getParentDN(String dn) {
        if (dn == null)
            return null;
        try {
            LdapName n = new LdapName(dn);
            return n.size() <= 1 ? null : n.getPrefix(n.size() - 1).toString();
        } catch (InvalidNameException e) {
            int comma = dn.indexOf(',');
            return comma < 0 ? null : dn.substring(comma + 1).trim();
        }
    }

    /** The value of the entry's own RDN. */
    public static String getRdnValue(String dn) {
        if (dn == null)
            return null;
        try {
            LdapName n = new LdapName(dn);
            return n.isEmpty() ? dn : String.valueOf(n.getRdn(n.size() - 1).getValue());
        } catch (InvalidNameException e) {
            int eq = dn.indexOf('='), comma = dn.indexOf(',');
            return dn.substring(eq + 1, comma < 0 ? dn.length() : comma);
        }
    }

    // ---- storage

    /** Attribute values read from the entry, for the names asked (all the type's attributes when null). */
    protected Map<String, Object> readValues(DirectoryStore.Entry entry, Vector names) throws SmApiException {
        DirectoryObjectDefinition def = getDefinition();
        if (names == null) {
            names = new Vector();
            for (ImsManagedObjectAttrDefinition a : def.getAttributeDefinitions())
                names.add(a.isWellKnownAttr() ? a.getWellKnownAttr() : a.getPhysicalName());
        }
        Map<String, Object> ret = new LinkedHashMap<String, Object>();
        for (Object o : names) {
            String name = (String) o;
            if (def.isComputed(name)) {
                ret.put(name, computedValue(def.toPhysical(name), entry.uniqueName));
                continue;
            }
            Vector<String> v = entry.values.get(def.toPhysical(name).toLowerCase());
            if (def.isMultiValued(name))
                ret.put(name, v == null ? new Vector<String>() : new Vector<String>(v));
            else
                ret.put(name, v == null || v.isEmpty() ? null : v.get(0));
        }
        return ret;
    }

    /** dn, orgDn or orgName of the entry. */
    protected String computedValue(String physical, String dn) throws SmApiException {
        if ("dn".equals(physical))
            return dn;
        String orgDn = getParentDN(dn);
        if ("orgDn".equals(physical) || orgDn == null)
            return orgDn;
        DirectoryStore.Entry org = getStore().read(orgDn);
        Vector<String> name = org == null ? null : org.values.get(_dsDir.getDefinition(ObjectType.ORG).getRdnAttribute().toLowerCase());
        return name == null || name.isEmpty() ? getRdnValue(orgDn) : name.get(0);
    }

    /** Sets the values read from the entry: the named attributes, all of the type's when null. */
    public void loadEntry(DirectoryStore.Entry entry, Vector names) throws SmApiException {
        _setProperties(readValues(entry, names));
    }

    /** Adds the value to the attribute in the store at once, and to the values this object holds. */
    protected void directAdd(String attributeName, String value) throws SmApiException {
        getStore().addValue(getUniqueName(), getDefinition().toPhysical(attributeName), value);
        if (containsAttribute(attributeName)) {
            Vector v = getAttributeMultiValue(attributeName);
            if (!v.contains(value))
                v.add(value);
            setAttributeMultiValue(attributeName, v);
            makeCurrentValueOriginal(attributeName);
            _commit();
        }
    }

    /** Removes the value from the attribute in the store at once, and from the values this object holds. */
    protected void directRemove(String attributeName, String value) throws SmApiException {
        getStore().removeValue(getUniqueName(), getDefinition().toPhysical(attributeName), value);
        if (containsAttribute(attributeName)) {
            Vector v = getAttributeMultiValue(attributeName);
            for (int i = v.size() - 1; i >= 0; i--)
                if (String.valueOf(v.get(i)).equalsIgnoreCase(value))
                    v.remove(i);
            setAttributeMultiValue(attributeName, v);
            makeCurrentValueOriginal(attributeName);
            _commit();
        }
    }

    protected Map loadAttributes(Vector attributeNames) throws SmApiException {
        DirectoryStore.Entry entry = getStore().read(getUniqueName());
        if (entry == null)
            throw new NoSuchObjectException(getUniqueName());
        return readValues(entry, attributeNames);
    }

    /** The stored form of a value of the attribute (subclasses hash passwords). */
    protected Vector<String> toStored(String physical, Object value) throws SmApiException {
        Vector<String> ret = new Vector<String>();
        if (value instanceof Vector) {
            for (Object v : (Vector) value)
                if (v != null && v.toString().length() > 0)
                    ret.add(v.toString());
        } else if (value != null && value.toString().length() > 0) {
            ret.add(value.toString());
        }
        return ret;
    }

    private Map<String, Vector<String>> storedValues(Vector names) throws SmApiException {
        DirectoryObjectDefinition def = getDefinition();
        Map<String, Vector<String>> values = new LinkedHashMap<String, Vector<String>>();
        for (Object o : names) {
            String name = (String) o;
            // a logical attribute (|name|) is kept by its handler in physical attributes, never itself
            if (def.isComputed(name) || name.startsWith("|"))
                continue;
            String physical = def.toPhysical(name);
            values.put(physical.toLowerCase(), toStored(physical, getValue(name)));
        }
        return values;
    }

    protected Object createPersistedObject(Hashtable extraProps) throws SmApiException {
        String dn = getUniqueName();
        if (dn == null)
            throw new SmApiException("The " + getDefinition().getRdnAttribute() + " of the new " + _type + " is missing");
        if (getStore().exists(dn))
            throw new SmApiException("The " + _type + " " + dn + " already exists");
        String orgDn = getParentDN(dn);
        if (orgDn != null && !getStore().exists(orgDn) && !orgDn.equalsIgnoreCase(_dsDir.getRootOrgDN()))
            throw new NoSuchObjectException(orgDn);
        getStore().create(dn, _type, orgDn, storedValues(enumerateAttributes()));
        _setUniqueName(dn);
        _setPersisted(true);
        refreshComputed();
        return this;
    }

    protected Object modifyPersistedObject(Hashtable extraProps) throws SmApiException {
        Vector changed = _getUncommittedAttributes();
        if (!changed.isEmpty())
            getStore().modify(getUniqueName(), storedValues(changed));
        return this;
    }

    protected void deletePersistedObject() throws SmApiException {
        getStore().delete(getUniqueName());
        getStore().removeValue(getUniqueName());
    }

    /** Sets the derived attributes (DN, organization) that the object holds to its unique name. */
    protected void refreshComputed() throws SmApiException {
        DirectoryObjectDefinition def = getDefinition();
        for (Object o : enumerateAttributes()) {
            String name = (String) o;
            if (def.isComputed(name)) {
                setValue(name, computedValue(def.toPhysical(name), getUniqueName()));
                makeCurrentValueOriginal(name);
            }
        }
        _commit();
    }

    /**
     * Moves the entry (and, for an organization, all below it) under the organization; a new entry
     * will be created there.
     */
    public void move(Organization newOrg) throws SmApiException {
        if (!persisted()) {
            _parent = newOrg;
            return;
        }
        String oldDn = getUniqueName();
        String newDn = (rdn() == null ? getUniqueName() : rdn().toString()) + "," + newOrg.getUniqueName();
        if (getStore().exists(newDn))
            throw new SmApiException("The " + _type + " " + newDn + " already exists");
        if (_type == ObjectType.ORG) {
            for (ObjectType t : new ObjectType[] { ObjectType.USER, ObjectType.GROUP, ObjectType.ORG })
                for (String below : getStore().list(t, oldDn, true)) {
                    String renamed = below.substring(0, below.length() - oldDn.length()) + newDn;
                    getStore().rename(below, renamed, getParentDN(renamed));
                }
        }
        getStore().rename(oldDn, newDn, newOrg.getUniqueName());
        _setUniqueName(newDn);
        _parent = newOrg;
        refreshComputed();
    }

    public Object duplicate() throws SmApiException {
        DSManagedObjectImpl copy = newInstance(persisted() ? getUniqueName() : null, getOrg(null), _getOriginalHT(), _collectionFromPerms());
        copy._setPersisted(persisted());
        copy._updateFromOther(this);
        return copy;
    }

    public Object createCopyAsNew() throws SmApiException {
        DSManagedObjectImpl copy = newInstance(null, getOrg(null), new Hashtable(), _collectionFromPerms());
        copy._copyFromSource(this);
        DirectoryObjectDefinition def = getDefinition();
        Vector computed = new Vector();
        for (Object name : copy.enumerateAttributes())
            if (def.isComputed((String) name))
                computed.add(name);
        copy.removeAttributes(computed);
        return copy;
    }
}
