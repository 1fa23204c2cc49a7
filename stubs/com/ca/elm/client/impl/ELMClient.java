// Stand-in for the client of the log manager server (not served, not rebuilt).
package com.ca.elm.client.impl;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.ca.elm.client.api.ElmPlaceHolderAccessor;

/**
 * Client of a log manager server: checks that a server answers, and fills in the ${name}
 * place-holders of a query.
 */
public class ELMClient {

    private static final Pattern PLACE_HOLDER = Pattern.compile("\\$\\{([^}]+)\\}");
    private static final int CONNECT_TIMEOUT = 10000;

    public ELMClient() {
    }

    /**
     * Checks that the log manager server at host and port accepts a connection.
     */
    public void getVersion(String host, String port, String certificateName,
        String certificatePassword, boolean strictSSL) throws ELMApiException {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, Integer.parseInt(port)), CONNECT_TIMEOUT);
        } catch (Exception e) {
            throw new ELMApiException("Cannot connect to " + host + ":" + port, e);
        }
    }

    /**
     * Replaces each ${name} in value with the accessor's value for name.
     */
    public String getActualValue(String value, ElmPlaceHolderAccessor accessor) throws ELMApiException {
        if (value == null)
            return null;
        Matcher m = PLACE_HOLDER.matcher(value);
        StringBuffer result = new StringBuffer();
        while (m.find())
            m.appendReplacement(result, Matcher.quoteReplacement(accessor.getPlaceHolderValue(m.group(1))));
        m.appendTail(result);
        return result.toString();
    }
}
