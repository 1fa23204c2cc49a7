/*
 * Stores a task's tab as an object of type TAB, with the owning task as parent and its tag, name,
 * definition tag and execution order as attributes. The public constructor builds a new tab, and
 * read rebuilds a stored one from the environment store. newInstance builds further instances with
 * the same parent. getTabDefinition finds the tab's definition by comparing tags among those the
 * environment's tab definition provider gives.
 */
package com.talbevel.llsdk6.imsimpl.metadata;

import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.managedobject.Task;
import com.talbevel.llsdk6.imsapi.metadata.Tab;
import com.talbevel.llsdk6.imsapi.metadata.TabDefinition;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsimpl.environment.EnvironmentStore;
import com.talbevel.llsdk6.imsimpl.environment.StoredObjectImpl;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * A tab of a task, owned by the task in the object store: its tag, the tag of its tab definition,
 * its execution order and its configuration (linked data section "Config").
 */
public class TabImpl extends StoredObjectImpl implements Tab {

    private static final long serialVersionUID = 1L;

    public static final ObjectType TAB = ObjectType.fromString("TAB");

    public static final String ATTR_TAG = "tag";
    public static final String ATTR_DEFINITION = "tabdefinition";
    public static final String ATTR_ORDER = "executionorder";

    /** A new tab of the task. */
    public TabImpl(Task task, String tag, String tabDefinitionTag, int order) throws SmApiException {
        // Starts from an empty property table and no unique name; the attributes are then set one
        // by one, with the tag also used as the name.
        this(task, null, new Hashtable());
        set(ATTR_TAG, tag);
        set(ATTR_NAME, tag);
        set(ATTR_DEFINITION, tabDefinitionTag);
        set(ATTR_ORDER, order);
    }

    private TabImpl(Task task, String uniqueName, Map props) throws SmApiException {
        // The task supplies both the environment and the parent of the stored object.
        super(TAB, task.getImsEnvironment(), null, uniqueName, props, task);
    }

    /** The stored tab of the task. */
    public static TabImpl read(Task task, String uniqueName) throws SmApiException {
        // Reads the entry with this unique name from the store named by the environment's unique
        // name.
        EnvironmentStore.Entry e = new EnvironmentStore(task.getImsEnvironment().getUniqueName()).read(uniqueName);
        Hashtable props = new Hashtable();
        // Each stored attribute can hold several values; only the first is kept, and one with no
        // values becomes an empty string, so executionorder ["3", "5"] reads back as "3".
        for (Map.Entry<String, Vector<String>> v : e.values.entrySet())
            props.put(v.getKey(), v.getValue().isEmpty() ? "" : v.getValue().get(0));
        return new TabImpl(task, uniqueName, props);
    }

    protected StoredObjectImpl newInstance(Map props) throws SmApiException {
        // Casts the stored parent back to Task, the type both constructors pass as parent.
        return new TabImpl((Task) _parent, null, props);
    }

    public String getTag() {
        return str(ATTR_TAG);
    }

    public String getTabDefinitionTag() {
        return str(ATTR_DEFINITION);
    }

    /** The definition with the tab's definition tag, null when the environment has none. */
    public TabDefinition getTabDefinition() {
        try {
            ImsEnvironment env = getImsEnvironment();
            // The first definition whose non-null tag equals this tab's definition tag wins; a tab
            // without a definition tag matches none and gets null.
            for (Object d : env.getTabDefinitionProvider().getTabDefinitions())
                if (((TabDefinition) d).getTag() != null && ((TabDefinition) d).getTag().equals(getTabDefinitionTag()))
                    return (TabDefinition) d;
        } catch (SmApiException e) {
            // A failure to reach the definitions is logged and then handled like no match, so null
            // is returned.
            logger.error("No tab definitions", e);
        }
        return null;
    }

    public int getExecutionOrder() {
        return num(ATTR_ORDER, 0);
    }

    public void setExecutionOrder(Integer executionOrder) {
        try {
            set(ATTR_ORDER, executionOrder);
        } catch (SmApiException e) {
            logger.error("Cannot set the execution order", e);
            // Unlike getTabDefinition, a store failure here is logged and then rethrown as an
            // IllegalStateException.
            throw new IllegalStateException("Cannot set the execution order", e);
        }
    }
}
