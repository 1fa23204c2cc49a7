/*
 * Rejects a create task whose organization ID already matches an existing organization. For a
 * CREATE action with a non-null, non-empty ID, validate looks the ID up through the organization
 * provider. A found organization sets the text of message 5008 in errorMessage and returns false;
 * NoSuchObjectException leaves the result true.
 */
package com.talbevel.ims.adapters;

import com.talbevel.imapi.BLTHContext;
import com.talbevel.imapi.TaskValidator;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.llsdk6.imsapi.exception.AttributeValidationException;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.provider.OrganizationProvider;
import com.talbevel.llsdk6.imsapi.type.ActionType;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A task validation that enforces unique org IDs.
 */
public class OrgIDDuplicateValidator implements TaskValidator
{
    /**
     * Empty enumeration passed as the second argument to every lookup; having no elements, it
     * stays the same across calls.
     */
    private static Enumeration EMPTY = new Vector().elements();

    public boolean validate(BLTHContext ctx,
                            String orgId,
                            StringRef attrValue,
                            StringRef errorMessage) throws AttributeValidationException
    {
        boolean status = true;
        try {
            if ((ctx.getTSContext().getTask()).getActionType() == ActionType.CREATE) {
                TheContainer.logDebugMessage("Checking for duplicates on group with id: " + orgId, "tasktrack.tmt.validation");

                if (orgId != null && orgId.length() != 0) {
                    OrganizationProvider op = ctx.getOrganizationProvider();
                    try {
                        // Reaching the next line means findOrg returned without throwing, which is
                        // taken as proof that the ID is in use.
                        op.findOrg(orgId, EMPTY);
                        TheContainer.logErrorMessage("Task Validator: Org ID " + orgId + " is a duplicate.  Invalid org id");
                        Object[] params = new Object[]{orgId};
                        IMSException imsx = new IMSException("5008", params);
                        errorMessage.reference = imsx.getMessage();
                        status = false;
                    }
                    catch (NoSuchObjectException ex) {
                        TheContainer.logDebugMessage("Organization " + orgId + " is unique - no duplicates");
                    }
                }
            }
        } catch (Exception ex) {
            // Any other exception is logged here and validate still returns true, so a failed
            // check lets the task proceed.
            TheContainer.logErrorMessage("Unable to execute task validator for org id duplicate - unable to get organization provider");
        }

        return status;
    }
}
