package com.talbevel.ims.exception;

import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;

/**
 * This exception can be thrown if the object to which the
 * administrator attempts to give access blocks security assignment.
 */
public class SecurityAssignmentViolationException extends IMSException
{
    /**
     * The managed object to which security assignments were blocked
     */
    protected ManagedObject _obj;

    /**
     * Constructs a new instance of this class given the managed object
     * that is blocking security assignment to itself.
     */
    public SecurityAssignmentViolationException(ManagedObject obj)
    {
        // validating parameters
        if (obj == null)
        {
            // A null object still uses "4088", but with no params the text is not formatted, so a
            // "{0}" placeholder stays literal.
            Object[] params = {};
            super.addUserMessage("4088", params);
        }
        else
        {
            // _obj stays null on the other branch. No getter here reads it.
            _obj = obj;

            // {0} is the unique name, not the friendly name.
            Object[] params =
            {
                obj.getUniqueName(),
            };

            super.addUserMessage("4088", params);
        }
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
    public String toString() {
        return "SecurityAssignmentViolationException: " + getMessage();
    }

} // class
