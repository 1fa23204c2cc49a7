/*
 * Declares the access-task operations a provider offers on top of ManagedObjectProvider. These
 * cover lookup by name, by tag or by unique name; listing all tasks; searching with a
 * TaskObjectQuery; and scope lookups driven by a TSContext. The remaining methods list application
 * names and create a task from its name, tag, description, application, action type and primary
 * object type. Every method can throw SmApiException.
 */
package com.talbevel.llsdk6.imsapi.provider;

import com.talbevel.llsdk6.imsapi.managedobject.AccessTask;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.AccessTaskFilter;
import com.talbevel.llsdk6.imsapi.search.TaskObjectQuery;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.utility.TSContext;
import com.talbevel.sdk.apiutil.SmApiException;
import java.util.Vector;

/**
 * Finds and searches the access tasks of an environment.
 */
public interface AccessTaskProvider extends ManagedObjectProvider<AccessTask> {

    public AccessTask findAccessTask(String name) throws SmApiException;

    public AccessTask findByTag(String tag) throws SmApiException;

    public AccessTask getAccessTask(String uniqueName) throws SmApiException;

    public Vector getAccessTasks() throws SmApiException;

    public Vector searchAccessTasks(TaskObjectQuery query) throws SmApiException;

    public Vector findAccessTasksInScope(TSContext context) throws SmApiException;

    /**
     * Same lookup as the single-argument form, with an AccessTaskFilter as an extra parameter.
     */
    public Vector findAccessTasksInScope(TSContext context, AccessTaskFilter filter) throws SmApiException;

    public Vector getAccessApplicationNames() throws SmApiException;

    public AccessTask createAccessTask(String name, String tag, String description, String application, ActionType actionType,
            ObjectType primaryObjectType) throws SmApiException;
}
