// Stand-in for the web client information class of the maker's web client library (not served).
package com.ca.webclient;

import java.io.Serializable;

/**
 * What is known of the web client a request came from: its IP address.
 */
public class WebClientInformation implements Serializable {

    private final String m_ipAddress;

    public WebClientInformation(String ipAddress) {
        m_ipAddress = ipAddress;
    }

    public String getIPAddress() {
        return m_ipAddress;
    }
}
