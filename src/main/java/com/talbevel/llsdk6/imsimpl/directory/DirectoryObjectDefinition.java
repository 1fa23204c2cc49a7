package com.talbevel.llsdk6.imsimpl.directory;

import com.talbevel.llsdk6.imsapi.baseclass.BaseManagedObjectAttrDefinition;
import com.talbevel.llsdk6.imsapi.metadata.ImsManagedObjectAttrDefinition;
import com.talbevel.llsdk6.imsapi.metadata.ImsManagedObjectDefinition;
import com.talbevel.llsdk6.imsapi.type.ObjectType;

import java.io.Serializable;
import java.util.Properties;
import java.util.Vector;

/**
 * The definition of one object type of a directory (user, group or organization): its object
 * class, the attribute that names its entries (rdn) and its attributes, each with its physical
 * name and, for the well-known ones, its well-known name (%USER_ID%, ...).
 */
public class DirectoryObjectDefinition implements ImsManagedObjectDefinition, Serializable {

    private static final long serialVersionUID = 1L;

    /** Attributes that every directory has: physical name, well-known name, multi-valued, computed. */
    private static final Object[][] USER_ATTRS = {
        { "uid", "%USER_ID%", false, false }, { "cn", "%FULL_NAME%", false, false },
        { "givenName", "%FIRST_NAME%", false, false }, { "sn", "%LAST_NAME%", false, false },
        { "mail", "%EMAIL%", false, false }, { "enabled", "%ENABLED_STATE%", false, false },
        { "userPassword", "%PASSWORD%", false, false }, { "passwordData", "%PASSWORD_DATA%", false, false },
        { "passwordHint", "%PASSWORD_HINT%", false, false }, { "mobilePin", "%MOBILE_PIN%", false, false },
        { "manager", "%MANAGER%", false, false }, { "delegators", "%DELEGATORS%", true, false },
        { "certificationStatus", "%CERTIFICATION_STATUS%", false, false },
        { "lastCertifiedDate", "%LAST_CERTIFIED_DATE%", false, false },
        { "identityPolicy", "%IDENTITY_POLICY%", true, false },
        { "roles", null, true, false }, { "roleAdmin", null, true, false },
        { "dn", "%USER_DN%", false, true }, { "orgDn", "%ORG_MEMBERSHIP%", false, true },
        { "orgName", "%ORG_MEMBERSHIP_NAME%", false, true } };

    private static final Object[][] GROUP_ATTRS = {
        { "cn", "%GROUP_NAME%", false, false }, { "description", "%GROUP_DESCR%", false, false },
        { "member", "%GROUP_MEMBERSHIP%", true, false }, { "admin", "%GROUP_ADMIN%", true, false },
        { "selfSubscribing", "%SELF_SUBSCRIBING%", false, false },
        { "memberQuery", "%DYNAMIC_GROUP_MEMBERSHIP%", false, false },
        { "dn", "%GROUP_DN%", false, true }, { "orgDn", "%ORG_MEMBERSHIP%", false, true },
        { "orgName", "%ORG_MEMBERSHIP_NAME%", false, true } };

    private static final Object[][] ORG_ATTRS = {
        { "ou", "%ORG_NAME%", false, false }, { "description", "%ORG_DESCR%", false, false },
        { "dn", "%ORG_DN%", false, true }, { "orgDn", "%ORG_MEMBERSHIP%", false, true },
        { "orgName", "%ORG_MEMBERSHIP_NAME%", false, true } };

    private final ObjectType type;
    private final String objectClass;
    private final String rdn;
    private final Vector<ImsManagedObjectAttrDefinition> attributes = new Vector<ImsManagedObjectAttrDefinition>();
    private final Vector<String> computed = new Vector<String>();

