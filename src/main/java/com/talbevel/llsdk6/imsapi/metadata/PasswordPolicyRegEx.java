package com.talbevel.llsdk6.imsapi.metadata;

import com.talbevel.llsdk6.imsapi.abstractinterface.NamedObject;

/**
 * A regular expression of a password policy that passwords must match, or must not match.
 */
public interface PasswordPolicyRegEx extends NamedObject {

    public String getRegularExpression();

    public boolean isNoMatch();
}
