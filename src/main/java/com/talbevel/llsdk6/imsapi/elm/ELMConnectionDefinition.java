package com.talbevel.llsdk6.imsapi.elm;

/**
 * The connection to the log manager server: its address, the client certificate used to reach it,
 * and the optional external address that browsers use.
 */
public interface ELMConnectionDefinition {

    String getHostName();

    String getPort();

    String getCertificateName();

    String getCertificatePassword();

    boolean isStrictSSL();

    /** Whether an external host name is set. */
    boolean hasExternalInformation();

    String getExternalHostName();

    void setExternalHostName(String hostName);

    String getExternalPort();

    void setExternalPort(String port);

    /** Whether the external address authenticates with the user's session. */
    boolean useSession4ExternalAuth();

    void setUseSession4ExternalAuth(Boolean useSession);
}
