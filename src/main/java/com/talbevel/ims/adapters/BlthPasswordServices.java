package com.talbevel.ims.adapters;

import com.talbevel.imapi.BLTHAdapter;
import com.talbevel.imapi.BLTHContext;
import com.talbevel.imapi.impl.BLTHContextImpl;
import com.talbevel.ims.AttributeNames;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.exception.PasswordPolicyException;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.type.PasswordMessageType;
import com.talbevel.llsdk6.imsapi.utility.PasswordCondition;
import com.talbevel.rtl.jce.JSafeTools;

import java.util.Hashtable;

/**
 * BlthPasswordServices extends BLTHAdapter and validates changed passwords
 * during the handleValidation stage.
 */
public class BlthPasswordServices extends BLTHAdapter implements AttributeNames {
    /**
     * If true, Indicates whether the clear password text box on the screen
     * should be cleared if the value fails validation
     */
    public static boolean clearPassword = false;

    /**
     * Like clearPassword, this is static and so shared by every instance. init only ever sets it
     * to true, never back to false.
     */
    public static boolean clearPasswordConfirm = false;

    // IME parameter to setup clear password on screen if it fails validation
    private static final String CLEAR_PASSWORD_IF_INVALID = "ClearPwdIfInvalid";
    /**
     * The property value is used as the name of the password-confirm attribute, not as a flag.
     */
    private static final String CLEAR_PASSWORD_CONFIRM_IF_INVALID = "PwdConfirmAttrName";

    /**
     * Held per instance, unlike the two static flags, and null until init finds the property.
     */
    private String clearPasswordConfirmValue = null;

    /**
     * Constructor for adapter class
     *
     * @exception Exception
     */
    public BlthPasswordServices() throws Exception {
        super();
    }

    /**
     * Reads the clear-password settings from the IME properties.
     *
     * @param imeProperties Hashtable containing properties to be associated with this IME.
     */
    public void init(Hashtable imeProperties) throws Exception {
        String flag1 = (String) imeProperties.get(CLEAR_PASSWORD_IF_INVALID);
        String flag2 = (String) imeProperties.get(CLEAR_PASSWORD_CONFIRM_IF_INVALID);

        if (flag1 != null) {
            // Boolean.valueOf yields true only for "true" in any letter case; any other value sets
            // the flag false. A missing property leaves the earlier value, which another instance
            // may have set.
            clearPassword = Boolean.valueOf(flag1).booleanValue();
            logInfoMessage("Clear Password on Screen if Invalid flag set to " + clearPassword, true);
        }

        if (flag2 != null) {
            // The presence of the property alone turns this on, and its value is kept as the
            // attribute to clear.
            clearPasswordConfirm = true;
            clearPasswordConfirmValue = flag2;
            logInfoMessage("Clear Password Confirm on Screen if Invalid flag set to " + clearPasswordConfirm, true);
        }
    }


    /**
     * Ensures that all password changes ar checked for validity.
     *
     * @param context This object provides the attributes that are passed
     *                into this task in addition to grants, requirements,
     *                impacts and messages being transferred back to the
     *                calling application.
     * @returns Boolean value indicating if the trigger conditions exist
     * for this BLTHAdapter to execute.
     * @exception Exception
     *          Thrown by the BLTH adapter code.
     */
    public boolean shouldExecute(BLTHContext context) throws Exception {
        Object pwdFlag = context.getSessionAttribute("IMS_GENERATED_PASSWORD");

        // Only the String "true" matches; null or any other value lets the password check go on.
        if (Boolean.TRUE.toString().equals(pwdFlag))
            return false;

        User user = null;
        boolean execute = false;
        user = context.getUser();

        // Runs only when the submitted user carries a password that has changed.
        if (user != null && user.containsAttribute("%PASSWORD%")
                && user.hasAttributeChanged("%PASSWORD%"))
            execute = true;

        if (execute)
            logDebugMessage("Should execute BlthPasswordService", true);
        return execute;
    }

