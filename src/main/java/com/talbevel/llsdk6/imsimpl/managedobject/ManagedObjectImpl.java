package com.talbevel.llsdk6.imsimpl.managedobject;

import com.talbevel.llsdk6.imsapi.ImsDirectory;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.SerializationSettings;
import com.talbevel.llsdk6.imsapi.abstractinterface.ExtendedAttribute;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.exception.DeletedObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.llsdk6.imsapi.metadata.AttributeRight;
import com.talbevel.llsdk6.imsapi.metadata.ImsManagedObjectAttrDefinition;
import com.talbevel.llsdk6.imsapi.metadata.ImsManagedObjectDefinition;
import com.talbevel.llsdk6.imsapi.provider.ManagedObjectProvider;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.PermissionType;
import com.talbevel.llsdk6.imsapi.utility.MultiValueCodec;
import com.talbevel.llsdk6.imsimpl.BaseObject;
import com.talbevel.llsdk6.imsimpl.ImsApiFactory;
import com.talbevel.llsdk6.imsimpl.utility.DirAndEnvCache;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Base of the managed objects: a map of attribute names to values (a String, or a Vector for a
 * multi-valued attribute) that keeps the original value (as read), the last committed value and
 * the current value of each attribute, with the permission each attribute was requested with.
 * Subclasses store the object: createPersistedObject, modifyPersistedObject and
 * deletePersistedObject.
 */
public abstract class ManagedObjectImpl extends BaseObject {

    private static final long serialVersionUID = 1L;

    protected static final Logger logger = Logger.getLogger(ManagedObjectImpl.class);

    /** An attribute held without a value; compared by equals, as a copy read back from the queue holds another instance. */
    private static final Object NULL = "\u0000null";

    protected ObjectType _type;
    protected String _envOid;
    protected String _dirOid;
    protected String _uniqueName;
    protected transient ManagedObjectProvider _provider;
    protected transient ImsEnvironment _env;
    protected transient ImsDirectory _dir;
    protected ManagedObject _parent;
    private boolean _persisted;
    private boolean _deleted;

    private Hashtable<String, Object> _original = new Hashtable<String, Object>();
    private Hashtable<String, Object> _committed = new Hashtable<String, Object>();
    private Hashtable<String, Object> _current = new Hashtable<String, Object>();
    private Hashtable<String, PermissionType> _perms = new Hashtable<String, PermissionType>();
    private Hashtable<String, ImsManagedObjectAttrDefinition> _extraDefs = new Hashtable<String, ImsManagedObjectAttrDefinition>();

    /** A persisted object (when the unique name is not null) with the attributes read. */
    public ManagedObjectImpl(ObjectType type, String envOid, String dirOid, String uniqueName, Map properties,
            AttributeRightsCollection permissions) {
        _type = type;
        _envOid = envOid;
        _dirOid = dirOid;
        _uniqueName = uniqueName;
        _persisted = uniqueName != null;
        _setProperties(properties);
        _setPermissions(permissions);
    }

    /** A new object, not persisted yet. */
    public ManagedObjectImpl(ObjectType type, String envOid, String dirOid, Map properties,
            AttributeRightsCollection permissions) {
        this(type, envOid, dirOid, null, properties, permissions);
    }

    /** A new object under the parent (its organization or owning object), not persisted yet. */
    public ManagedObjectImpl(ManagedObject parent, ObjectType type, String envOid, String dirOid, Map properties,
            AttributeRightsCollection permissions) {
        this(type, envOid, dirOid, null, properties, permissions);
        _parent = parent;
    }

    // ---- storage, done by the subclasses

    protected abstract Object createPersistedObject(Hashtable extraProps) throws SmApiException;

    protected abstract Object modifyPersistedObject(Hashtable extraProps) throws SmApiException;

    protected abstract void deletePersistedObject() throws SmApiException;

    /** The name under which the attribute is held (subclasses map other names of the same attribute). */
    protected String attrKey(String attributeName) {
        return attributeName;
    }

    /** Reads the named attributes of the persisted object into the current values; none by default. */
    protected Map loadAttributes(Vector attributeNames) throws SmApiException {
        return null;
    }

    // ---- identity

    public ObjectType getObjectType() {
        return _type;
    }

    public String getUniqueName() {
        return _uniqueName;
    }

    /** The attribute that holds the friendly name, null when the object has none. */
    protected String getFriendlyNameAttribute() {
        return null;
    }

    /** The friendly name, else the unique name; empty for a new object that has neither. */
    public String getFriendlyName() {
        String attr = getFriendlyNameAttribute();
        Object v = attr == null ? null : _current.get(attr);
        return v instanceof String ? (String) v : getUniqueName() != null ? getUniqueName() : "";
    }

