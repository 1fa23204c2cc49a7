/*
 * Runs for every task. When the context has a user, it adds a success-level message with code 5015
 * carrying that user's %USER_ID% value for the data-validation step.
 */
package com.talbevel.ims.adapters;

import com.talbevel.imapi.BLTHAdapter;
import com.talbevel.imapi.BLTHContext;
import com.talbevel.ims.AttributeNames;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.ims.tabhandlers.ErrorLevel;
import com.talbevel.ims.tabhandlers.ProcessStep;
import com.talbevel.llsdk6.imsapi.managedobject.User;

public class BLTHDisplayUserID extends BLTHAdapter implements AttributeNames {

    public boolean shouldExecute(BLTHContext context)
        {
            return true;
        }

        public int handleTask(BLTHContext context)
                throws Exception
        {
            String logName = "tasktrack.tmt.validation";
            TheContainer.logDebugMessage("In BLTHGenerateTemporaryPassword", logName);
            User user = context.getUser();
            // Without a user there is nothing to show, so the handler returns 0 and adds no
            // message.
            if(user ==null)
            {
                TheContainer.logDebugMessage("In BLTHGenerateTemporaryPassword the USER is null.... not able to generate temporary password", logName);
                return 0;
            }

            Object[] params = { user.getAttribute("%USER_ID%")};
            // The IMSException serves only as a message carrier here; it is handed to the context,
            // not thrown.
            IMSException imsx = new IMSException("5015", params);
            context.addMessageObject(imsx, "BLTHDisplayUserID", ProcessStep.DATAVALIDATE, ErrorLevel.SUCCESS);
            return 0;
        }
}
