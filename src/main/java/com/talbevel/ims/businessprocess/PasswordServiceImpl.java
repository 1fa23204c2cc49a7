package com.talbevel.ims.businessprocess;

import com.talbevel.ims.AttributeNames;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.llsdk6.imsapi.managedobject.User;

/**
 * <p/>
 * Implements password operations internal service interface.
 */
public class PasswordServiceImpl extends PasswordService implements AttributeNames {


    public static final String CORP_USER_CLEARTEXT_NEW_PWD_KEY = "CorpUserClearTextNewPwd";

    public final static String ATTRIBUTELOGICAL = "|";

    /**
     * Constructor.
     */
    public PasswordServiceImpl()
            throws Exception {
        super();
    }

    /**
     * Startup method.
     */
    public void startUp()
            throws Exception {
        TheContainer.logInfoMessage("Internal service " + getName() + " started");
    }

    /**
     * Shutdown method.
     */
    public void shutdown()
            throws Exception {
        TheContainer.logInfoMessage("Internal service " + getName() + " shuts down");

    }


    /**
     * Validates the password represented by the '%PASSWORD%' attribute of <code>user</code>
     * against the policies if any.
     *
     * @param user a <code>User</code> whose new password is checked.
     * @return the result of the user's password validation
     */
    public String validatePassword(User user) throws Exception {
        String password = null;
        // A missing attribute leaves password null, which the two-argument overload rejects.
        if (user.containsAttribute("%PASSWORD%"))
            password = user.getAttribute("%PASSWORD%");
        return validatePassword(user, password);
    }

    public String validatePassword(User user, String attr) throws Exception {
        // Null and empty values are both rejected with user message 3019, so validateNewPassword
        // never receives an empty password.
        if (attr == null || "".equals(attr)) {
            IMSException imsx = new IMSException();
            imsx.addUserMessage("3019", new Object[]{"password attribute not present or empty"});
            throw imsx;
        }
        return user.validateNewPassword(attr);
    }

    /**
     * Generated a new password for this user.
     * Note: the new password is not set to the user.
     */
    public String getTempPassword(User user) throws Exception {
        String newPassword = "";
        try {
            newPassword = user.generateTemporaryPassword();
        } catch (Exception ex) {
            // Any generation failure is logged at debug level and rethrown as IMSException 3019.
            // Only the original message text is carried over.
            TheContainer.logDebugThrowable(ex);
            IMSException imsx = new IMSException();
            imsx.addUserMessage("3019", new Object[]{ex.getMessage()});
            throw imsx;
        }
        return newPassword;
    }

}
