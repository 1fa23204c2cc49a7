package com.talbevel.llsdk6.imsapi.type;

/**
 * Authentication module of the user console: its code, under which its properties are kept, and
 * its class.
 */
public enum LoginAuthenticationModule {

    AD("AD", "com.talbevel.webapp.authentication.ADAuthenticationModule");

    private final String code;
    private final String className;

    private LoginAuthenticationModule(String code, String className) {
        this.code = code;
        this.className = className;
    }

    public String getCode() {
        return code;
    }

    public String getClassName() {
        return className;
    }
}
