package com.talbevel.llsdk6.imsapi.collections;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.metadata.AttributeRight;
import com.talbevel.llsdk6.imsapi.metadata.ImsManagedObjectDefinition;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.PermissionType;
import com.talbevel.sdk.apiutil.SmApiException;

/**
 * The attributes requested on a managed object, each with the permission it is requested with,
 * keyed by attribute name.
 */
public class AttributeRightsCollection implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Hashtable<String, AttributeRight> _rights = new Hashtable<String, AttributeRight>();
    private boolean _fetchDefaultAttrs = false;
    private PermissionType _defaultAttrsPermission = PermissionType.READONLY;

    /** Adds the right, replacing an earlier right for the same attribute. */
    public void addEntry(AttributeRight right) {
        _rights.put(right.getAttributeName(), right);
    }

    /** The right requested for the attribute, null when there is none. */
    public AttributeRight getEntry(String attributeName) {
        return _rights.get(attributeName);
    }

    /** Adds every right of the other collection; its own entries win over earlier ones. */
    public void addAll(AttributeRightsCollection other) {
        if (other != null) {
            _rights.putAll(other._rights);
            if (other._fetchDefaultAttrs) {
                setFetchDefaultAttrs(true, other._defaultAttrsPermission);
            }
        }
    }

    /** The names of the requested attributes. */
    public Enumeration getAttributes() {
        return _rights.keys();
    }

    /** The rights keyed by attribute name (the collection itself, not a copy). */
    public Hashtable<String, AttributeRight> getCollection() {
        return _rights;
    }

    /** Whether the object's default attributes are fetched in addition to the requested ones. */
    public boolean isFetchDefaultAttrs() {
        return _fetchDefaultAttrs;
    }

    /** The permission the default attributes are fetched with. */
    public PermissionType getDefaultAttrsPermission() {
        return _defaultAttrsPermission;
    }

    /** Default attributes are fetched read-only. */
    public void setFetchDefaultAttrs(boolean fetchDefaultAttrs) {
        setFetchDefaultAttrs(fetchDefaultAttrs, PermissionType.READONLY);
    }

    public void setFetchDefaultAttrs(boolean fetchDefaultAttrs, PermissionType permission) {
        _fetchDefaultAttrs = fetchDefaultAttrs;
        _defaultAttrsPermission = permission;
    }

    /**
     * A collection that requests each named attribute of objects of the given definition read-only.
     * A null enumeration gives an empty collection.
     */
    public static AttributeRightsCollection getAttributeRightsCollection(ImsManagedObjectDefinition definition,
            Enumeration attributeNames) {
        AttributeRightsCollection arc = new AttributeRightsCollection();
        while (attributeNames != null && attributeNames.hasMoreElements()) {
            arc.addEntry(new AttributeRight((String) attributeNames.nextElement(), PermissionType.READONLY));
        }
        return arc;
    }

    /** As above, for objects of the given type in the environment's directory. */
    public static AttributeRightsCollection getAttributeRightsCollection(ImsEnvironment env, ObjectType type,
            Enumeration attributeNames) throws SmApiException {
        return getAttributeRightsCollection(env.getImsDirectory().findManagedObjectDefinition(type), attributeNames);
    }
}
