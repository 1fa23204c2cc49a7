// Stand-in for the policy server SDK (not rebuilt): the result of a policy server API call.
package com.talbevel.sdk.apiutil;

/**
 * Outcome of a call to the policy server: success, or a failure with the reason given by the
 * server.
 */
public class SmApiResult {

    private final boolean m_success;
    private final String m_message;

    /** A successful result. */
    public SmApiResult() {
        this(true, "Success");
    }

    public SmApiResult(boolean success, String message) {
        m_success = success;
        m_message = message;
    }

    public boolean isSuccess() {
        return m_success;
    }

    public String toString() {
        return m_message;
    }
}
