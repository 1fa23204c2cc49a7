package com.talbevel.ims.adapters;

import com.talbevel.imapi.BLTHContext;
import com.talbevel.imapi.TaskValidator;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.llsdk6.imsapi.exception.AttributeValidationException;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.provider.UserProvider;
import com.talbevel.llsdk6.imsapi.type.ActionType;

import java.util.Enumeration;
import java.util.Vector;

public class UserIDDuplicateValidator implements TaskValidator {

    /**
     * The vector is empty, so this enumeration never yields an element, and one instance serves
     * every call as the attribute list for findUser.
     */
    private static Enumeration EMPTY = new Vector().elements();

    /**
     * On create tasks, checks that no user with the given id exists yet.
     *
     * @param ctx   This is the BLTHContext
     * @param userId This is the user id to check
     * @param attrValue This is the value of the attribute
     * @param errorMessage Receives the error message when the user id is a duplicate
     * @return true if valid  false if not valid and show an error to the user
     */
    public boolean validate(BLTHContext ctx, String userId, StringRef attrValue, StringRef errorMessage)
                     throws AttributeValidationException
    {
         boolean status = true;
         try {
             // Only create and self-create tasks are checked; any other action returns true.
             if(((ctx.getTSContext().getTask().getActionType()==ActionType.CREATE) || 
        		  ctx.getTSContext().getTask().getActionType()==ActionType.SELFCREATE)) {
             		 
                 TheContainer.logDebugMessage("Checking for duplicates on user with id: "+userId,"tasktrack.tmt.validation");

                 // A null or empty id is accepted without a lookup.
                 if(userId!=null && userId.length()!=0) {
                     UserProvider up = ctx.getUserProvider();
                    try {
                         // A normal return means the id is taken; NoSuchObjectException means it
                         // is free.
                         up.findUser(userId,EMPTY);
                         TheContainer.logErrorMessage("Task Validator: User ID "+userId+" is a duplicate.  Invalid user id");
                         Object[] params = new Object[] { userId};
                         IMSException imsx = new IMSException("5006",params);
                         errorMessage.reference = imsx.getMessage();
                         status = false;
                    } catch (NoSuchObjectException ex) {
                         TheContainer.logDebugMessage("User " +userId+" is unique - no duplicates");
                    }
                 }
             }
         } catch (Exception ex) {
             // Any other failure is logged and the id is accepted, because status is still true
             // when it happens.
             TheContainer.logErrorMessage("Unable to execute task validator for user id duplicate - unable to get user provider");
         }
         return status;
   }
}
