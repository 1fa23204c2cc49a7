package com.talbevel.ims.exception;

import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.type.ObjectType;

public class WrongSubjectException extends IMSException {

    /**
     * The task that was run.
     */
    protected AdminTask     _task;

    /**
     * The subject of the task given.
     */
    protected ManagedObject _obj;


    /**
     * Constructor specifying the task that was attempted without
     * the object type of the subject being correct.
     */
    public WrongSubjectException(AdminTask task, ManagedObject obj) {
        // validating parameters
        if (task == null || obj == null) {
            // If either argument is null, nothing is stored and "4052" is used without params. The
            // getters then return ObjectType.UNKNOWN or "".
            Object[] params = {};
            super.addUserMessage("4052", params);
        } else {
            _task           = task;
            _obj            = obj;

            // For message "2041", {0} is the task name, {1} the task's primary type and {2} the
            // subject's type.
            Object[] params =
            {
                _task.getFriendlyName(),
                _task.getPrimaryObjectType(),
                _obj.getObjectType()
            };

            super.addUserMessage("2041", params);
        }
    }


    /**
     * Returns the object type that the task intends to be the subject of
     * the given task.
     */
    public ObjectType getTaskObjectType() {
        // ObjectType.UNKNOWN only when the constructor took the "4052" path.
        return (_task != null ? _task.getPrimaryObjectType() : ObjectType.UNKNOWN);
    }

    /**
     * Returns the object type of the subject that was specified as the
     * subject for the given task.
     */
    public ObjectType getObjectTypeSpecified() {
        // ObjectType.UNKNOWN only when the constructor took the "4052" path.
        return (_obj != null ? _obj.getObjectType() : ObjectType.UNKNOWN);
    }

    /**
     * Returns the name of the task that was run against the given object.
     */
    public String getTaskName() {
        // Returns "" rather than null when no task was stored.
        return (_task != null ? _task.getFriendlyName() : "");
    }

    /**
     * Returns the message describing the error that occured.
     */
    public String getMessage() {
        return super.getMessage();
    }

    /**
     * Returns the message carried by this underlying exception.
     */
    public String toString() {
        return "WrongSubjectException: " + getMessage();
    }

} // class
