/*
 * Wraps an account type name as a value whose equality and hash code follow that name.
 */
package com.talbevel.llsdk6.imsapi.type;

/**
 * Type of an endpoint account, named by the provisioning server.
 */
public final class AccountType {

    private final String friendlyName;

    public AccountType(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public boolean equals(Object o) {
        // Compares names by value, so two instances built from equal strings are equal and can
        // stand in for each other as map keys.
        return o instanceof AccountType && String.valueOf(friendlyName).equals(((AccountType) o).friendlyName);
    }

    public int hashCode() {
        // String.valueOf keeps a null name from throwing; such a type hashes as the string "null".
        return String.valueOf(friendlyName).hashCode();
    }

    public String toString() {
        // Returns the raw name, which is null if the type was constructed with null.
        return friendlyName;
    }
}
