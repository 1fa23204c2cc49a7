package com.talbevel.ims.businessprocess;

import com.talbevel.ims.bootstrap.Service;
import com.talbevel.llsdk6.imsapi.managedobject.User;

/**
 * <p/>
 * Defines password operations internal service interface.
 */
public abstract class PasswordService extends Service {

    /**
     * Constructs the service by name.
     */
    public PasswordService()
            throws Exception {
        // Every implementation registers under this one name, which their log messages report
        // through getName().
        super("PasswordService");
    }

    /**
     * Startup method.
     */
    public abstract void startUp()
            throws Exception;

    /**
     * Shutdown method.
     */
    public abstract void shutdown()
            throws Exception;

    public abstract String validatePassword(User user) throws Exception;

    /**
     * Validates the given password value for the user and returns the validation result.
     */
    public abstract String validatePassword(User user, String attr) throws Exception;

    /**
     * Produces a temporary password without assigning it to the user.
     */
    public abstract String getTempPassword(User user) throws Exception;
}
