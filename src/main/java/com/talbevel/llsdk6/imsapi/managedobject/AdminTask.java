/*
 * Declares the settings of an admin task run from the console: visibility, public, audit, workflow
 * and web service flags, priority, three category levels with their sort orders, automatic
 * execution, synchronization modes, scope checking, search screen, configuration dictionaries,
 * tabs, workflow action buttons and task handler definitions. Every member declares
 * SmApiException. Tabs and task handler definitions are each read by tag or name and created
 * through factory methods on the task itself.
 */
package com.talbevel.llsdk6.imsapi.managedobject;

import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.metadata.Screen;
import com.talbevel.llsdk6.imsapi.metadata.Tab;
import com.talbevel.llsdk6.imsapi.metadata.TabDefinition;
import com.talbevel.llsdk6.imsapi.metadata.TaskHandlerDefinition;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.AttributeValidationRuleType;
import com.talbevel.llsdk6.imsapi.type.AutoSynchType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.sdk.apiutil.SmApiException;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * A task that administrators run through the user console.
 */
public interface AdminTask extends Task {

    public void setHidden(boolean hidden) throws SmApiException;

    public void setPublic(boolean isPublic) throws SmApiException;

    public void setAuditable(boolean auditable) throws SmApiException;

    public void setWorkflowTaskFlag(boolean workflowTask) throws SmApiException;

    public void setWebserviceTask(boolean webserviceTask) throws SmApiException;

    public int getPriority() throws SmApiException;

    public void setPriority(int priority) throws SmApiException;

    /**
     * Each category level has its own sort order: getCategoryOrder, getCategory2Order and
     * getCategory3Order are separate ints.
     */
    public String getTaskCategory2() throws SmApiException;

    public void setTaskCategory2(String category) throws SmApiException;

    public String getTaskCategory3() throws SmApiException;

    public void setTaskCategory3(String category) throws SmApiException;

    public int getTaskOrder() throws SmApiException;

    public void setTaskOrder(int order) throws SmApiException;

    public int getCategoryOrder() throws SmApiException;

    public void setCategoryOrder(int order) throws SmApiException;

    public int getCategory2Order() throws SmApiException;

    public void setCategory2Order(int order) throws SmApiException;

    public int getCategory3Order() throws SmApiException;

    public void setCategory3Order(int order) throws SmApiException;

    public boolean isAutomaticExecution() throws SmApiException;

    public void setAutomaticExecution(boolean automatic) throws SmApiException;

    /**
     * getAutoSynch reads the setting written by setAutoSynch; the account setting written by
     * setAutoAccountSynch has no getter in this interface.
     */
    public AutoSynchType getAutoSynch() throws SmApiException;

    public boolean checkScopeOnModify() throws SmApiException;

    public void setCheckScopeOnModify(boolean check) throws SmApiException;

    public void setPrimarySearchScreen(Screen screen) throws SmApiException;

    /**
     * Both dictionaries hold string values; getString(key) throws the unchecked
     * AttributeNotPresentException for a missing key, while getString(key, true) returns an empty
     * string.
     */
    public PropertyDict getConfigPropertyDict() throws SmApiException;

    public PropertyDict getTabControllerConfig() throws SmApiException;

    public Tab getTab(String tag) throws SmApiException;

    /**
     * getTabs selects by a TabDefinition object and returns a raw Vector, while createTab names
     * its definition by a String and takes a boxed Integer order, so null can be passed.
     */
    public Vector getTabs(TabDefinition definition) throws SmApiException;

    public Tab createTab(String tag, String tabDefinition, Integer order) throws SmApiException;

    public List getSubmitWFActionButtons() throws SmApiException;

    public void setSubmitWFActionButtons(List buttons) throws SmApiException;

    public Vector getTaskHandlerDefinitions() throws SmApiException;

    public TaskHandlerDefinition getTaskHandlerDefinition(String name) throws SmApiException;

    /**
     * The definition is created and returned by the task; it takes a class name, a rule type, a
     * script, an int order and a raw Hashtable of properties.
     */
    public TaskHandlerDefinition createTaskHandlerDefinition(String name, String description, String className,
            AttributeValidationRuleType ruleType, String script, int order, Hashtable properties) throws SmApiException;

    public void setActionType(ActionType actionType) throws SmApiException;

    public void setPrimaryObjectType(ObjectType type) throws SmApiException;

    public void setAutoSynch(AutoSynchType type) throws SmApiException;

    public void setAutoAccountSynch(AutoSynchType type) throws SmApiException;
}
