package com.talbevel.ims.exception;

import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.User;

/**
 * The exception to be thrown if the user of the command was not
 * granted the authority to execute the given task.
 */
public class NotAuthorizedException extends IMSException
{
    protected AdminTask     _task;
    protected User          _admin;
    protected ManagedObject _obj;

    /**
     * Constructs a new exception given the task the simulated caller
     * was trying to execute and the name of the caller himself.
     */
    public NotAuthorizedException(AdminTask task, User admin)
    {
        // validating parameters
        if (task == null || admin == null)
        {
            // If either argument is null, nothing is stored and the generic "4051" text is used.
            // getTask and getObject then return "", and getAdministrator returns null.
            Object[] params = {};
            super.addUserMessage("4051", params);
        }
        else
        {
            _task   = task;
            _admin  = admin;
            _obj    = null;

            // The order matters for message "2036": the admin's friendly name is {0}, the task's
            // is {1}.
            Object[] params =
            {
                _admin.getFriendlyName(),
                _task.getFriendlyName()
            };

            super.addUserMessage("2036", params);
        }
    }

    /**
     * This is the version for the case where the task was denied on a
     * specific object.
     */
    public NotAuthorizedException(AdminTask task,
                                  User admin,
                                  ManagedObject obj)
    {
        // validating parameters
        if (task == null || admin == null || obj == null)
        {
            // One null argument is enough to leave all three fields null, even the non-null ones.
            Object[] params = {};
            super.addUserMessage("4051", params);
        }
        else
        {
            _task   = task;
            _admin  = admin;
            _obj    = obj;

            // For message "4050", {0} is the admin, {1} the task and {2} the object.
            Object[] params =
            {
                _admin.getFriendlyName(),
                _task.getFriendlyName(),
                _obj.getFriendlyName()
            };

            super.addUserMessage("4050", params);
        }
    }

    /**
     * Get the task which this administrator was not able to execute.
     */
    public String getTask()
    {
        // Returns "" rather than null when no task was stored.
        return (_task != null ? _task.getFriendlyName() : "");
    }

    /**
     * Get the administrator who tried to execute the task.
     */
    public User getAdministrator()
    {
        // Null whenever the constructor took the "4051" path.
        return (_admin != null ? _admin : null);
    }

    /**
     * Get the object to which the administrator attempted
     * to apply the task and was denied.
     */
    public String getObject()
    {
        // Returns the unique name, while the message shows the friendly name. Returns "" when
        // nothing was stored.
        return (_obj != null ? _obj.getUniqueName() : "");
    }

    /**
     * Returns the localized message of this exception.
     */
    public String getMessage()
    {
        return super.getMessage();
    }

    /**
     * Returns the message carried by this underlying exception.
     */
    public String toString()
    {
        return "NotAuthorizedException: " + this.getMessage();
    }
}
