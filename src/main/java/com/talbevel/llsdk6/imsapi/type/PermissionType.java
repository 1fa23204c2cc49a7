package com.talbevel.llsdk6.imsapi.type;

/**
 * Access permission of an attribute or screen field.
 */
public enum PermissionType {

    UNKNOWN("UNKNOWN", false, false),
    READONLY("READONLY", true, false),
    READWRITE("READWRITE", true, true),
    READWRITEMANDATORY("READWRITEMANDATORY", true, true),
    WRITEMANDATORY("WRITEMANDATORY", false, true),
    WRITEONCE("WRITEONCE", true, true);

    private final String friendlyName;
    private final boolean read;
    private final boolean write;

    private PermissionType(String friendlyName, boolean read, boolean write) {
        this.friendlyName = friendlyName;
        this.read = read;
        this.write = write;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public boolean isMandatory() {
        return this == READWRITEMANDATORY || this == WRITEMANDATORY;
    }

    public static boolean doesSupportRead(PermissionType permission) {
        return permission != null && permission.read;
    }

    public static boolean doesSupportWrite(PermissionType permission) {
        return permission != null && permission.write;
    }

    /**
     * The permission itself when it allows reading, otherwise the permission that also allows it.
     */
    public static PermissionType addReadSupport(PermissionType permission) {
        if (doesSupportRead(permission)) {
            return permission;
        }
        return permission == WRITEMANDATORY ? READWRITEMANDATORY : READONLY;
    }

    /**
     * The permission itself when it allows writing, otherwise the permission that also allows it.
     */
    public static PermissionType addWriteSupport(PermissionType permission) {
        return doesSupportWrite(permission) ? permission : READWRITE;
    }
}
