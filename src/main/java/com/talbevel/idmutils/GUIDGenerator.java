package com.talbevel.idmutils;

import java.util.UUID;

/**
 * Makes globally unique identifiers.
 */
public class GUIDGenerator {

    public static String getGUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * A unique identifier for the given object: the hex identity hash of the object followed by a
     * random UUID.
     */
    public static String getGUID(Object obj) {
        return Integer.toHexString(System.identityHashCode(obj)) + "-" + getGUID();
    }
}
