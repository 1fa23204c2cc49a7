package com.talbevel.llsdk6.imsapi.exception;

import com.talbevel.llsdk6.imsapi.utility.PasswordCondition;
import com.talbevel.sdk.apiutil.SmApiException;

/**
 * Thrown when a password does not satisfy the password policy; the condition tells which rule
 * failed.
 */
public class PasswordPolicyException extends SmApiException {

    private PasswordCondition passwordCondition;

    public PasswordPolicyException(PasswordCondition passwordCondition) {
        super(String.valueOf(passwordCondition));
        this.passwordCondition = passwordCondition;
    }

    public PasswordCondition getPasswordCondition() {
        return passwordCondition;
    }
}
