package com.talbevel.ims.exception;

import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.User;

/**
 * This is the exception to be thrown if the caller of the given
 * IMS command is not authorized to apply the task to the given
 * object.
 */
public class NotAuthorizedSubjectException extends IMSException
{
    protected AdminTask       _task;
    protected User            _admin;
    protected ManagedObject   _subject;

    /**
     * Create a new exception specifying who was trying to do what and
     * what object they were trying to do it on.
     */
    public NotAuthorizedSubjectException(AdminTask task,
                                         User admin,
                                         ManagedObject subject)
    {
        // There is no null check: all three arguments must be non-null, or building params throws
        // NullPointerException.
        _task   = task;
        _admin  = admin;
        _subject= subject;
        // Uses the same "2036" id as the two-argument NotAuthorizedException, with the subject's
        // friendly name added as {2}.
        Object[] params =
        {
            _admin.getFriendlyName(),
            _task.getFriendlyName(),
            _subject.getFriendlyName()
        };
        super.addUserMessage("2036", params);
    }


    /**
     * Get the task which this administrator was not able to execute.
     */
    public String getTask()
    {
        // _task is non-null once construction succeeds, so this cannot return null for that
        // reason.
        return _task.getFriendlyName();
    }

    /**
     * Get the administrator who tried to execute the task.
     */
    public User getAdministrator()
    {
        return _admin;
    }

    /**
     * Get the object to which the administrator attempted
     * to apply the task and was denied.
     */
    public ManagedObject getSubject() {
        return _subject;
    }

    /**
     * Returns the localized message of this exception.
     */
    public String getMessage() {
        return super.getMessage();
    }

    /**
     * Returns the message carried by this underlying exception.
     */
    public String toString()
    {
        return "NotAuthorizedSubjectException: " + this.getMessage();
    }
}