    public boolean persisted() {
        return _persisted;
    }

    public boolean isDeleted() {
        return _deleted;
    }

    /** The provider that handed the object out; one read back from a queue, or made without one, has its environment's of its type. */
    public ManagedObjectProvider getProvider() {
        try {
            ImsEnvironment env = _provider == null ? getImsEnvironment() : null;
            if (env != null)
                _provider = env.getManagedObjectProvider(_type);
        } catch (SmApiException e) {
            logger.debug("No provider for " + _type, e);
        }
        return _provider;
    }

    public void setProvider(ManagedObjectProvider provider) {
        _provider = provider;
    }

    /** The environment; looked up by its kept id when the object was read back (from a queue). */
    public ImsEnvironment getImsEnvironment() throws SmApiException {
        if (_env == null && _envOid != null)
            _env = DirAndEnvCache.fetchEnvironment(SerializationSettings.getActiveSession(), _envOid);
        return _env;
    }

    /** The directory: the environment's, else the one of the kept id. */
    public ImsDirectory getImsDirectory() throws SmApiException {
        if (_dir == null && getImsEnvironment() != null)
            _dir = _env.getImsDirectory();
        if (_dir == null && _dirOid != null)
            for (ImsDirectory dir : ImsApiFactory.getImsApi(SerializationSettings.getActiveSession()).getImsDirectories())
                if (_dirOid.equals(dir.getUniqueName()))
                    _dir = dir;
        return _dir;
    }

    /** Sets the environment and directory the object belongs to (for the ones its ids name). */
    public void setContext(ImsEnvironment env, ImsDirectory dir) {
        _env = env;
        _dir = dir;
        if (env != null)
            _envOid = env.getUniqueName();
        if (dir != null)
            _dirOid = dir.getUniqueName();
    }

    public Organization getOrg(Enumeration attributeNames) throws SmApiException {
        return _parent instanceof Organization ? (Organization) _parent : null;
    }

    public ImsManagedObjectAttrDefinition getAttributeDefinition(String attributeName) {
        ImsManagedObjectAttrDefinition def = _extraDefs.get(attributeName);
        if (def != null)
            return def;
        try {
            ImsManagedObjectDefinition mod = getProvider() == null ? null : getProvider().getManagedObjectDefinition();
            return mod == null ? null : mod.findAttributeDefinition(attributeName);
        } catch (SmApiException e) {
            logger.debug("No definition for " + attributeName, e);
            return null;
        }
    }

    public void addAttributeDefinition(String attributeName, ImsManagedObjectAttrDefinition definition) throws SmApiException {
        _extraDefs.put(attributeName, definition);
    }

    public void move(Organization newOrg) throws SmApiException {
        throw new SmApiException("Objects of type " + _type + " cannot be moved");
    }

    public void delete() throws SmApiException {
        if (_deleted)
            throw new DeletedObjectException(getUniqueName());
        boolean stored = _persisted;
        if (stored)
            deletePersistedObject();
        _deleted = true;
        _persisted = false;
        if (stored)
            changed();
    }

    public Object modifyObject() throws SmApiException {
        return modifyObject(null);
    }

    /** Creates the object when it is not persisted yet, otherwise stores its changes; then commits the values. */
    public Object modifyObject(Hashtable extraProps) throws SmApiException {
        if (_deleted)
            throw new DeletedObjectException(getUniqueName());
        boolean stored = _persisted;
        Object ret = stored ? modifyPersistedObject(extraProps) : createPersistedObject(extraProps);
        _persisted = true;
        _commit();
        if (stored)
            changed();
        return ret == null ? this : ret;
    }

    /** A stored object was changed or deleted: the other servers drop their cached copies. */
    protected void changed() throws SmApiException {
        DirAndEnvCache.notifyInvalidateObject(_type, getUniqueName());
    }

    /**
     * Sets the unique names that the helper knows to have changed: this object's own and those held
     * in its attribute values. Each object is fixed once until the helper's seen set is cleared.
     */
    public void fixUniqueNames(UniqueNameChangeHelper helper) throws SmApiException {
        if (helper == null || !helper.markSeen(this))
            return;
        String newName = helper.getNewUniqueName(_uniqueName);
        if (newName != null)
            _uniqueName = newName;
        _fixValues(_current, helper);
        _fixValues(_committed, helper);
        _fixValues(_original, helper);
        if (_parent != null)
            _parent.fixUniqueNames(helper);
    }

