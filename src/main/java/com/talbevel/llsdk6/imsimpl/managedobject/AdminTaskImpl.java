/*
 * Holds an admin task's settings as named attributes, read and written through the base class
 * helpers set, num, str and bool. Workflow buttons are kept as one tab-separated string per button
 * in a multi-valued attribute. Handler definitions are listed from the store under the task's
 * unique name and sorted by execution order. Approval policies are held in two fields until
 * modifyObject, which stores the task first, then deletes and stores the policies, then clears the
 * fields. After a change, every cache notifier is told to drop the task.
 */
package com.talbevel.llsdk6.imsimpl.managedobject;

import com.talbevel.llsdk6.imsimpl.utility.SubmitWFActionButtonImpl;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.metadata.Screen;
import com.talbevel.llsdk6.imsapi.metadata.Tab;
import com.talbevel.llsdk6.imsapi.metadata.TabDefinition;
import com.talbevel.llsdk6.imsapi.metadata.TaskHandlerDefinition;
import com.talbevel.llsdk6.imsapi.provider.ManagedObjectProvider;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.AttributeValidationRuleType;
import com.talbevel.llsdk6.imsapi.type.AutoSynchType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.utility.SubmitWFActionButton;
import com.talbevel.llsdk6.imsimpl.environment.StoredObjectImpl;
import com.talbevel.llsdk6.imsimpl.metadata.TabImpl;
import com.talbevel.llsdk6.imsimpl.metadata.TaskHandlerDefinitionImpl;
import com.talbevel.llsdk6.imsimpl.utility.DirAndEnvCache;
import com.talbevel.llsdk6.imsimpl.utility.DirAndEnvCacheNotifier;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * An admin task: a task with its order in the console's categories, its task handlers (business
 * logic task handler definitions it owns), its workflow buttons and approval policies.
 */
public class AdminTaskImpl extends TaskImpl implements AdminTask {

    private static final long serialVersionUID = 1L;

    public static final String ATTR_PRIORITY = "priority";
    public static final String ATTR_CATEGORY2 = "category2";
    public static final String ATTR_CATEGORY3 = "category3";
    public static final String ATTR_TASK_ORDER = "taskorder";
    public static final String ATTR_CATEGORY_ORDER = "categoryorder";
    public static final String ATTR_CATEGORY2_ORDER = "category2order";
    public static final String ATTR_CATEGORY3_ORDER = "category3order";
    public static final String ATTR_AUTOMATIC = "automaticexecution";
    public static final String ATTR_AUTO_SYNCH = "autosynch";
    public static final String ATTR_CHECK_SCOPE = "checkscopeonmodify";
    /**
     * Each value is "action<tab>display name<tab>description".
     */
    public static final String ATTR_WF_BUTTONS = "wfactionbuttons";

    /**
     * Lists ten of the attribute names above; the workflow button attribute is not among them.
     */
    public static final String[] ADMIN_ATTRIBUTES = { ATTR_PRIORITY, ATTR_CATEGORY2, ATTR_CATEGORY3, ATTR_TASK_ORDER,
        ATTR_CATEGORY_ORDER, ATTR_CATEGORY2_ORDER, ATTR_CATEGORY3_ORDER, ATTR_AUTOMATIC, ATTR_AUTO_SYNCH, ATTR_CHECK_SCOPE };

    /**
     * Policies waiting to be stored on the next modifyObject; null means none are pending.
     */
    private Vector _approvalPolicies;
    /**
     * Policies waiting to be deleted on the next modifyObject; null means none are pending.
     */
    private Vector _approvalPoliciesToDelete;

    public AdminTaskImpl(ImsEnvironment env, ManagedObjectProvider provider, String uniqueName, Map props) {
        super(ObjectType.ADMIN_TASK, env, provider, uniqueName, props);
    }

    protected StoredObjectImpl newInstance(Map props) {
        return new AdminTaskImpl(_env, getProvider(), null, props);
    }

    public void setHidden(boolean hidden) throws SmApiException { set(ATTR_HIDDEN, hidden); }

    public void setPublic(boolean isPublic) throws SmApiException { set(ATTR_PUBLIC, isPublic); }

    public void setAuditable(boolean auditable) throws SmApiException { set(ATTR_AUDITABLE, auditable); }

    public void setWorkflowTaskFlag(boolean workflowTask) throws SmApiException { set(ATTR_WORKFLOW_TASK, workflowTask); }

    public void setWebserviceTask(boolean webserviceTask) throws SmApiException { set(ATTR_WEBSERVICE, webserviceTask); }

    /**
     * num is given 0 as its fallback, as are the order getters below.
     */
    public int getPriority() throws SmApiException { return num(ATTR_PRIORITY, 0); }

    public void setPriority(int priority) throws SmApiException { set(ATTR_PRIORITY, priority); }

