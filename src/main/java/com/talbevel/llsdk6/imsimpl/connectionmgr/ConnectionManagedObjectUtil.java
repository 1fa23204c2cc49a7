package com.talbevel.llsdk6.imsimpl.connectionmgr;

import com.talbevel.rtl.jce.JSafeTools;
import com.talbevel.sdk.apiutil.SmApiException;

import org.apache.log4j.Logger;

/**
 * Maintenance of the stored connections.
 */
public class ConnectionManagedObjectUtil {

    private static final Logger logger = Logger.getLogger(ConnectionManagedObjectUtil.class);

    /** The attributes of a connection that are stored encrypted with the environment's keys. */
    private static final String[] ENCRYPTED = { ConnectionManagedObject.PASSWORD, "CERTIFICATE_PASSWORD" };

    private ConnectionManagedObjectUtil() {
    }

    /**
     * Encrypts the secret attributes of the provider's connections that are still stored in clear
     * text (those the environment's keys cannot decrypt). Nothing happens without a provider.
     */
    public static void updateConnMOEncryptedAttrs(ConnectionManagedObjectProvider provider) throws SmApiException {
        if (provider == null)
            return;
        String envOid = provider.getImsEnvironment() == null ? null : provider.getImsEnvironment().getUniqueName();
        for (ConnectionManagedObject c : provider.findAll(null)) {
            boolean changed = false;
            for (String attr : ENCRYPTED) {
                String value = c.getAttribute(attr);
                if (value == null || value.length() == 0 || isEncrypted(envOid, value))
                    continue;
                try {
                    c.setAttribute(attr, JSafeTools.encryptText(envOid, value));
                    changed = true;
                } catch (Exception e) {
                    logger.error("Unable to encrypt " + attr + " of connection " + c.getConnectionName(), e);
                }
            }
            if (changed)
                c.modifyObject();
        }
    }

    private static boolean isEncrypted(String envOid, String value) {
        try {
            JSafeTools.decryptText(envOid, value);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