    private static void _fixValues(Hashtable<String, Object> values, UniqueNameChangeHelper helper) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof String) {
                String n = helper.getNewUniqueName((String) v);
                if (n != null)
                    e.setValue(n);
            } else if (v instanceof Vector) {
                Vector vals = (Vector) v;
                for (int i = 0; i < vals.size(); i++) {
                    String n = vals.get(i) instanceof String ? helper.getNewUniqueName((String) vals.get(i)) : null;
                    if (n != null)
                        vals.set(i, n);
                }
            }
        }
    }

    // ---- attribute collection

    public void addAttributes(AttributeRightsCollection attrRequests) throws SmApiException {
        if (attrRequests == null)
            return;
        Vector missing = new Vector();
        for (AttributeRight r : attrRequests.getCollection().values()) {
            if (!_perms.containsKey(attrKey(r.getAttributeName())) && r.getPermission() != null)
                _perms.put(attrKey(r.getAttributeName()), r.getPermission());
            if (!_current.containsKey(attrKey(r.getAttributeName())))
                missing.add(r.getAttributeName());
        }
        _load(missing);
    }

    public void updateAttributeSet(AttributeRightsCollection attrRequests) throws SmApiException {
        if (attrRequests == null)
            return;
        Vector missing = new Vector();
        for (AttributeRight r : attrRequests.getCollection().values()) {
            if (r.getPermission() != null)
                _perms.put(attrKey(r.getAttributeName()), r.getPermission());
            if (!_current.containsKey(attrKey(r.getAttributeName())))
                missing.add(r.getAttributeName());
        }
        _load(missing);
    }

    /** Reads the named attributes; a new object holds them without a value, ready to be set. */
    private void _load(Vector names) throws SmApiException {
        if (!_persisted) {
            for (Object name : names) {
                String key = attrKey((String) name);
                _original.put(key, NULL);
                _committed.put(key, NULL);
                _current.put(key, NULL);
            }
            return;
        }
        if (names.isEmpty())
            return;
        Map read = loadAttributes(names);
        if (read == null)
            return;
        for (Object name : names) {
            Object v = read.get(name);
            if (v == null && !read.containsKey(name))
                continue;
            Object stored = _wrap(v);
            String key = attrKey((String) name);
            _original.put(key, stored);
            _committed.put(key, _copy(stored));
            _current.put(key, _copy(stored));
        }
    }

    public void addValueToAttribute(String attributeName, Object attributeValue) throws SmApiException {
        Vector values = getAttributeMultiValue(attributeName);
        if (!values.contains(attributeValue))
            values.add(attributeValue);
        setAttributeMultiValue(attributeName, values);
    }

    public boolean containsAttribute(String name) {
        name = attrKey(name);
        return _current.containsKey(name);
    }

    public boolean doesAttributeHaveMultipleValues(String attributeName) throws SmApiException {
        ImsManagedObjectAttrDefinition def = getAttributeDefinition(attributeName);
        return def != null ? def.isMultiValued() : _current.get(attributeName) instanceof Vector;
    }

    public Vector enumerateAttributes() {
        return new Vector(_current.keySet());
    }

    public String getAttribute(String attributeName) throws SmApiException {
        attributeName = attrKey(attributeName);
        return _asString(_current.get(attributeName));
    }

    public Vector getAttributeMultiValue(String attributeName) throws SmApiException {
        attributeName = attrKey(attributeName);
        return _asVector(_current.get(attributeName));
    }

    public PermissionType getAttributePermission(String attributeName) throws SmApiException {
        attributeName = attrKey(attributeName);
        PermissionType p = _perms.get(attributeName);
        return p == null ? PermissionType.UNKNOWN : p;
    }

    public Hashtable getAttributes() {
        Hashtable ret = new Hashtable();
        for (Map.Entry<String, Object> e : _current.entrySet())
            if (!NULL.equals(e.getValue()))
                ret.put(e.getKey(), _copy(e.getValue()));
        return ret;
    }

    public String getLastCommittedAttribute(String attributeName) throws SmApiException {
        attributeName = attrKey(attributeName);
        return _asString(_committed.get(attributeName));
    }

    public Vector getLastCommittedAttributeMultiValue(String attributeName) throws SmApiException {
        attributeName = attrKey(attributeName);
        return _asVector(_committed.get(attributeName));
    }

    public String getOriginalAttribute(String attributeName) throws SmApiException {
        attributeName = attrKey(attributeName);
        return _asString(_original.get(attributeName));
    }

    public Vector getOriginalAttributeMultiValue(String attributeName) throws SmApiException {
        attributeName = attrKey(attributeName);
        return _asVector(_original.get(attributeName));
    }

    public boolean hasAttributeChanged(String attributeName) throws SmApiException {
        attributeName = attrKey(attributeName);
        return !_same(_original.get(attributeName), _current.get(attributeName));
    }

    public boolean isAttributeUncommitted(String attributeName) throws SmApiException {
        attributeName = attrKey(attributeName);
        return !_same(_committed.get(attributeName), _current.get(attributeName));
    }

    public boolean isUncommitted() {
        if (!_persisted)
            return true;
        for (String name : _current.keySet())
            if (!_same(_committed.get(name), _current.get(name)))
                return true;
        return false;
    }

    public void removeAttributes(Vector attrNames) {
        if (attrNames == null)
            return;
        for (Object name : attrNames) {
            _current.remove(name);
            _committed.remove(name);
            _original.remove(name);
            _perms.remove(name);
        }
    }

    public void setAttribute(String attributeName, Object attributeValue) throws SmApiException {
        attributeName = attrKey(attributeName);
        _current.put(attributeName, _wrap(attributeValue instanceof Vector ? new Vector((Vector) attributeValue) : attributeValue));
    }

    public void setAttributeMultiValue(String attributeName, Vector values) throws SmApiException {
        attributeName = attrKey(attributeName);
        _current.put(attributeName, values == null ? NULL : new Vector(values));
    }

    public void setAttributes(Hashtable attributes) {
        if (attributes == null)
            return;
        for (Object o : attributes.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            _current.put((String) e.getKey(), _wrap(e.getValue()));
        }
    }

    public void makeCurrentValueOriginal(String attributeName) throws SmApiException {
        attributeName = attrKey(attributeName);
        Object v = _current.get(attributeName);
        if (v == null)
            _original.remove(attributeName);
        else
            _original.put(attributeName, _copy(v));
    }

    public Object getValue(String attributeName) throws SmApiException {
        attributeName = attrKey(attributeName);
        return _unwrap(_current.get(attributeName));
    }

    public Object getLastCommittedValue(String attributeName) throws SmApiException {
        attributeName = attrKey(attributeName);
        return _unwrap(_committed.get(attributeName));
    }

    public Object getOriginalValue(String attributeName) throws SmApiException {
        attributeName = attrKey(attributeName);
        return _unwrap(_original.get(attributeName));
    }

    public void setValue(String attributeName, Object value) throws SmApiException {
        attributeName = attrKey(attributeName);
        _current.put(attributeName, _wrap(value));
    }

    public ExtendedAttribute getExtendedAttribute(String attributeName) throws SmApiException {
        attributeName = attrKey(attributeName);
        Object v = _current.get(attributeName);
        return v instanceof ExtendedAttribute ? (ExtendedAttribute) v : null;
    }

    // ---- Map over the current values

    public Set entrySet() {
        Hashtable view = new Hashtable();
        for (Map.Entry<String, Object> e : _current.entrySet())
            view.put(e.getKey(), NULL.equals(e.getValue()) ? "" : e.getValue());
        return Collections.unmodifiableMap(view).entrySet();
    }

    public Object get(Object key) {
        return _unwrap(_current.get(key instanceof String ? attrKey((String) key) : key));
    }

    public boolean containsKey(Object key) {
        return _current.containsKey(key instanceof String ? attrKey((String) key) : key);
    }

    public Object put(Object key, Object value) {
        Object old = get(key);
        _current.put(attrKey((String) key), _wrap(value));
        return old;
    }

    public Object remove(Object key) {
        Object old = get(key);
        _current.remove(key instanceof String ? attrKey((String) key) : key);
        return old;
    }

    public int size() {
        return _current.size();
    }

    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof ManagedObject) || _uniqueName == null)
            return false;
        ManagedObject mo = (ManagedObject) o;
        return mo.getObjectType() == _type && _uniqueName.equalsIgnoreCase(String.valueOf(mo.getUniqueName()));
    }

    public int hashCode() {
        return _uniqueName == null ? System.identityHashCode(this) : _uniqueName.toLowerCase().hashCode();
    }

    public String toString() {
        return _type + ":" + _uniqueName;
    }

    // ---- helpers for the subclasses

    protected ObjectType _getObjectType() {
        return _type;
    }

    protected String _getEnvUniqueName() {
        return _envOid;
    }

    protected String _getDirUniqueName() {
        return _dirOid;
    }

    protected void _setUniqueName(String uniqueName) {
        _uniqueName = uniqueName;
    }

    protected void _setPersisted(boolean persisted) {
        _persisted = persisted;
    }

    /** The values as read from the store. */
    protected Hashtable _getOriginalHT() {
        Hashtable ret = new Hashtable();
        for (Map.Entry<String, Object> e : _original.entrySet())
            if (!NULL.equals(e.getValue()))
                ret.put(e.getKey(), _copy(e.getValue()));
        return ret;
    }

    /** The names of the attributes whose current value differs from the last committed one. */
    protected Vector<String> _getUncommittedAttributes() {
        Vector<String> ret = new Vector<String>();
        for (String name : _current.keySet())
            if (!_same(_committed.get(name), _current.get(name)))
                ret.add(name);
        return ret;
    }

    /** The attribute rights this object was read with. */
    protected AttributeRightsCollection _collectionFromPerms() {
        AttributeRightsCollection arc = new AttributeRightsCollection();
        for (Map.Entry<String, PermissionType> e : _perms.entrySet())
            arc.addEntry(new AttributeRight(e.getKey(), e.getValue()));
        return arc;
    }

    /** Takes over the changed (current and committed) values of the other object. */
    public void _updateFromOther(BaseObject from) {
        ManagedObjectImpl other = (ManagedObjectImpl) from;
        for (Map.Entry<String, Object> e : other._current.entrySet())
            if (!_same(other._original.get(e.getKey()), e.getValue()))
                _current.put(e.getKey(), _copy(e.getValue()));
        for (Map.Entry<String, Object> e : other._committed.entrySet())
            _committed.put(e.getKey(), _copy(e.getValue()));
        _perms.putAll(other._perms);
        _extraDefs.putAll(other._extraDefs);
        _env = other._env;
        _dir = other._dir;
        _parent = other._parent;
    }

    /** Takes over every current value of the source, as values of a new object. */
    protected void _copyFromSource(ManagedObjectImpl source) {
        for (Map.Entry<String, Object> e : source._current.entrySet())
            _current.put(e.getKey(), _copy(e.getValue()));
        _perms.putAll(source._perms);
        _extraDefs.putAll(source._extraDefs);
        _env = source._env;
        _dir = source._dir;
        _parent = source._parent;
    }

    /** Makes the current values the committed ones. */
    protected void _commit() {
        _committed = new Hashtable<String, Object>();
        for (Map.Entry<String, Object> e : _current.entrySet())
            _committed.put(e.getKey(), _copy(e.getValue()));
    }

    /** Replaces all values (original, committed and current) with those read from the store. */
    protected void _setProperties(Map properties) {
        _original.clear();
        _committed.clear();
        _current.clear();
        if (properties == null)
            return;
        for (Iterator i = properties.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            if (e.getKey() == null)
                continue;
            Object v = _wrap(e.getValue());
            _original.put(e.getKey().toString(), v);
            _committed.put(e.getKey().toString(), _copy(v));
            _current.put(e.getKey().toString(), _copy(v));
        }
    }

    protected void _setPermissions(AttributeRightsCollection permissions) {
        if (permissions == null)
            return;
        for (AttributeRight r : permissions.getCollection().values())
            if (r.getPermission() != null)
                _perms.put(r.getAttributeName(), r.getPermission());
    }

    private static Object _wrap(Object v) {
        if (v == null)
            return NULL;
        if (v instanceof Object[]) {
            Vector vals = new Vector();
            Collections.addAll(vals, (Object[]) v);
            return vals;
        }
        return v;
    }

    private static Object _unwrap(Object v) {
        return NULL.equals(v) ? null : v;
    }

    private static Object _copy(Object v) {
        return v instanceof Vector ? new Vector((Vector) v) : v;
    }

    private static String _asString(Object v) {
        if (v == null || NULL.equals(v))
            return null;
        if (v instanceof Vector) {
            Vector vals = (Vector) v;
            return vals.isEmpty() ? null : vals.size() == 1 ? String.valueOf(vals.get(0)) : MultiValueCodec.encodeMultiValueString(vals);
        }
        return v.toString();
    }

    private static Vector _asVector(Object v) {
        if (v == null || NULL.equals(v))
            return new Vector();
        if (v instanceof Vector)
            return new Vector((Vector) v);
        if (v instanceof String)
            return MultiValueCodec.decodeMultiValueString((String) v);
        Vector ret = new Vector();
        ret.add(v);
        return ret;
    }

    private static boolean _same(Object a, Object b) {
        a = _unwrap(a);
        b = _unwrap(b);
        if (a == null || b == null)
            return a == b || "".equals(a) || "".equals(b) || (a instanceof Vector && ((Vector) a).isEmpty()) || (b instanceof Vector && ((Vector) b).isEmpty());
        if (a instanceof Vector || b instanceof Vector)
            return _asVector(a).equals(_asVector(b));
        return a.equals(b);
    }
}
