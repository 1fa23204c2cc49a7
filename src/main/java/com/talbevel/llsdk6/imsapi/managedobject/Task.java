/*
 * Declares the operations on a task: its tag, description, category, application and URL, the
 * action it performs on its primary object type, its scope security, account synchronization,
 * search screen, tabs, workflow process, a set of flags and ten reserved fields. The getters for
 * the tag, action type, primary object type, scope security type and public flag declare no
 * SmApiException, while the other getters do.
 */
package com.talbevel.llsdk6.imsapi.managedobject;

import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.metadata.Screen;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.AutoSynchType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.ScopeSecurityType;
import com.talbevel.sdk.apiutil.SmApiException;
import java.util.Vector;

/**
 * A task: an action on objects of one primary type, presented as tabs.
 */
public interface Task extends ManagedObject {

    /**
     * The reserved fields of a task.
     */
    public enum FieldId {
        /**
         * Ten fixed slots addressed by getReservedField and setReservedField; no other reserved
         * field can be passed.
         */
        RESERVED1, RESERVED2, RESERVED3, RESERVED4, RESERVED5, RESERVED6, RESERVED7, RESERVED8, RESERVED9, RESERVED10
    }

    public void setFriendlyName(String name) throws SmApiException;

    public String getTaskTag();

    public void setTaskTag(String tag) throws SmApiException;

    public String getTaskDescription() throws SmApiException;

    public void setTaskDescription(String description) throws SmApiException;

    public String getTaskCategory() throws SmApiException;

    public void setTaskCategory(String category) throws SmApiException;

    public String getApplication() throws SmApiException;

    public void setApplication(String application) throws SmApiException;

    public String getURL() throws SmApiException;

    /**
     * Declares no checked exception, so callers can read it without handling SmApiException.
     */
    public ActionType getActionType();

    public ObjectType getPrimaryObjectType();

    public ScopeSecurityType getScopeSecurityType();

    public AutoSynchType getAutoAccountSynch() throws SmApiException;

    public Screen getPrimarySearchScreen() throws SmApiException;

    /**
     * Returns a raw Vector, so callers must cast each tab element themselves.
     */
    public Vector getTabs() throws SmApiException;

    public String getTabControllerTag() throws SmApiException;

    public void setTabControllerTag(String tag) throws SmApiException;

    public PropertyDict getLinkedDataDict(String name) throws SmApiException;

    public String getWorkflowProcess() throws SmApiException;

    public boolean isWorkflowTask() throws SmApiException;

    public boolean isHidden() throws SmApiException;

    public boolean isPublic();

    public boolean isAuditable() throws SmApiException;

    public boolean isExternal() throws SmApiException;

    public boolean isWebserviceTask() throws SmApiException;

    public boolean isProvisionable() throws SmApiException;

    public String getReservedField(FieldId id) throws SmApiException;

    public void setReservedField(FieldId id, String value) throws SmApiException;
}
