package com.talbevel.llsdk6.imsimpl.metadata;

import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.metadata.ScreenField;
import com.talbevel.llsdk6.imsapi.type.PermissionType;
import com.talbevel.llsdk6.imsimpl.collections.PropertyDictImpl;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A field of a screen: its display name, the attribute (or logical attribute) it shows, its
 * permission and its linked data (named property dictionaries, "Config" for its settings).
 */
public class ScreenFieldImpl implements ScreenField, Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String attributeName;
    private PermissionType permission;
    private boolean logical;
    private final Map<String, PropertyDict> linkedData = new LinkedHashMap<String, PropertyDict>();

    public ScreenFieldImpl(String name, String attributeName, PermissionType permission, boolean logical) {
        this.name = name;
        this.attributeName = attributeName;
        this.permission = permission == null ? PermissionType.READONLY : permission;
        this.logical = logical;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAssociatedAttributeName() {
        return attributeName;
    }

    public void setAssociatedAttributeName(String attributeName) {
        this.attributeName = attributeName;
    }

    public PermissionType getPermission() {
        return permission;
    }

    public void setPermission(PermissionType permission) {
        this.permission = permission;
    }

    /** True when the field shows a logical attribute. */
    public boolean isScreenLogical() {
        return logical;
    }

    /** The named dictionary of the field; an empty one when the field has none. */
    public PropertyDict getLinkedDataDict(String section) {
        PropertyDict dict = linkedData.get(section);
        if (dict == null)
            linkedData.put(section, dict = new PropertyDictImpl(section, new Hashtable()));
        return dict;
    }

    /** A copy of the field with copies of its linked data. */
    public Object createCopyAsNew() {
        ScreenFieldImpl copy = new ScreenFieldImpl(name, attributeName, permission, logical);
        for (Map.Entry<String, PropertyDict> e : linkedData.entrySet())
            copy.linkedData.put(e.getKey(), new PropertyDictImpl(e.getKey(), new Hashtable(e.getValue())));
        return copy;
    }
}
