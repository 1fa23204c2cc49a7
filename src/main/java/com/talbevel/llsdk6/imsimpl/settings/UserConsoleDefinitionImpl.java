/*
 * Exposes the stored user console settings, each read by its own key and returned as text without
 * a default or conversion. The one exception is the connector proxy flag, which is parsed to a
 * boolean.
 */
package com.talbevel.llsdk6.imsimpl.settings;

import com.talbevel.llsdk6.imsapi.metadata.UserConsoleDefinition;

import java.util.Properties;

/**
 * &lt;UserConsoleDefinition authclass authtype authhost authapp jcsserver jcsport jcspassword
 * aokconnectorproxy aokgroup aokadmin aokadminpassword aokphonemapping primaryconnectiontype
 * loginpage authattribute/&gt;
 */
public class UserConsoleDefinitionImpl extends Definition implements UserConsoleDefinition {

    private static final long serialVersionUID = 1L;

    public UserConsoleDefinitionImpl(Properties props) {
        super(props);
    }

    public String getAuthClass() { return str("authclass"); }

    public String getAuthType() { return str("authtype"); }

    public String getAuthHost() { return str("authhost"); }

    public String getAuthApp() { return str("authapp"); }

    public String getJcsServer() { return str("jcsserver"); }

    /**
     * The port is returned as text, and no check is made here that it is a number.
     */
    public String getJcsPort() { return str("jcsport"); }

    public String getJcsPassword() { return str("jcspassword"); }

    /**
     * Only "true", in any case, gives true; an unset value or any other text, such as "yes" or
     * "1", gives false.
     */
    public boolean getAokConnectorProxy() { return Boolean.parseBoolean(str("aokconnectorproxy")); }

    public String getAokGroup() { return str("aokgroup"); }

    public String getAokAdmin() { return str("aokadmin"); }

    public String getAokAdminPassword() { return str("aokadminpassword"); }

    public String getAokPhoneMapping() { return str("aokphonemapping"); }

    public String getPrimaryConnectionType() { return str("primaryconnectiontype"); }

    public String getLoginPage() { return str("loginpage"); }

    public String getAuthAttribute() { return str("authattribute"); }
}
