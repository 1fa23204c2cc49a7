/*
 * Records the changes a task would make as lines of text for the analytics engine, appended to one
 * list in call order. Each recording method formats its arguments into a single line that ends
 * with the identifier in brackets. isEmpty tells whether anything was recorded, and toString
 * prints all lines.
 */
package com.talbevel.llsdk6.imsimpl.analytics;

import com.talbevel.llsdk6.imsapi.analytics.ChangeSet;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.type.ObjectType;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The changes a task would make, in the order they were recorded, for the analytics engine to
 * check: objects created and deleted, attribute values changed, resources added and removed.
 */
public class ChangeSetImpl implements ChangeSet {

    /**
     * One entry per recorded change; the list only grows, and nothing here removes or reorders
     * entries.
     */
    private final List<String> changes = new ArrayList<String>();

    public boolean isEmpty() {
        return changes.isEmpty();
    }

    public void createObject(ObjectType type, ManagedObject object, String identifier) {
        changes.add("create " + type + " " + name(object) + " [" + identifier + "]");
    }

    public void deleteObject(ObjectType type, ManagedObject object, String identifier) {
        changes.add("delete " + type + " " + name(object) + " [" + identifier + "]");
    }

    public void attributeChange(ManagedObject object, String attributeName, Vector originalValues, Vector newValues,
            String identifier, boolean arg5) {
        // Value vectors are printed with their own toString, so original [a] and new [a, b] of
        // attribute member give "member: [a] -> [a, b]".
        changes.add("modify " + name(object) + " " + attributeName + ": " + originalValues + " -> " + newValues + " [" + identifier + "]");
    }

    public void addResource(ManagedObject subject, ObjectType resourceType, Object resource, String identifier) {
        changes.add("add " + resourceType + " " + resource + " to " + name(subject) + " [" + identifier + "]");
    }

    public void removeResource(ManagedObject subject, ObjectType resourceType, Object resource, String identifier) {
        changes.add("remove " + resourceType + " " + resource + " from " + name(subject) + " [" + identifier + "]");
    }

    /**
     * A null object is written as the text null rather than failing.
     */
    private static String name(ManagedObject mo) {
        return mo == null ? null : mo.getUniqueName();
    }

    /**
     * Prints the lines in recording order in list form, e.g. "[create ..., delete ...]".
     */
    public String toString() {
        return changes.toString();
    }
}
