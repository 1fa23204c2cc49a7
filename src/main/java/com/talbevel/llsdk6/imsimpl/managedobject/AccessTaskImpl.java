/*
 * Represents an access task by handing the access task object type to the shared task code, and
 * builds fresh instances of the same kind when the stored-object code asks for one.
 */
package com.talbevel.llsdk6.imsimpl.managedobject;

import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.managedobject.AccessTask;
import com.talbevel.llsdk6.imsapi.provider.ManagedObjectProvider;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsimpl.environment.StoredObjectImpl;

import java.util.Map;

/**
 * An access task: a task of an application that access roles grant.
 */
public class AccessTaskImpl extends TaskImpl implements AccessTask {

    private static final long serialVersionUID = 1L;

    public AccessTaskImpl(ImsEnvironment env, ManagedObjectProvider provider, String uniqueName, Map props) {
        super(ObjectType.ACCESS_TASK, env, provider, uniqueName, props);
    }

    /**
     * The new instance keeps this task's environment and provider but gets no unique name, only
     * the given properties.
     */
    protected StoredObjectImpl newInstance(Map props) {
        return new AccessTaskImpl(_env, getProvider(), null, props);
    }
}
