/*
 * Declares the admin-task operations a provider offers on top of ManagedObjectProvider. These
 * cover lookup by name, by tag or by unique name; listing; searching with a TaskObjectQuery;
 * listing categories; and creation from a name, tag, description, category, action type and
 * primary object type. Every method can throw SmApiException.
 */
package com.talbevel.llsdk6.imsapi.provider;

import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.search.TaskObjectQuery;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.sdk.apiutil.SmApiException;
import java.util.Vector;

/**
 * Finds and searches the admin tasks of an environment.
 */
public interface AdminTaskProvider extends ManagedObjectProvider<AdminTask> {

    public AdminTask findAdminTask(String name) throws SmApiException;

    public AdminTask findByTag(String tag) throws SmApiException;

    public AdminTask getAdminTask(String uniqueName) throws SmApiException;

    public Vector getAdminTasks() throws SmApiException;

    public Vector searchAdminTasks(TaskObjectQuery query) throws SmApiException;

    public Vector getAdminTaskCategories() throws SmApiException;

    public AdminTask createAdminTask(String name, String tag, String description, String category, ActionType actionType,
            ObjectType primaryObjectType) throws SmApiException;
}