    public String getTaskCategory2() throws SmApiException { return str(ATTR_CATEGORY2); }

    public void setTaskCategory2(String category) throws SmApiException { set(ATTR_CATEGORY2, category); }

    public String getTaskCategory3() throws SmApiException { return str(ATTR_CATEGORY3); }

    public void setTaskCategory3(String category) throws SmApiException { set(ATTR_CATEGORY3, category); }

    public int getTaskOrder() throws SmApiException { return num(ATTR_TASK_ORDER, 0); }

    public void setTaskOrder(int order) throws SmApiException { set(ATTR_TASK_ORDER, order); }

    public int getCategoryOrder() throws SmApiException { return num(ATTR_CATEGORY_ORDER, 0); }

    public void setCategoryOrder(int order) throws SmApiException { set(ATTR_CATEGORY_ORDER, order); }

    public int getCategory2Order() throws SmApiException { return num(ATTR_CATEGORY2_ORDER, 0); }

    public void setCategory2Order(int order) throws SmApiException { set(ATTR_CATEGORY2_ORDER, order); }

    public int getCategory3Order() throws SmApiException { return num(ATTR_CATEGORY3_ORDER, 0); }

    public void setCategory3Order(int order) throws SmApiException { set(ATTR_CATEGORY3_ORDER, order); }

    public boolean isAutomaticExecution() throws SmApiException { return bool(ATTR_AUTOMATIC); }

    public void setAutomaticExecution(boolean automatic) throws SmApiException { set(ATTR_AUTOMATIC, automatic); }

    public AutoSynchType getAutoSynch() throws SmApiException {
        AutoSynchType t = AutoSynchType.fromString(str(ATTR_AUTO_SYNCH));
        // An unset or unrecognised value reads as OFF.
        return t == null ? AutoSynchType.OFF : t;
    }

    /**
     * Stores the friendly name, the text that getAutoSynch turns back into a type.
     */
    public void setAutoSynch(AutoSynchType type) throws SmApiException { set(ATTR_AUTO_SYNCH, type.getFriendlyName()); }

    public void setAutoAccountSynch(AutoSynchType type) throws SmApiException { set(ATTR_AUTO_ACCOUNT_SYNCH, type.getFriendlyName()); }

    public boolean checkScopeOnModify() throws SmApiException { return bool(ATTR_CHECK_SCOPE); }

    public void setCheckScopeOnModify(boolean check) throws SmApiException { set(ATTR_CHECK_SCOPE, check); }

    /**
     * A null screen stores null in place of a tag.
     */
    public void setPrimarySearchScreen(Screen screen) throws SmApiException {
        set(ATTR_SEARCH_SCREEN, screen == null ? null : screen.getTag());
    }

    public void setActionType(ActionType actionType) throws SmApiException { set(ATTR_ACTION, actionType.getFriendlyName()); }

    public void setPrimaryObjectType(ObjectType type) throws SmApiException { set(ATTR_OBJECT_TYPE, type.getFriendlyName()); }

    public PropertyDict getConfigPropertyDict() throws SmApiException {
        return getLinkedDataDict("Config");
    }

    public PropertyDict getTabControllerConfig() throws SmApiException {
        return getLinkedDataDict("TabController");
    }

    /** The tab with the tag, null when the task has none. */
    public Tab getTab(String tag) throws SmApiException {
        // Returns the first tab whose tag matches exactly, case included; tabs without a tag and a
        // null argument never match.
        for (Object t : getTabs())
            if (((Tab) t).getTag() != null && ((Tab) t).getTag().equals(tag))
                return (Tab) t;
        return null;
    }

    /** The tabs of the definition. */
    public Vector getTabs(TabDefinition definition) throws SmApiException {
        Vector ret = new Vector();
        // A null definition gives an empty result, and each tab must be a TabImpl to be compared
        // by its definition tag.
        for (Object t : getTabs())
            if (definition != null && definition.getTag().equals(((TabImpl) t).getTabDefinitionTag()))
                ret.add(t);
        return ret;
    }

    /** A new tab of the task; it is stored by its own modifyObject. */
    public Tab createTab(String tag, String tabDefinition, Integer order) throws SmApiException {
        // A null order becomes 0.
        return new TabImpl(this, tag, tabDefinition, order == null ? 0 : order.intValue());
    }

    public List getSubmitWFActionButtons() throws SmApiException {
        List<SubmitWFActionButton> ret = new ArrayList<SubmitWFActionButton>();
        for (Object v : getAttributeMultiValue(ATTR_WF_BUTTONS)) {
            // Two tabs are appended and the split keeps empty fields, so there are always at least
            // three parts: "approve" becomes ["approve", "", ""], and "a<tab>b<tab>c" becomes
            // ["a", "b", "c", "", ""], whose last two parts are not read.
            final String[] p = (v + "\t\t").split("\t", -1);
            ret.add(new SubmitWFActionButton() {
                public String getAction() { return p[0]; }

                public String getDisplayName() { return p[1]; }

                public String getDescription() { return p[2]; }
            });
        }
        // A task that sets none offers the default buttons (approve and reject).
        return ret.isEmpty() ? SubmitWFActionButtonImpl.getDefaultSubmitWFActionButtons() : ret;
    }

