package com.talbevel.llsdk6.imsapi.exception;

import com.talbevel.sdk.apiutil.SmApiException;

/**
 * Thrown when a configuration setting is invalid or missing.
 */
public class InvalidConfigurationSettingException extends SmApiException {

    public InvalidConfigurationSettingException(String message) {
        super(message);
    }
}