    /**
     * Validates a new or changed password and stores it encrypted on the
     * task session.
     *
     * @param context This object provides the attributes that are passed
     *                into this task in addition to grants, requirements,
     *                impacts and messages being transferred back to the
     *                calling application.
     * @exception Exception
     *          Thrown by the BLTH adapter code.
     */
    public void handleValidation(BLTHContext context) throws Exception {
        User user = null;
        String password = null;
        user = context.getUser();

        TheContainer.logDebugMessage("In password validation", "tasktrack.tmt.validation");

        if (user != null && user.containsAttribute("%PASSWORD%")) {
            // On create the password is validated even if it is not marked as changed.
            if (user.hasAttributeChanged("%PASSWORD%") ||
                    context.isObjectBeingCreated()) {
                password = user.getAttribute("%PASSWORD%");

                TheContainer.logDebugMessage("Got user password", "tasktrack.tmt.validation");

                // A null or empty password is neither validated nor stored.
                if (password != null && password.length() != 0) {
                    try {
                        TheContainer.logDebugMessage("Validate Password", "tasktrack.tmt.validation");
                        // don't validate password if the action was approved.
                        String actionPerformed = (String) context.getSessionAttribute("ACTION_PERFORMED");
                        // Approved actions skip the policy check but still store the encrypted
                        // password below.
                        if (actionPerformed == null || !"approved".equals(actionPerformed))
                            context.validatePassword(user, password);

                        // Put the password, encrypted with the environment's unique name, on the task session.
                        TaskSession tasksession = ((BLTHContextImpl) context).getTaskSession();
                        String envOID = context.getEnvironmentUniqueName();
                        String encryptedPassword = JSafeTools.encryptText(envOID, password);
                        tasksession.setAttribute("CorpUserClearTextNewPwd", encryptedPassword);

                        TheContainer.logDebugMessage("In password validation:: put clear text pw on task session", "tasktrack.tmt.validation");
                    } catch (PasswordPolicyException e) {
                        // The fields are cleared only when the confirm attribute name is
                        // configured and present on the user and both flags are on. Otherwise the
                        // rejected values stay on the form.
                        if (clearPasswordConfirmValue != null &&
                                user.containsAttribute(clearPasswordConfirmValue)
                                && clearPassword && clearPasswordConfirm) {
                            // Clear the Password field and Password Confirm field if they fail validation
                            user.setAttribute("%PASSWORD%", "");
                            user.setAttribute(clearPasswordConfirmValue, "");
                        }
                        // we translate the PasswordPolicyException into an IMSException
                        IMSException imsx = new IMSException();

                        // Convert message from the failed password condition.
                        TheContainer.logInfoMessage("Password is not valid", "tasktrack.tmt.validation");
                        // The failed condition becomes a user message on the exception.
                        convertPasswordMessage(e.getPasswordCondition(), imsx);
                        // Thrown from inside a handler, so it bypasses the generic catch below and
                        // reaches the caller unchanged.
                        throw imsx;
                    } catch (Exception e) {
                        // Any other failure, including one while encrypting or storing, is
                        // reported as "3019" with the original message as its parameter.
                        TheContainer.logDebugMessage("Error validating password: " + e.getMessage(), "tasktrack.tmt.validation");

                        IMSException imsx = new IMSException("3019",
                                new Object[]{e.getMessage()});

                        throw imsx;
                    }

                    TheContainer.logDebugMessage("Password is valid", "tasktrack.tmt.validation");
                }
            }
        }
    }

