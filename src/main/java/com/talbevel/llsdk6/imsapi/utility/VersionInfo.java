package com.talbevel.llsdk6.imsapi.utility;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * A version number of five parts (major.minor.servicepack.fix.build), and through
 * {@link #getInstance()} the versions of the installed products. The product versions are read
 * from the class path resource VersionInfo.properties beside this class (keys WEProductName,
 * WEVersion, PEProductName, PEVersion, ProductName, ProdVersion); a product whose version is not
 * there counts as not installed.
 */
public class VersionInfo implements Comparable<VersionInfo>, Serializable {

    private static final long serialVersionUID = 1L;
    private static final Logger logger = Logger.getLogger(VersionInfo.class);
    private static VersionInfo instance;

    private final int[] _parts = new int[5];
    private Properties _products = new Properties();

    public VersionInfo(int major, int minor, int servicePack, int fix, int build) {
        _parts[0] = major;
        _parts[1] = minor;
        _parts[2] = servicePack;
        _parts[3] = fix;
        _parts[4] = build;
    }

    /** Parses "major.minor...": missing or non-numeric parts count as 0. */
    public VersionInfo(String version) {
        String[] s = version == null ? new String[0] : version.trim().split("\\.");
        for (int i = 0; i < s.length && i < _parts.length; i++) {
            try {
                _parts[i] = Integer.parseInt(s[i].trim());
            } catch (NumberFormatException e) {
                _parts[i] = 0;
            }
        }
    }

    /** The versions of the installed products. */
    public static synchronized VersionInfo getInstance() {
        if (instance == null) {
            Properties p = new Properties();
            try (InputStream in = VersionInfo.class.getResourceAsStream("VersionInfo.properties")) {
                if (in != null) {
                    p.load(in);
                }
            } catch (Exception e) {
                logger.error("Unable to read VersionInfo.properties: " + e.getMessage(), e);
            }
            instance = new VersionInfo(p.getProperty("WEVersion"));
            instance._products = p;
        }
        return instance;
    }

    public boolean isProvisioning() {
        return _products.getProperty("PEVersion") != null;
    }

    public String getPEProductName() {
        return _products.getProperty("PEProductName", "");
    }

    public String getPEVersionString() {
        return _products.getProperty("PEVersion", "");
    }

    public String getWEProductName() {
        return _products.getProperty("WEProductName", "");
    }

    public String getWEVersionString() {
        return _products.getProperty("WEVersion", toString());
    }

    public boolean isProdVersionAvailable() {
        return _products.getProperty("ProdVersion") != null;
    }

    public String getProductName() {
        return _products.getProperty("ProductName", "");
    }

    public String getProdVersionString() {
        return _products.getProperty("ProdVersion", "");
    }

    /** -1, 0 or 1 as this version is lower than, equal to or higher than the other; null is lowest. */
    public int compareTo(VersionInfo other) {
        if (other == null) {
            return 1;
        }
        for (int i = 0; i < _parts.length; i++) {
            if (_parts[i] != other._parts[i]) {
                return _parts[i] < other._parts[i] ? -1 : 1;
            }
        }
        return 0;
    }

    public boolean equals(Object o) {
        return o instanceof VersionInfo && compareTo((VersionInfo) o) == 0;
    }

    public int hashCode() {
        int h = 0;
        for (int p : _parts) {
            h = 31 * h + p;
        }
        return h;
    }

    public String toString() {
        return _parts[0] + "." + _parts[1] + "." + _parts[2] + "." + _parts[3] + "." + _parts[4];
    }
}
