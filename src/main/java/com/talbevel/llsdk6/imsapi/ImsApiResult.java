package com.talbevel.llsdk6.imsapi;

import com.talbevel.sdk.apiutil.SmApiResult;

/**
 * Results of the core API that are reported the way policy server results are (through
 * SmApiException).
 */
public class ImsApiResult extends SmApiResult {

    /** An attribute value is missing or not valid for the operation. */
    public static final ImsApiResult IMS_BAD_ATTRIBUTE = new ImsApiResult(-1001, "Bad attribute");

    private final int _code;
    private final String _message;

    protected ImsApiResult(int code, String message) {
        _code = code;
        _message = message;
    }

    public boolean isSuccess() {
        return false;
    }

    public String toString() {
        return _message + " (" + _code + ")";
    }
}
