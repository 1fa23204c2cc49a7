// Stand-in for the policy server SDK (not rebuilt): the exception its API calls throw.
package com.talbevel.sdk.apiutil;

/**
 * Failure of a policy server API call, with its reason or the failed result of the call.
 */
public class SmApiException extends Exception {

    public SmApiException(String message) {
        super(message);
    }

    public SmApiException(SmApiResult result) {
        super(String.valueOf(result));
    }
}
