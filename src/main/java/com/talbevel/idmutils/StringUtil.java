package com.talbevel.idmutils;

/**
 * String helpers shared with the other modules.
 */
public class StringUtil {

    private static boolean webSphereHack = false;

    /**
     * Set when the server runs on WebSphere.
     */
    public static void setWebSphereHack(boolean value) {
        webSphereHack = value;
    }
}
