/*
 * Builds the attribute metadata for one stored object type from two name lists. Each name in
 * attributes becomes a single-valued String attribute, and each name in multiValued becomes a
 * multi-valued one, all tagged with the type's marshalling code. StoredObjectProvider hands out
 * this definition and looks attributes up by name when it turns stored values into properties.
 */
package com.talbevel.llsdk6.imsimpl.environment;

import com.talbevel.llsdk6.imsapi.baseclass.BaseManagedObjectAttrDefinition;
import com.talbevel.llsdk6.imsapi.baseclass.BaseManagedObjectDefinition;
import com.talbevel.llsdk6.imsapi.metadata.ImsManagedObjectAttrDefinition;
import com.talbevel.llsdk6.imsapi.type.ObjectType;

import java.util.Vector;

/**
 * The definition of a type of the environment's own objects: its attributes (single-valued
 * strings unless named in multiValued) and linked data.
 */
public class StoredObjectDefinition extends BaseManagedObjectDefinition {

    private final ObjectType type;
    private final Vector<ImsManagedObjectAttrDefinition> attrs = new Vector<ImsManagedObjectAttrDefinition>();

    public StoredObjectDefinition(ObjectType type, String[] attributes, String[] multiValued) {
        super(true);
        this.type = type;
        for (String a : attributes)
            add(a, false);
        // multiValued may be null, but attributes is looped over unchecked and so must not be.
        if (multiValued != null)
            for (String a : multiValued)
                add(a, true);
    }

    /**
     * Only the multi flag differs between the two lists; every other constructor argument is the
     * same for each attribute.
     */
    private void add(String name, boolean multi) {
        attrs.add(new BaseManagedObjectAttrDefinition(type.getMarshallingCode(), name, null, "String", false, false, false,
                multi, false, false, 0, null, null, true, false, false, null, name, true));
    }

    public String getFriendlyName() {
        return type.getDisplayName();
    }

    /**
     * The unique name and the object class both come from the type's friendly name, while
     * getFriendlyName uses the display name.
     */
    public String getUniqueName() {
        return type.getFriendlyName();
    }

    public String getObjectClass() {
        return type.getFriendlyName();
    }

    public Vector<ImsManagedObjectAttrDefinition> getAttributeDefinitions() {
        return attrs;
    }

    /**
     * The scan ignores case and returns the first match, so a name listed in both arrays resolves
     * to its single-valued definition, which was added first.
     */
    public ImsManagedObjectAttrDefinition findAttributeDefinition(String attributeName) {
        for (ImsManagedObjectAttrDefinition d : attrs)
            if (d.getPhysicalName().equalsIgnoreCase(attributeName))
                return d;
        return null;
    }

    public boolean isCacheEnabled() {
        return false;
    }
}
