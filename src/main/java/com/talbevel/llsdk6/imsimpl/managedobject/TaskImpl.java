/*
 * Holds a task's settings as attributes of a stored object and turns them into typed values on
 * read. Each reader that parses an enum falls back to a fixed default when the stored text does
 * not resolve. Tabs are listed from the store under the task's unique name, read with this task as
 * their owner and sorted by execution order. Reserved fields map an enum constant's position to
 * the attribute names reserved1 onward.
 */
package com.talbevel.llsdk6.imsimpl.managedobject;

import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.managedobject.Task;
import com.talbevel.llsdk6.imsapi.metadata.Screen;
import com.talbevel.llsdk6.imsapi.provider.ManagedObjectProvider;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.AutoSynchType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.ScopeSecurityType;
import com.talbevel.llsdk6.imsimpl.environment.EnvironmentStore;
import com.talbevel.llsdk6.imsimpl.environment.StoredObjectImpl;
import com.talbevel.llsdk6.imsimpl.metadata.TabImpl;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Vector;

/**
 * A task of the environment (admin or access task) kept in the object store. Its configuration
 * is the linked data section "Config"; its tabs are stored objects it owns.
 */
public abstract class TaskImpl extends StoredObjectImpl implements Task {

    private static final long serialVersionUID = 1L;

    public static final String ATTR_TAG = "tag";
    public static final String ATTR_DESCRIPTION = "description";
    public static final String ATTR_CATEGORY = "category";
    public static final String ATTR_APPLICATION = "application";
    public static final String ATTR_URL = "url";
    public static final String ATTR_ACTION = "action";
    public static final String ATTR_OBJECT_TYPE = "objecttype";
    public static final String ATTR_SCOPE_SECURITY = "scopesecurity";
    public static final String ATTR_AUTO_ACCOUNT_SYNCH = "autoaccountsynch";
    public static final String ATTR_SEARCH_SCREEN = "searchscreen";
    public static final String ATTR_TAB_CONTROLLER = "tabcontroller";
    public static final String ATTR_WORKFLOW_PROCESS = "workflowprocess";
    public static final String ATTR_WORKFLOW_TASK = "workflowtask";
    public static final String ATTR_HIDDEN = "hidden";
    public static final String ATTR_PUBLIC = "public";
    public static final String ATTR_AUDITABLE = "auditable";
    public static final String ATTR_EXTERNAL = "external";
    public static final String ATTR_WEBSERVICE = "webservice";
    public static final String ATTR_PROVISIONABLE = "provisionable";

    /** The attributes of every task; the reserved fields are reserved1 to reserved10. */
    public static final String[] ATTRIBUTES = { ATTR_NAME, ATTR_TAG, ATTR_DESCRIPTION, ATTR_CATEGORY, ATTR_APPLICATION, ATTR_URL,
        ATTR_ACTION, ATTR_OBJECT_TYPE, ATTR_SCOPE_SECURITY, ATTR_AUTO_ACCOUNT_SYNCH, ATTR_SEARCH_SCREEN, ATTR_TAB_CONTROLLER,
        ATTR_WORKFLOW_PROCESS, ATTR_WORKFLOW_TASK, ATTR_HIDDEN, ATTR_PUBLIC, ATTR_AUDITABLE, ATTR_EXTERNAL, ATTR_WEBSERVICE,
        ATTR_PROVISIONABLE, "reserved1", "reserved2", "reserved3", "reserved4", "reserved5", "reserved6", "reserved7",
        "reserved8", "reserved9", "reserved10" };

    protected TaskImpl(ObjectType type, ImsEnvironment env, ManagedObjectProvider provider, String uniqueName, Map props) {
        super(type, env, provider, uniqueName, props, null);
    }

    public String getTaskTag() {
        return str(ATTR_TAG);
    }

    public void setTaskTag(String tag) throws SmApiException {
        set(ATTR_TAG, tag);
    }

    public String getTaskDescription() throws SmApiException {
        return str(ATTR_DESCRIPTION);
    }

    public void setTaskDescription(String description) throws SmApiException {
        set(ATTR_DESCRIPTION, description);
    }

    public String getTaskCategory() throws SmApiException {
        return str(ATTR_CATEGORY);
    }

    public void setTaskCategory(String category) throws SmApiException {
        set(ATTR_CATEGORY, category);
    }

    public String getApplication() throws SmApiException {
        return str(ATTR_APPLICATION);
    }

