/*
 * Checks a password change by reading the value of one logical attribute and authenticating the
 * task's subject user with it; a mismatch throws an IMSException carrying user message "3019". The
 * other hooks do nothing beyond logging.
 */
package com.talbevel.ims.adapters;

import com.talbevel.imapi.LogicalAttributeAdapter;
import com.talbevel.imapi.LogicalAttributeContext;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.llsdk6.imsapi.managedobject.User;

import java.util.Hashtable;

/**
 * VerifyPasswordHandler - Logical attribute handler implementation for verifying 'changing' user password.
 */
public class VerifyPasswordHandler extends LogicalAttributeAdapter {

    private final String LA_VERIFYPASSWORD = "VerifyPasswordAttributeName";


    public void init(Hashtable imeProperties) throws Exception
    {

    }

    public void toPhysical(LogicalAttributeContext attrContext) throws Exception
    {

        logDebugMessage("VerifyPasswordHandler toPhysical", true);
    }

    public void toLogical(LogicalAttributeContext attrContext) throws Exception
    {

        logDebugMessage("VerifyPasswordHandler toLogical", true);
    }

    public void validate(LogicalAttributeContext attrContext) throws Exception
    {
        logDebugMessage("VerifyPasswordHandler validate", true);

        // The configured key is resolved to the actual logical attribute name first, and that name
        // is then used to read the entered value.
        String laVerifyPasswordFieldAttrName = attrContext.getLogicalAttributeName(LA_VERIFYPASSWORD);

        String verifyPassword = attrContext.getLogicalAttributeValue(laVerifyPasswordFieldAttrName);

        // The cast requires the task subject to be a User; any other subject type fails here with
        // a ClassCastException.
        User user = (User) attrContext.getTSContext().getSubject();

        if (!user.authenticate(verifyPassword))
        {
            // Throwing stops validation, and the message code with its parameter is reported to
            // the user.
            IMSException ims_ex = new IMSException();
            Object[] params = {"Could not validate existing password"};
            ims_ex.addUserMessage("3019", params);
            throw ims_ex;
        }
    }

    public void initialize(LogicalAttributeContext attrContext) throws Exception
    {

        logDebugMessage("VerifyPasswordHandler initalize", true);
    }

}