    public void setSubmitWFActionButtons(List buttons) throws SmApiException {
        Vector v = new Vector();
        if (buttons != null)
            for (Object o : buttons) {
                SubmitWFActionButton b = (SubmitWFActionButton) o;
                // A null button list writes an empty attribute, and nz keeps each field free of
                // tabs so the three parts still split apart.
                v.add(b.getAction() + "\t" + nz(b.getDisplayName()) + "\t" + nz(b.getDescription()));
            }
        setAttributeMultiValue(ATTR_WF_BUTTONS, v);
    }

    private static String nz(String s) {
        // null becomes an empty string, and a tab becomes a space so it cannot split the field.
        return s == null ? "" : s.replace('\t', ' ');
    }

    /** The task's business logic task handler definitions in their execution order. */
    public Vector getTaskHandlerDefinitions() throws SmApiException {
        Vector<TaskHandlerDefinitionImpl> ret = new Vector<TaskHandlerDefinitionImpl>();
        // A task not yet stored has no unique name to list handlers under, so it gets an empty
        // result.
        if (!persisted())
            return ret;
        for (String name : getStore().list(TaskHandlerDefinitionImpl.TYPE, getUniqueName()))
            ret.add(TaskHandlerDefinitionImpl.read(_env, this, name));
        // Sorts in ascending execution order; Collections.sort is stable, so handlers with the
        // same order keep their listing order.
        Collections.sort(ret, new Comparator<TaskHandlerDefinitionImpl>() {
            public int compare(TaskHandlerDefinitionImpl a, TaskHandlerDefinitionImpl b) {
                return a.getExecutionOrder() - b.getExecutionOrder();
            }
        });
        return ret;
    }

    public TaskHandlerDefinition getTaskHandlerDefinition(String name) throws SmApiException {
        // Reads every definition from the store on each call and returns the first whose name
        // matches, ignoring case; a null name matches none.
        for (Object d : getTaskHandlerDefinitions())
            if (((TaskHandlerDefinition) d).getFriendlyName().equalsIgnoreCase(name))
                return (TaskHandlerDefinition) d;
        return null;
    }

    /** A new handler definition of the task; it is stored by its own modifyObject. */
    public TaskHandlerDefinition createTaskHandlerDefinition(String name, String description, String className,
            AttributeValidationRuleType ruleType, String script, int order, Hashtable properties) throws SmApiException {
        // Starts from an empty property table with no unique name, and nothing is stored until the
        // definition's own modifyObject.
        TaskHandlerDefinitionImpl d = new TaskHandlerDefinitionImpl(_env, this, null, new Hashtable());
        d.setFriendlyName(name);
        d.setDescription(description);
        d.setClassname(className);
        d.setScriptType(ruleType);
        d.setScript(script);
        d.setExecutionOrder(order);
        d.setUserProperties(properties);
        return d;
    }

    /** Approval policies stored with the task on its next modify. */
    public void setApprovalPolicies(Vector policies) {
        _approvalPolicies = policies;
    }

    /** Approval policies deleted with the task's next modify. */
    public void setApprovalPoliciesToDelete(Vector policies) {
        _approvalPoliciesToDelete = policies;
    }

    public Object modifyObject(Hashtable extraProps) throws SmApiException {
        // The task is stored first, so a new task has its unique name before the policies are
        // given it as their parent.
        Object ret = super.modifyObject(extraProps);
        // Only policies already stored are deleted; the others are skipped.
        if (_approvalPoliciesToDelete != null)
            for (Object p : _approvalPoliciesToDelete)
                if (((ManagedObject) p).persisted())
                    ((ManagedObject) p).delete();
        if (_approvalPolicies != null)
            for (Object p : _approvalPolicies) {
                // Each stored-object policy is tied to this task before it is stored.
                if (p instanceof StoredObjectImpl)
                    ((StoredObjectImpl) p).setParentName(getUniqueName());
                ((ManagedObject) p).modifyObject();
            }
        // Clearing both fields keeps the next modify from repeating this work; if any step above
        // throws, both lists stay pending.
        _approvalPolicies = null;
        _approvalPoliciesToDelete = null;
        return ret;
    }

    /** The other servers also flush the admin task. */
    protected void changed() throws SmApiException {
        // The local handling runs first, then each notifier drops the task by its unique name.
        super.changed();
        for (DirAndEnvCacheNotifier n : DirAndEnvCache.getNotifiers())
            n.invalidateAdminTask(getUniqueName());
    }
}