    public void setApplication(String application) throws SmApiException {
        set(ATTR_APPLICATION, application);
    }

    public String getURL() throws SmApiException {
        return str(ATTR_URL);
    }

    public ActionType getActionType() {
        // Text that does not resolve gives UNKNOWN, so callers never receive null.
        ActionType t = ActionType.fromString(str(ATTR_ACTION));
        return t == null ? ActionType.UNKNOWN : t;
    }

    public ObjectType getPrimaryObjectType() {
        // An unresolved object type gives NONE rather than null.
        ObjectType t = ObjectType.fromString(str(ATTR_OBJECT_TYPE));
        return t == null ? ObjectType.NONE : t;
    }

    /** Stored by name; ALL_OBJECTS_INSCOPE when the task has none. */
    public ScopeSecurityType getScopeSecurityType() {
        try {
            // A null value fails at trim, and an empty or unknown name fails in valueOf. The catch
            // turns each of these into the default, while " all_objects_inscope " is trimmed and
            // upper-cased into a match.
            return ScopeSecurityType.valueOf(str(ATTR_SCOPE_SECURITY).trim().toUpperCase());
        } catch (Exception e) {
            return ScopeSecurityType.ALL_OBJECTS_INSCOPE;
        }
    }

    public AutoSynchType getAutoAccountSynch() throws SmApiException {
        AutoSynchType t = AutoSynchType.fromString(str(ATTR_AUTO_ACCOUNT_SYNCH));
        // Unresolved text means synchronization is OFF.
        return t == null ? AutoSynchType.OFF : t;
    }

    public Screen getPrimarySearchScreen() throws SmApiException {
        String tag = str(ATTR_SEARCH_SCREEN);
        // A null or empty tag returns null without touching the environment; any other tag needs a
        // non-null environment to resolve the screen.
        return tag == null || tag.length() == 0 ? null : getImsEnvironment().getScreenProvider().getScreenByTag(tag);
    }

    /** The task's tabs in their execution order. */
    public Vector getTabs() throws SmApiException {
        Vector<TabImpl> tabs = new Vector<TabImpl>();
        // A task that is not yet stored has no tabs under its name, so an empty vector comes back
        // without a store lookup.
        if (!persisted())
            return tabs;
        EnvironmentStore store = getStore();
        // Tab names are listed under the task's unique name, and each tab is read with this task
        // as its owner.
        for (String name : store.list(TabImpl.TAB, getUniqueName()))
            tabs.add(TabImpl.read(this, name));
        Collections.sort(tabs, new Comparator<TabImpl>() {
            public int compare(TabImpl a, TabImpl b) {
                // Sorts ascending, so execution orders 3, 1, 2 come out as 1, 2, 3.
                // Collections.sort is stable, so tabs with equal orders keep the order the store
                // listed them in.
                return a.getExecutionOrder() - b.getExecutionOrder();
            }
        });
        return tabs;
    }

    public String getTabControllerTag() throws SmApiException {
        return str(ATTR_TAB_CONTROLLER);
    }

    public void setTabControllerTag(String tag) throws SmApiException {
        set(ATTR_TAB_CONTROLLER, tag);
    }

    public String getWorkflowProcess() throws SmApiException {
        return str(ATTR_WORKFLOW_PROCESS);
    }

    public boolean isWorkflowTask() throws SmApiException {
        return bool(ATTR_WORKFLOW_TASK);
    }

    public boolean isHidden() throws SmApiException {
        return bool(ATTR_HIDDEN);
    }

    public boolean isPublic() {
        return bool(ATTR_PUBLIC);
    }

    public boolean isAuditable() throws SmApiException {
        return bool(ATTR_AUDITABLE);
    }

    public boolean isExternal() throws SmApiException {
        return bool(ATTR_EXTERNAL);
    }

    public boolean isWebserviceTask() throws SmApiException {
        return bool(ATTR_WEBSERVICE);
    }

    public boolean isProvisionable() throws SmApiException {
        return bool(ATTR_PROVISIONABLE);
    }

    public String getReservedField(FieldId id) throws SmApiException {
        // The constant's ordinal is shifted by one, so ordinal 0 reads reserved1 and ordinal 9
        // reads reserved10. An unset field reads as an empty string rather than null.
        String v = str("reserved" + (id.ordinal() + 1));
        return v == null ? "" : v;
    }

    public void setReservedField(FieldId id, String value) throws SmApiException {
        set("reserved" + (id.ordinal() + 1), value);
    }
}
