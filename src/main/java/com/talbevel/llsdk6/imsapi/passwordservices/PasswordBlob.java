package com.talbevel.llsdk6.imsapi.passwordservices;

import java.io.Serializable;

/**
 * The password state that is kept with a user (in the user's password data attribute).
 */
public class PasswordBlob implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean _enabled;
    private long _enabledStateTime;

    /** Records the account's enabled state and when it was set, so inactivity counts from then. */
    public void recordEnabledState(boolean enabled) {
        _enabled = enabled;
        _enabledStateTime = System.currentTimeMillis();
    }
}
