/*
 * Decrypts the credential in a client Properties object in place. This happens only when
 * "ImEncrypted" is absent or exactly "false", and the flag is then set to "true", so a second call
 * leaves the credential alone.
 */
package com.talbevel.ra.workflow.impl;

import com.talbevel.rtl.jce.JSafeTools;

import java.util.Properties;

import javax.naming.Context;

public class WPIMEncrypt {
    String imEncrypted = "false";

    public Properties configureClientProperties(Properties properties) {
        // Remembers the flag read on the latest call; nothing else in this class reads it.
        imEncrypted = properties.getProperty("ImEncrypted");
        String password=properties.getProperty(Context.SECURITY_CREDENTIALS);
        if (imEncrypted==null || imEncrypted.equals("false")) {
            password = JSafeTools.decryptText(password);
            properties.setProperty("ImEncrypted", "true");
            properties.setProperty(Context.SECURITY_CREDENTIALS, password);
        }
        return properties;
    }


}
