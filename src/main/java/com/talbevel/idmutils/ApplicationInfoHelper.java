package com.talbevel.idmutils;

import java.util.Properties;

import com.talbevel.config.ConfigManager;

/**
 * Facts about the deployed application, read from the configuration set "appserver": the context
 * path of the user console (key user.console.context, without leading '/') and the prefix of JDBC
 * JNDI names (key jndi.jdbc.prefix).
 */
public class ApplicationInfoHelper {

    private static ApplicationInfoHelper instance;

    private final String userContext;
    private final String jndiJdbcPrefix;

    private ApplicationInfoHelper() {
        Properties p = ConfigManager.getInstance().getConfigProperties("appserver");
        if (p == null)
            p = new Properties();
        userContext = p.getProperty("user.console.context", "ims");
        jndiJdbcPrefix = p.getProperty("jndi.jdbc.prefix", "java:comp/env/");
    }

    public static synchronized ApplicationInfoHelper getInstance() {
        if (instance == null)
            instance = new ApplicationInfoHelper();
        return instance;
    }

    public String getUserContext() {
        return userContext;
    }

    public String getJndiJdbcPrefix() {
        return jndiJdbcPrefix;
    }
}
