package com.talbevel.ims.adapters;

import com.talbevel.imapi.BLTHAdapter;
import com.talbevel.imapi.BLTHContext;
import com.talbevel.ims.AttributeNames;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;

/**
 * This Best Logic Task Handler (BLTH) class ensures that the subject of a
 * Modify Task is not the administrator executing the task.
 */
public class BlthModifySelf extends BLTHAdapter implements AttributeNames {
    private static String DESIGNATE_ROLE_OWNER = "8";
    private static String RESET_PASSWORD = "52";

    /**
     * Implements shouldExecute method on BLTH adapter class.
     *
     * @param context BLTH context. This contains the task being executed, the admin
     *                user, environment and session state for this task.
     * @returns Boolean value indicated whether this handler is valid.
     * @exception Exception thrown by BLTH adapter class.
     */
    public boolean shouldExecute(BLTHContext context) throws Exception {
        // All conditions must hold: task application "IMS", a modify action, a user as primary
        // object and a user on the context. The last guarantees that handleTask can dereference
        // the user.
        if (context.getTaskApplication().equals("IMS")) {
            TheContainer.logDebugMessage("BLTH - ModifySelf");
            if (context.getTSContext().getTask().getActionType() == ActionType.MODIFY &&
                    context.getTSContext().getTask().getPrimaryObjectType() == ObjectType.USER &&
                    context.getUser() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Implements handleTask method on BLTH adapter class.
     *
     * @param context BLTH context. This contains the task being executed, the admin
     *                user, environment and session state for this task.
     * @returns Int value. Zero when the admin is not modifying self.
     * @exception Exception thrown when the admin is modifying self.
     */
    public int handleTask(BLTHContext context) throws Exception {
        User user = context.getUser();

        TheContainer.logDebugMessage("In BLTHMODIFYSELF -");

        // Exact, case-sensitive match of unique names; any other subject passes with 0.
        if (user.getUniqueName().equals(context.getAdminUniqueName())) {
            //The unique names are equal which means that the
            //admin is trying to modify self

            TheContainer.logErrorMessage("Admin is modifying self");

            Object[] params = {};
            // Thrown rather than returned, so the modify task stops when an administrator edits
            // their own record.
            IMSException imsx = new IMSException("3006", params);
            throw imsx;

        }
        return 0;
    }
}