    /**
     * The definition of the type from the directory settings: "&lt;prefix&gt;objectclass",
     * "&lt;prefix&gt;rdn" and its attributes "&lt;prefix&gt;Attribute[.i].physicalname|wellknown|
     * multivalued|displayname|required" (the flattened &lt;ImsDirectory&gt; file), beside the
     * attributes every directory has.
     */
    public DirectoryObjectDefinition(ObjectType type, Properties settings, String prefix) {
        this.type = type;
        Object[][] base = type == ObjectType.USER ? USER_ATTRS : type == ObjectType.GROUP ? GROUP_ATTRS : ORG_ATTRS;
        String dflt = type == ObjectType.USER ? "uid" : type == ObjectType.GROUP ? "cn" : "ou";
        objectClass = settings.getProperty(prefix + "objectclass", type == ObjectType.USER ? "inetOrgPerson"
                : type == ObjectType.GROUP ? "groupOfUniqueNames" : "organizationalUnit");
        rdn = settings.getProperty(prefix + "rdn", dflt);
        for (int i = -1; ; i++) {
            String p = prefix + "Attribute." + (i < 0 ? "" : i + ".");
            String name = settings.getProperty(p + "physicalname");
            if (name == null) {
                if (i >= 0)
                    break;
                continue;
            }
            add(name, settings.getProperty(p + "wellknown"), Boolean.parseBoolean(settings.getProperty(p + "multivalued")),
                false, settings.getProperty(p + "displayname", name), Boolean.parseBoolean(settings.getProperty(p + "required")));
        }
        for (Object[] a : base)
            if (findAttributeDefinition((String) a[0]) == null && (a[1] == null || findAttributeDefinition((String) a[1]) == null))
                add((String) a[0], (String) a[1], (Boolean) a[2], (Boolean) a[3], (String) a[0], false);
    }

    private void add(String physical, String wellKnown, boolean multi, boolean isComputed, String display, boolean required) {
        attributes.add(new BaseManagedObjectAttrDefinition(type.getMarshallingCode(), physical, wellKnown, "String",
                required || physical.equalsIgnoreCase(rdn), isComputed, false, multi, isComputed, false, 0, null, null, !isComputed, false, false,
                objectClass, display, true));
        if (isComputed) {
            computed.add(physical.toLowerCase());
            if (wellKnown != null)
                computed.add(wellKnown.toLowerCase());
        }
    }

    public ObjectType getObjectType() {
        return type;
    }

    /** The attribute whose value names an entry under its organization. */
    public String getRdnAttribute() {
        return rdn;
    }

    public String getObjectClass() {
        return objectClass;
    }

    public String getUniqueName() {
        return type.getFriendlyName();
    }

    public String getFriendlyName() {
        return type.getDisplayName();
    }

    public Vector<ImsManagedObjectAttrDefinition> getAttributeDefinitions() {
        return attributes;
    }

    /** The attribute with the physical or well-known name (ignoring case), null when there is none. */
    public ImsManagedObjectAttrDefinition findAttributeDefinition(String attributeName) {
        if (attributeName == null)
            return null;
        for (ImsManagedObjectAttrDefinition a : attributes)
            if (attributeName.equalsIgnoreCase(a.getPhysicalName()) || attributeName.equalsIgnoreCase(a.getWellKnownAttr()))
                return a;
        return null;
    }

    /** The physical name of the attribute, the name itself when it is not defined. */
    public String toPhysical(String attributeName) {
        ImsManagedObjectAttrDefinition a = findAttributeDefinition(attributeName);
        return a == null ? attributeName : a.getPhysicalName();
    }

    /** The physical name of the well-known attribute, null when the type has none. */
    public String findPhysical(String wellKnown) {
        ImsManagedObjectAttrDefinition a = findAttributeDefinition(wellKnown);
        return a == null ? null : a.getPhysicalName();
    }

    /** Whether the attribute is derived from the entry's name and place rather than stored. */
    public boolean isComputed(String attributeName) {
        return attributeName != null && computed.contains(attributeName.toLowerCase());
    }

    public boolean isMultiValued(String attributeName) {
        ImsManagedObjectAttrDefinition a = findAttributeDefinition(attributeName);
        return a != null && a.isMultiValued();
    }

    public boolean isCacheEnabled() {
        return false;
    }
}
