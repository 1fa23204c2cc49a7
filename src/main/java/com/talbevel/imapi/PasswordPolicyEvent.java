package com.talbevel.imapi;

import com.talbevel.llsdk6.imsapi.managedobject.PasswordPolicy;

/**
 * Marker interface for events operating on Password Policies.
 *
 */
public interface PasswordPolicyEvent
{
    public PasswordPolicy getPasswordPolicy() throws Exception;
}
