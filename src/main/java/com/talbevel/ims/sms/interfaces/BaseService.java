package com.talbevel.ims.sms.interfaces;

import java.util.Locale;

/**
 * A service that delivers a one-time password to a user.
 */
public interface BaseService
{
    /**
     * Sends the one-time password to the address(es) in notifyList.
     *
     * @return true when the message was delivered
     */
    public boolean notifyUser(String notifyList, String otp, int lifeTime, Locale loc) throws Exception;
}
