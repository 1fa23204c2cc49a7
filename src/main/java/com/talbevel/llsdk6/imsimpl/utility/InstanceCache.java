package com.talbevel.llsdk6.imsimpl.utility;

import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsimpl.managedobject.UniqueNameChangeHelper;
import com.talbevel.sdk.apiutil.SmApiException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The managed object instances that belong together (those read in one task session), so that
 * an object read twice is one instance. Keyed by type and unique name (without case).
 */
public class InstanceCache implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, ManagedObject> objects = new HashMap<String, ManagedObject>();

    private static String key(ObjectType type, String uniqueName) {
        return (type == null ? "" : type.getMarshallingCode()) + ":" + (uniqueName == null ? "" : uniqueName.toLowerCase());
    }

    public synchronized void addManagedObject(ManagedObject mo) {
        if (mo != null && mo.getUniqueName() != null)
            objects.put(key(mo.getObjectType(), mo.getUniqueName()), mo);
    }

    /**
     * The cached instance, with the requested attributes added to it; null when the object is
     * not in the cache.
     */
    public synchronized ManagedObject getManagedObject(ObjectType type, String uniqueName, AttributeRightsCollection requestedAttrs)
            throws SmApiException {
        ManagedObject mo = objects.get(key(type, uniqueName));
        if (mo != null && requestedAttrs != null)
            mo.addAttributes(requestedAttrs);
        return mo;
    }

    public synchronized void removeManagedObject(ObjectType type, String uniqueName) {
        objects.remove(key(type, uniqueName));
    }

    /** Re-files the objects whose unique names the helper knows to have changed. */
    public synchronized void registerChangedUniqueNames(UniqueNameChangeHelper helper) {
        if (helper == null || !helper.hasChanges())
            return;
        Map<String, ManagedObject> copy = new HashMap<String, ManagedObject>(objects);
        objects.clear();
        for (ManagedObject mo : copy.values()) {
            try {
                mo.fixUniqueNames(helper);
            } catch (SmApiException e) {
                // the object keeps its name
            }
            objects.put(key(mo.getObjectType(), mo.getUniqueName()), mo);
        }
    }
}
