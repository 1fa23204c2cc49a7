package com.talbevel.llsdk6.imsimpl.managedobject;

import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The unique names that changed while a task session ran (an object that was persisted under
 * another name than it had before, or was renamed or moved), so that the objects of later events
 * can be given their new names. Unique names are compared without case.
 */
public class UniqueNameChangeHelper implements Serializable {

    private static final long serialVersionUID = 1L;

    /** old unique name (lower case) to new unique name */
    private final Map<String, String> changes = new HashMap<String, String>();

    /** the objects already fixed since the last clearSeen */
    private transient Set<Object> seen;

    /** Records that the object, known before as originalUniqueName, now has its current unique name. */
    public void addManagedObject(ManagedObject mo, String originalUniqueName) {
        addChange(originalUniqueName, mo.getUniqueName());
    }

    public synchronized void addChange(String oldUniqueName, String newUniqueName) {
        if (oldUniqueName == null || newUniqueName == null || oldUniqueName.equalsIgnoreCase(newUniqueName))
            return;
        // names that led to the old name now lead to the new one
        for (Map.Entry<String, String> e : changes.entrySet())
            if (e.getValue().equalsIgnoreCase(oldUniqueName))
                e.setValue(newUniqueName);
        changes.put(oldUniqueName.toLowerCase(), newUniqueName);
    }

    /** Takes over the changes that the other helper (of a nested task session) recorded. */
    public synchronized void addAllChanges(UniqueNameChangeHelper other) {
        if (other == null || other == this)
            return;
        for (Map.Entry<String, String> e : other.getChanges().entrySet())
            addChange(e.getKey(), e.getValue());
    }

    /** The new unique name of the old one, null when it did not change. */
    public synchronized String getNewUniqueName(String oldUniqueName) {
        return oldUniqueName == null ? null : changes.get(oldUniqueName.toLowerCase());
    }

    /** old unique name (lower case) to new unique name */
    public synchronized Map<String, String> getChanges() {
        return Collections.unmodifiableMap(new HashMap<String, String>(changes));
    }

    public synchronized boolean hasChanges() {
        return !changes.isEmpty();
    }

    /** Marks the object as fixed; false when it was already. */
    public synchronized boolean markSeen(Object mo) {
        if (seen == null)
            seen = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        return seen.add(mo);
    }

    public synchronized void clearSeen() {
        if (seen != null)
            seen.clear();
    }
}
