package com.talbevel.llsdk6.imsimpl.utility;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Small helpers shared by the server code.
 */
public class UtilityMethods {

    private UtilityMethods() {
    }

    /**
     * Finds a file by its path: first on the class path (context class loader, then this class's
     * loader), then in the file system. Null when it is in neither.
     */
    public static URL getFile(String path) {
        URL url = null;
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl != null)
            url = cl.getResource(path);
        if (url == null)
            url = UtilityMethods.class.getClassLoader().getResource(path);
        if (url == null) {
            File f = new File(path);
            if (f.exists()) {
                try {
                    url = f.toURI().toURL();
                } catch (MalformedURLException e) {
                    url = null;
                }
            }
        }
        return url;
    }
}
