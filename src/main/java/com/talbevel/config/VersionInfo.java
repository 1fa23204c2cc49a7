/*
 * A lazily built singleton that wraps one property set read through ConfigManager. The getters
 * return a key's value or "" when it is absent, and the is-methods only test whether a version key
 * is present.
 */
package com.talbevel.config;

import java.io.Serializable;
import java.util.Properties;

/**
 * Names and versions of the installed products, read from the configuration set "VersionInfo"
 * (keys WEProductName, WEVersion, PEProductName, PEVersion, ProductName, ProdVersion). A product
 * whose version is not there counts as not installed.
 */
public class VersionInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private static VersionInfo instance;

    /**
     * Holds the copy that ConfigManager returns, so it is never shared with ConfigManager's cache.
     */
    private final Properties products;

    private VersionInfo(Properties products) {
        this.products = products;
    }

    /**
     * When the set is missing, an empty set is kept: every name and version is then "" and both
     * is-methods give false. Later calls return that same instance.
     */
    public static synchronized VersionInfo getInstance() {
        if (instance == null) {
            Properties p = ConfigManager.getInstance().getConfigProperties("VersionInfo");
            instance = new VersionInfo(p != null ? p : new Properties());
        }
        return instance;
    }

    /**
     * Only presence counts: a line "PEVersion=" with an empty value still gives true.
     */
    public boolean isProvisioning() {
        return products.getProperty("PEVersion") != null;
    }

    public String getPEProductName() {
        return products.getProperty("PEProductName", "");
    }

    public String getPEVersionString() {
        return products.getProperty("PEVersion", "");
    }

    public String getWEProductName() {
        return products.getProperty("WEProductName", "");
    }

    public String getWEVersionString() {
        return products.getProperty("WEVersion", "");
    }

    public boolean isProdVersionAvailable() {
        return products.getProperty("ProdVersion") != null;
    }

    public String getProductName() {
        return products.getProperty("ProductName", "");
    }

    public String getProdVersionString() {
        return products.getProperty("ProdVersion", "");
    }
}
