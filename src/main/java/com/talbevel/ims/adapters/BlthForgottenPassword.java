package com.talbevel.ims.adapters;

import com.talbevel.imapi.BLTHAdapter;
import com.talbevel.imapi.BLTHContext;
import com.talbevel.ims.AttributeNames;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.type.ObjectType;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The BlthForgottenPassword Best Logic Task Handler is used to verify a user
 * who claims to have forgotten his password. The task can not be completed
 * until the password challenge is complete.
 */
public class BlthForgottenPassword extends BLTHAdapter implements AttributeNames {

    /**
     * Implements shouldExecute method on BlthForgottenPassword Best Logic Task
     * Handler.
     *
     * @param context BLTH context. This contains the task being executed, the admin
     *                user, environment and session state for this task.
     * @returns Boolean value indicated whether this handler is valid.
     */
    public boolean shouldExecute(BLTHContext context) {
        TheContainer.logDebugMessage("BLTHForgottenPassword", "tasktrack.tmt.validation");
        // Runs only for the "FORGOTTEN_PASSWORD" task application, and the comparison is
        // case-sensitive.
        if (context.getTaskApplication().equals("FORGOTTEN_PASSWORD")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Implements handleTask method on BlthForgottenPassword Best Logic Task
     * Handler.
     *
     * @param context BLTH context. This contains the task being executed, the admin
     *                user, environment and session state for this task.
     * @returns Int value. Zero if there is no user or the challenge matches.
     * @exception Exception thrown when the challenge can not be verified.
     */
    public int handleTask(BLTHContext context) throws Exception {
        TheContainer.logDebugMessage("In BLTHForgottenPasswordTaskHandler", "tasktrack.tmt.validation");
        // user is passed in
        User user = context.getUser();
        // With no user on the task there is nothing to challenge, so the task passes.
        if (user == null) return 0;

        Vector passwordChallenge = new Vector();

        passwordChallenge.add("%PASSWORD_HINT%");

        String uniqueName = user.getUniqueName();

        // The stored copy is looked up by unique name so that the submitted hint can be compared
        // with the one on record.
        User origUser = (User) context.getManagedObject(uniqueName, ObjectType.USER, null);

        String origHint = "";

        if (origUser != null) // user exists
        {
            origHint = origUser.getAttribute("%PASSWORD_HINT%");
            if (origHint.length() <= 0) // user does not have an original hint
            {
                TheContainer.logErrorMessage("In BLTH ForgottenPassword - user does not have an original hint", "tasktrack.tmt.validation");

                Object[] params = {""};
                IMSException imsx = new IMSException("3001", params);
                throw imsx;
            }

            // parse through users original hint object.
            // user hint contains both security code and security answer

            StringTokenizer st = new StringTokenizer(origHint, "?");
            // The hint holds a question and an answer separated by '?'. For example, "pet? Rex"
            // gives the question "pet" and the answer "Rex". Tokens after the second are ignored,
            // and empty tokens are skipped, so "?Rex" yields the question "Rex" and no answer.
            String LAQuestionValue = "";
            String LAAnswerValue = "";
            if (st.hasMoreTokens()) // should always retrieve 1st token
            {
                LAQuestionValue = st.nextToken().trim();
            }
            if (st.hasMoreTokens()) {
                LAAnswerValue = st.nextToken().trim();
            }
            // if security code is empty, then throw exception.

            if (LAQuestionValue.equals("") || LAAnswerValue.equals("")) // User does not have a hint, thus can not answer it.
            {
                TheContainer.logDebugMessage("Forgotten password BLTH. THe original Question or Answer was blank.", "tasktrack.tmt.validation");

                Object[] params = {};
                IMSException imsx = new IMSException("3012", params);
                throw imsx;
            }

            // compare user's hint from form request, with the original user hint held
            // in the Busines Object

            if (!origHint.equalsIgnoreCase(user.getAttribute("%PASSWORD_HINT%"))) {
                // They don't match throw generic exception.
                Object[] params = {""};
                IMSException imsx = new IMSException("3001", params);
                throw imsx;
            } else {
                // Reached only when the whole raw hint matches, ignoring case but not spacing:
                // "PET? REX" matches "pet? Rex" but "pet?Rex" does not.
                TheContainer.logDebugMessage("In BLTH Forgotten password, the challenges match", "tasktrack.tmt.validation");

                return 0; //everything is okay
            }


        } else {
            // A missing user, a missing hint and a mismatch all raise "3001", so the message does
            // not show which check failed.
            TheContainer.logErrorMessage("In BLTH ForgottenPassword - user can not be found", "tasktrack.tmt.validation");

            Object[] params = {""};
            IMSException imsx = new IMSException("3001", params);
            throw imsx;
        }
    }
}
