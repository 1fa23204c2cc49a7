package com.talbevel.llsdk6.imsimpl.environment;

import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.provider.ManagedObjectProvider;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsimpl.collections.PropertyDictImpl;
import com.talbevel.llsdk6.imsimpl.managedobject.ManagedObjectImpl;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

/**
 * Base of the environment's own objects kept in the object store (EnvironmentStore): all of an
 * object's attributes are read with it; its linked data (named property dictionaries) is read on
 * first use, and the dictionaries handed out are written back when the object is modified.
 */
public abstract class StoredObjectImpl extends ManagedObjectImpl {

    private static final long serialVersionUID = 1L;

    public static final String ATTR_NAME = "name";

    private String _parentName;
    /** Goes with the object into the queue, so linked data set before an event stores the object is kept. */
    private Map<String, PropertyDict> _linkedData;

    /**
     * @param uniqueName null for a new object
     * @param parent     the object that owns this one (a task for its tabs), or null
     */
    protected StoredObjectImpl(ObjectType type, ImsEnvironment env, ManagedObjectProvider provider, String uniqueName,
            Map props, ManagedObject parent) {
        super(type, env == null ? null : env.getUniqueName(), null, uniqueName, props, null);
        _parent = parent;
        _parentName = parent == null ? null : parent.getUniqueName();
        setProvider(provider);
        _env = env;
    }

    protected String getFriendlyNameAttribute() {
        return ATTR_NAME;
    }

    /** The name is also read, set and tracked as friendlyName, the name the tab handlers use. */
    protected String attrKey(String attributeName) {
        return "friendlyName".equals(attributeName) ? getFriendlyNameAttribute() : attributeName;
    }

    public void setFriendlyName(String name) throws SmApiException {
        setAttribute(getFriendlyNameAttribute(), name);
    }

    /** The unique name of the owning object. */
    public String getParentName() {
        return _parentName;
    }

    public void setParentName(String parentName) {
        _parentName = parentName;
    }

    protected EnvironmentStore getStore() {
        return new EnvironmentStore(_getEnvUniqueName());
    }

    // ---- linked data

    /** The named dictionary of linked data; an empty one (stored on the next modify) when the object has none. */
    public PropertyDict getLinkedDataDict(String section) throws SmApiException {
        Map<String, PropertyDict> ld = linkedData();
        PropertyDict dict = ld.get(section);
        if (dict == null)
            ld.put(section, dict = new PropertyDictImpl(section, new Hashtable()));
        return dict;
    }

    /** A copy of the section's properties, null when the object has no such section. */
    public Hashtable getLinkedData(String section) throws SmApiException {
        PropertyDict dict = linkedData().get(section);
        return dict == null ? null : new Hashtable(dict);
    }

    /** Reads the linked data again from the store on next use. */
    public void loadManagedObjectLinkedData() {
        _linkedData = null;
    }

    public void setLinkedDataDict(PropertyDict dict) throws SmApiException {
        linkedData().put(((PropertyDictImpl) dict).getName(), dict);
    }

    /** Replaces the section with a copy of the properties. */
    public void setLinkedData(String section, Map props) throws SmApiException {
        linkedData().put(section, new PropertyDictImpl(section, new Hashtable(props)));
    }

    private Map<String, PropertyDict> linkedData() throws SmApiException {
        if (_linkedData == null) {
            _linkedData = new LinkedHashMap<String, PropertyDict>();
            if (persisted())
                for (Map.Entry<String, Hashtable<String, String>> e : getStore().readLinkedData(getUniqueName()).entrySet())
                    _linkedData.put(e.getKey(), new PropertyDictImpl(e.getKey(), e.getValue()));
        }
        return _linkedData;
    }

    // ---- storage

    protected String newUniqueName() {
        return _getObjectType().getMarshallingCode() + "-" + UUID.randomUUID();
    }

    /** Gives a new object the unique name it will be stored under, so that events queued with it before it is stored name it. */
    public StoredObjectImpl reserveUniqueName() {
        if (getUniqueName() == null)
            _setUniqueName(newUniqueName());
        return this;
    }

    protected Object createPersistedObject(Hashtable extraProps) throws SmApiException {
        if (_parentName == null && _parent != null)
            _parentName = _parent.getUniqueName();
        String uniqueName = getUniqueName() != null ? getUniqueName() : newUniqueName();
        Map<String, Vector<String>> values = new LinkedHashMap<String, Vector<String>>();
        for (Object name : enumerateAttributes())
            values.put((String) name, strings(getAttributeMultiValue((String) name)));
        getStore().create(uniqueName, _getObjectType(), getFriendlyName(), _parentName, values);
        _setUniqueName(uniqueName);
        writeLinkedData();
        return this;
    }

    protected Object modifyPersistedObject(Hashtable extraProps) throws SmApiException {
        Map<String, Vector<String>> values = new LinkedHashMap<String, Vector<String>>();
        for (String name : _getUncommittedAttributes())
            values.put(name, strings(getAttributeMultiValue(name)));
        getStore().modify(getUniqueName(), values.containsKey(getFriendlyNameAttribute()) ? getFriendlyName() : null, values);
        writeLinkedData();
        return this;
    }

    protected void deletePersistedObject() throws SmApiException {
        getStore().delete(getUniqueName());
    }

    protected Map loadAttributes(Vector attributeNames) throws SmApiException {
        EnvironmentStore.Entry e = getStore().read(getUniqueName());
        Map ret = new Hashtable();
        if (e != null)
            for (Object name : attributeNames)
                if (e.values.containsKey(name)) {
                    List v = (List) e.values.get(name);
                    ret.put(name, v.size() == 1 ? v.get(0) : v);
                }
        return ret;
    }

    private void writeLinkedData() throws SmApiException {
        if (_linkedData != null)
            for (Map.Entry<String, PropertyDict> e : _linkedData.entrySet())
                getStore().writeLinkedData(getUniqueName(), e.getKey(), e.getValue());
    }

    private static Vector<String> strings(Vector values) {
        Vector<String> ret = new Vector<String>();
        for (Object v : values)
            if (v != null)
                ret.add(v.toString());
        return ret;
    }

    // ---- copies

    /** A new, unstored object of the same class with the same owner and no values. */
    protected abstract StoredObjectImpl newInstance(Map props) throws SmApiException;

    /** A copy of this object under the same unique name, with its current values. */
    public Object duplicate() throws SmApiException {
        StoredObjectImpl copy = newInstance(new Hashtable());
        copy._setUniqueName(getUniqueName());
        copy._setPersisted(persisted());
        copy._copyFromSource(this);
        copy._parentName = _parentName;
        return copy;
    }

    /** An unstored copy with the current values and linked data. */
    public Object createCopyAsNew() throws SmApiException {
        StoredObjectImpl copy = newInstance(getAttributes());
        copy._parentName = _parentName;
        for (Map.Entry<String, PropertyDict> e : linkedData().entrySet())
            copy.setLinkedData(e.getKey(), e.getValue());
        return copy;
    }

    // ---- typed attribute helpers

    protected String str(String name) {
        try {
            return getAttribute(name);
        } catch (SmApiException e) {
            return null;
        }
    }

    protected boolean bool(String name) {
        return Boolean.parseBoolean(str(name));
    }

    protected int num(String name, int def) {
        try {
            return Integer.parseInt(str(name).trim());
        } catch (Exception e) {
            return def;
        }
    }

    protected void set(String name, Object value) throws SmApiException {
        setAttribute(name, value == null ? null : value.toString());
    }
}
