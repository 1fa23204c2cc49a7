package com.talbevel.llsdk6.imsapi.metadata;

/**
 * User console settings of an environment: authentication and the connection to the A-OK
 * service.
 */
public interface UserConsoleDefinition {

    public String getAuthClass();

    public String getAuthType();

    public String getAuthHost();

    public String getAuthApp();

    public String getJcsServer();

    public String getJcsPort();

    public String getJcsPassword();

    public boolean getAokConnectorProxy();

    public String getAokGroup();

    public String getAokAdmin();

    public String getAokAdminPassword();

    public String getAokPhoneMapping();

    public String getPrimaryConnectionType();

    public String getLoginPage();

    public String getAuthAttribute();
}
