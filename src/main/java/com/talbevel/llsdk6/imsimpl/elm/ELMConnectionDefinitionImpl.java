/*
 * Wraps one ConnectionManagedObject and exposes its ELM settings. Host and port come straight from
 * the connection. The certificate, strict-SSL flag, outside host and port, and session flag are
 * named string attributes, read and written through get and set. Those two helpers log any
 * SmApiException from the connection and rethrow it as an IllegalStateException, so no getter or
 * setter declares a checked exception. Flags are kept as the text "true" or "false".
 */
package com.talbevel.llsdk6.imsimpl.elm;

import com.talbevel.llsdk6.imsapi.elm.ELMConnectionDefinition;
import com.talbevel.llsdk6.imsimpl.connectionmgr.ConnectionManagedObject;
import com.talbevel.sdk.apiutil.SmApiException;

import org.apache.log4j.Logger;

/**
 * The ELM server settings held by a connection of type ELM: its host and port, the client
 * certificate, and the host and port that users outside reach the server at. Setters change the
 * connection, which the caller stores.
 */
public class ELMConnectionDefinitionImpl implements ELMConnectionDefinition {

    private static final Logger logger = Logger.getLogger(ELMConnectionDefinitionImpl.class);

    /**
     * Attribute names under which the settings are kept on the connection; get and set pass them
     * through unchanged.
     */
    public static final String CERTIFICATE_NAME = "CERTIFICATE_NAME";
    public static final String CERTIFICATE_PASSWORD = "CERTIFICATE_PASSWORD";
    public static final String STRICT_SSL = "STRICT_SSL";
    public static final String EXTERNAL_HOST_NAME = "EXTERNAL_HOST_NAME";
    public static final String EXTERNAL_PORT = "EXTERNAL_PORT";
    public static final String USE_SESSION_4_EXTERNAL_AUTH = "USE_SESSION_4_EXTERNAL_AUTH";

    private final ConnectionManagedObject connection;

    public ELMConnectionDefinitionImpl(ConnectionManagedObject connection) {
        this.connection = connection;
    }

    /**
     * Failure is logged and rethrown unchecked with the original as its cause, so a read error
     * never turns into a null result.
     */
    private String get(String name) {
        try {
            return connection.getAttribute(name);
        } catch (SmApiException e) {
            logger.error("Unable to read " + name, e);
            throw new IllegalStateException("Unable to read " + name, e);
        }
    }

    private void set(String name, String value) {
        try {
            connection.setAttribute(name, value);
        } catch (SmApiException e) {
            logger.error("Unable to set " + name, e);
            throw new IllegalStateException("Unable to set " + name, e);
        }
    }

    public String getHostName() {
        return connection.getHostName();
    }

    public String getPort() {
        return connection.getPort();
    }

    public String getCertificateName() {
        return get(CERTIFICATE_NAME);
    }

    public String getCertificatePassword() {
        return get(CERTIFICATE_PASSWORD);
    }

    /**
     * Only the text "true" in any case counts; null, empty or any other stored value gives false.
     */
    public boolean isStrictSSL() {
        return "true".equalsIgnoreCase(get(STRICT_SSL));
    }

    /** True when an outside host name is set. */
    public boolean hasExternalInformation() {
        String host = getExternalHostName();
        return host != null && host.length() > 0;
    }

    public String getExternalHostName() {
        return get(EXTERNAL_HOST_NAME);
    }

    public void setExternalHostName(String hostName) {
        set(EXTERNAL_HOST_NAME, hostName);
    }

    public String getExternalPort() {
        return get(EXTERNAL_PORT);
    }

    public void setExternalPort(String port) {
        set(EXTERNAL_PORT, port);
    }

    public boolean useSession4ExternalAuth() {
        return "true".equalsIgnoreCase(get(USE_SESSION_4_EXTERNAL_AUTH));
    }

    /**
     * A null argument is stored as "false", since Boolean.TRUE.equals(null) is false, so the
     * stored text is always "true" or "false".
     */
    public void setUseSession4ExternalAuth(Boolean useSession) {
        set(USE_SESSION_4_EXTERNAL_AUTH, String.valueOf(Boolean.TRUE.equals(useSession)));
    }
}