    /**
     * Implementation of method to convert a failed password condition
     * into an IMS message.
     *
     * @param passwordCondition The password condition that failed.
     * @param imsx              IMS exception used to house the message.
     */
    public static void convertPasswordMessage(PasswordCondition passwordCondition,
                                              IMSException imsx) {
        // passwordCondition must not be null, since toString is called before any check.
        TheContainer.logDebugMessage("In convert Password Message " + passwordCondition.toString(), "tasktrack.tmt.validation");

        PasswordMessageType type;
        type = passwordCondition.getMessage();

        // Each message type maps to its own code. Types that carry a limit pass getArgument(0) as
        // the only parameter, so a minimum of 8 digits passes "8".
        if (type == PasswordMessageType.CONTENTS_DIGITS) {
            int min;
            Integer minValue;
            Object[] params;

            min = passwordCondition.getArgument(0);
            minValue = new Integer(min);
            params = new Object[]{minValue.toString()};
            imsx.addUserMessage("3030", params);
        } else if (type == PasswordMessageType.CONTENTS_ALPHANUM) {
            int min;
            Integer minValue;
            Object[] params;

            min = passwordCondition.getArgument(0);
            minValue = new Integer(min);
            params = new Object[]{minValue.toString()};
            imsx.addUserMessage("3031", params);
        } else if (type == PasswordMessageType.CONTENTS_LETTERS) {
            int min;
            Integer minValue;
            Object[] params;
            min = passwordCondition.getArgument(0);
            minValue = new Integer(min);
            params = new Object[]{minValue.toString()};
            imsx.addUserMessage("3032", params);
        } else if (type == PasswordMessageType.CONTENTS_PUNCTUATION) {
            int min;
            Integer minValue;
            Object[] params;
            min = passwordCondition.getArgument(0);
            minValue = new Integer(min);
            params = new Object[]{minValue.toString()};
            imsx.addUserMessage("3033", params);
        } else if (type == PasswordMessageType.CONTENTS_NONPRINTABLE) {
            int min;
            Integer minValue;
            Object[] params;
            min = passwordCondition.getArgument(0);
            minValue = new Integer(min);
            params = new Object[]{minValue.toString()};
            imsx.addUserMessage("3034", params);
        } else if (type == PasswordMessageType.DICTIONARY_MATCH) {
            Object[] params;
            params = new Object[]{};
            imsx.addUserMessage("3035", params);
        } else if (type == PasswordMessageType.GENERAL_FAILURE) {
            Object[] params;
            params = new Object[]{};
            imsx.addUserMessage("3036", params);
        } else if (type == PasswordMessageType.SHORT) {
            int min;
            Integer minValue;

            Object[] params;
            min = passwordCondition.getArgument(0);
            minValue = new Integer(min);
            // Here the limit is passed as an Integer, not converted to a String as in the other
            // branches.
            params = new Object[]{minValue};
            imsx.addUserMessage("3037", params);
        } else if (type == PasswordMessageType.LONG) {
            int max;
            Integer maxValue;
            Object[] params;
            max = passwordCondition.getArgument(0);
            maxValue = new Integer(max);
            params = new Object[]{maxValue.toString()};
            imsx.addUserMessage("3038", params);
        } else if (type == PasswordMessageType.REUSE) {
            Object[] params;
            params = new Object[]{};
            imsx.addUserMessage("3039", params);
        } else if (type == PasswordMessageType.REPEATING_CHARS) {
            int max;
            Integer maxValue;
            Object[] params;
            max = passwordCondition.getArgument(0);
            maxValue = new Integer(max);
            params = new Object[]{maxValue.toString()};
            imsx.addUserMessage("3040", params);
        } else if (type == PasswordMessageType.CONTENTS_NONALPHANUM) {
            Object[] params = new Object[1];
            params[0] = (new Integer(passwordCondition.getArgument(0))).toString();
            imsx.addUserMessage("3052", params);
        } else if (type == PasswordMessageType.LOWER_ALPHA) {
            Object params[] = new Object[1];
            params[0] = (new Integer(passwordCondition.getArgument(0))).toString();
            imsx.addUserMessage("3053", params);
        } else if (type == PasswordMessageType.NO_ALPHANUM) {
            Object[] params;
            params = new Object[]{};
            imsx.addUserMessage("3054", params);
        } else if (type == PasswordMessageType.NO_DIGITS) {
            Object params[] = new Object[0];
            imsx.addUserMessage("3055", params);
        } else if (type == PasswordMessageType.NO_LOWER_ALPHA) {
            Object params[] = new Object[0];
            imsx.addUserMessage("3056", params);
        } else if (type == PasswordMessageType.NO_NONALPHANUM) {
            Object params[] = new Object[0];
            imsx.addUserMessage("3057", params);
        } else if (type == PasswordMessageType.NO_NONPRINTABLE) {
            Object params[] = new Object[0];
            imsx.addUserMessage("3058", params);
        } else if (type == PasswordMessageType.NO_PUNCTUATION) {
            Object params[] = new Object[0];
            imsx.addUserMessage("3059", params);
        } else if (type == PasswordMessageType.NO_REGEX_MATCH) {
            Object params[] = new Object[0];
            imsx.addUserMessage("3060", params);
        } else if (type == PasswordMessageType.NO_UPPER_ALPHA) {
            Object params[] = new Object[0];
            imsx.addUserMessage("3061", params);
        } else if (type == PasswordMessageType.SIMILAR) {
            Object params[] = new Object[0];
            imsx.addUserMessage("3062", params);
        } else if (type == PasswordMessageType.UPPER_ALPHA) {
            Object params[] = new Object[1];
            params[0] = (new Integer(passwordCondition.getArgument(0))).toString();
            imsx.addUserMessage("3063", params);
        } else if (type == PasswordMessageType.REGEX_MATCH) {
            Object params[] = new Object[0];
            imsx.addUserMessage("3064", params);
        } else {
            // Any type not matched above falls back to "3041" with no parameters.
            Object[] params;
            params = new Object[]{};
            imsx.addUserMessage("3041", params);
        }
    }
}
