/*
 * Serves the environment's admin tasks from the object store through the generic
 * StoredObjectProvider, configured with the task attribute list and one multi-valued attribute.
 * Lookups by name, unique name or tag go through the inherited store helpers. Query searches and
 * category lists walk every task that getAll returns. createAdminTask first checks that the name
 * is free, then fills defaults for missing fields and builds an unstored task whose unique name is
 * reserved before it is returned.
 */
package com.talbevel.llsdk6.imsimpl.provider;

import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.provider.AdminTaskProvider;
import com.talbevel.llsdk6.imsapi.search.TaskObjectQuery;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsimpl.environment.StoredObjectImpl;
import com.talbevel.llsdk6.imsimpl.environment.StoredObjectProvider;
import com.talbevel.llsdk6.imsimpl.managedobject.AdminTaskImpl;
import com.talbevel.llsdk6.imsimpl.managedobject.TaskImpl;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Hashtable;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

/**
 * The environment's admin tasks, kept in the object store.
 */
public class AdminTaskProviderImpl extends StoredObjectProvider<AdminTask> implements AdminTaskProvider {

    public AdminTaskProviderImpl(ImsEnvironment env) {
        // The store gets the common task attributes followed by the admin-only ones; the workflow
        // buttons attribute is declared as the only multi-valued one.
        super(env, ObjectType.ADMIN_TASK, concat(TaskImpl.ATTRIBUTES, AdminTaskImpl.ADMIN_ATTRIBUTES),
                new String[] { AdminTaskImpl.ATTR_WF_BUTTONS });
    }

    /**
     * Joins two arrays into a new one, a's elements first: with a of length 3 and b of length 2
     * the result has length 5, and b starts at index 3. Neither input is changed.
     */
    static String[] concat(String[] a, String[] b) {
        String[] r = new String[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /**
     * The parent is ignored, so a task is built from its unique name (null for a new task) and its
     * properties only.
     */
    protected AdminTask newObject(String uniqueName, Map props, ManagedObject parent) {
        return new AdminTaskImpl(env, this, uniqueName, props);
    }

    public AdminTask findAdminTask(String name) throws SmApiException {
        return findByName(name);
    }

    /** The task with the tag, null when there is none. */
    public AdminTask findByTag(String tag) throws SmApiException {
        // When several tasks share the tag, the first one the store returns wins.
        Vector<AdminTask> tasks = findByValue(TaskImpl.ATTR_TAG, tag);
        return tasks.isEmpty() ? null : tasks.get(0);
    }

    public AdminTask getAdminTask(String uniqueName) throws SmApiException {
        return readObject(uniqueName);
    }

    public Vector getAdminTasks() throws SmApiException {
        return getAll();
    }

    public Vector searchAdminTasks(TaskObjectQuery query) throws SmApiException {
        // The matcher is built once and applied to each task; the result keeps the order of
        // getAll.
        QueryMatcher m = new QueryMatcher(query);
        Vector ret = new Vector();
        for (AdminTask t : getAll())
            if (m.matches(t))
                ret.add(t);
        return ret;
    }

    /** The task categories in use, sorted. */
    public Vector getAdminTaskCategories() throws SmApiException {
        // The TreeSet drops duplicates and sorts in natural string order, so tasks in categories
        // "B", "A" and "B" give ["A", "B"]; null and empty categories are left out.
        TreeSet<String> categories = new TreeSet<String>();
        for (AdminTask t : getAll())
            if (t.getTaskCategory() != null && t.getTaskCategory().length() > 0)
                categories.add(t.getTaskCategory());
        return new Vector(categories);
    }

    /** Creates the task, stored by its first modify; an existing task of the same name is an error. */
    public AdminTask createAdminTask(String name, String tag, String description, String category, ActionType actionType,
            ObjectType primaryObjectType) throws SmApiException {
        // The name check runs before anything is built, so a duplicate name fails before a unique
        // name is reserved.
        if (findByName(name) != null)
            throw new SmApiException("Admin task " + name + " already exists");
        Hashtable props = new Hashtable();
        props.put(TaskImpl.ATTR_NAME, name);
        // Null text fields become empty strings, and a missing action or object type becomes the
        // friendly name of UNKNOWN or NONE, so every listed attribute has a value.
        props.put(TaskImpl.ATTR_TAG, tag == null ? "" : tag);
        props.put(TaskImpl.ATTR_DESCRIPTION, description == null ? "" : description);
        props.put(TaskImpl.ATTR_CATEGORY, category == null ? "" : category);
        props.put(TaskImpl.ATTR_ACTION, actionType == null ? ActionType.UNKNOWN.getFriendlyName() : actionType.getFriendlyName());
        props.put(TaskImpl.ATTR_OBJECT_TYPE, primaryObjectType == null ? ObjectType.NONE.getFriendlyName() : primaryObjectType.getFriendlyName());
        // A null unique name gives an unstored task; the task is returned through
        // reserveUniqueName on its StoredObjectImpl side.
        return (AdminTask) ((StoredObjectImpl) newObject(null, props, null)).reserveUniqueName();
    }
}
