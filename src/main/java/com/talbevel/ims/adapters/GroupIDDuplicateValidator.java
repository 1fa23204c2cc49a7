/*
 * Rejects a create task whose group ID already names an existing group. During a CREATE action
 * with a non-null, non-empty ID, validate looks the ID up through the context's group provider. A
 * lookup that returns means a duplicate, so it stores the text of message 5007 in errorMessage and
 * returns false. NoSuchObjectException means the ID is free. Other actions, and null or empty IDs,
 * pass unchecked.
 */
package com.talbevel.ims.adapters;

import com.talbevel.imapi.BLTHContext;
import com.talbevel.imapi.TaskValidator;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.llsdk6.imsapi.exception.AttributeValidationException;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.provider.GroupProvider;
import com.talbevel.llsdk6.imsapi.type.ActionType;

import java.util.Enumeration;
import java.util.Vector;

/**
 *
 * A task validation that enforces unique group IDs.
 */
public class GroupIDDuplicateValidator implements TaskValidator
{
    /**
     * Empty enumeration shared by every call and passed as the lookup's second argument; having no
     * elements, it does not change between calls.
     */
    private static Enumeration EMPTY = new Vector().elements();

    public boolean validate(BLTHContext ctx,
                            String groupId,
                            StringRef attrValue,
                            StringRef errorMessage) throws AttributeValidationException
    {
        boolean status = true;
        try {
            if ((ctx.getTSContext().getTask()).getActionType() == ActionType.CREATE) {
                TheContainer.logDebugMessage("Checking for duplicates on group with id: " + groupId, "tasktrack.tmt.validation");

                if (groupId != null && groupId.length() != 0) {
                    GroupProvider gp = ctx.getGroupProvider();
                    try {
                        gp.findGroup(groupId, EMPTY);
                        TheContainer.logErrorMessage("Task Validator: Group ID "+groupId+" is a duplicate.  Invalid group id");
                        Object[] params = new Object[]{groupId};
                        IMSException imsx = new IMSException("5007", params);
                        errorMessage.reference = imsx.getMessage();
                        status = false;
                    }
                    catch (NoSuchObjectException ex) {
                        TheContainer.logDebugMessage("Group "+groupId+" is unique - no duplicates");
                    }
                }
            }
        }
        // if anything goes wrong here, the task is allowed to continue
        catch (Exception e) {
        }

        // Any exception other than the lookup's NoSuchObjectException, such as a failing provider
        // call, lands in the empty catch and leaves status true, so the task goes on.
        return status;
    }
}
