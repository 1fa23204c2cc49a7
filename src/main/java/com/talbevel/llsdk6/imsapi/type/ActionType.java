package com.talbevel.llsdk6.imsapi.type;

/**
 * Action that a task performs on its subject. Friendly names are stored with tasks and
 * event definitions; the marshalling code is stored with submitted tasks.
 */
public enum ActionType {

    UNKNOWN(-1, "UNKNOWN"),
    CREATE(1, "CREATE"),
    MODIFY(2, "MODIFY"),
    DELETE(3, "DELETE"),
    VIEW(4, "VIEW"),
    SELFCREATE(5, "SELF CREATE"),
    SELFMODIFY(6, "SELF MODIFY"),
    SELFVIEW(7, "SELF VIEW"),
    MULTIMODIFY(8, "MULTI MODIFY"),
    SELFMULTIMODIFY(9, "SELF MULTI MODIFY"),
    SELECT(10, "SELECT"),
    MULTISELECT(11, "MULTI SELECT"),
    SEARCH(12, "SEARCH"),
    APPROVE_EVENT(13, "APPROVE EVENT"),
    APPROVE_TASK(14, "APPROVE TASK"),
    CHANGE_ADMINS(15, "CHANGE ADMINS"),
    CHANGE_OWNERS(16, "CHANGE OWNERS");

    private final int code;
    private final String friendlyName;

    private ActionType(int code, String friendlyName) {
        this.code = code;
        this.friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public int marshall() {
        return code;
    }

    /**
     * The type with this friendly name, ignoring case; null when none matches.
     */
    public static ActionType fromString(String name) {
        for (ActionType type : values()) {
            if (type.friendlyName.equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }

    /**
     * The type with this marshalling code; UNKNOWN when none matches.
     */
    public static ActionType unmarshall(int code) {
        for (ActionType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return UNKNOWN;
    }

    /**
     * The friendly name in title case, for example "Self Create".
     */
    public String getDisplayName() {
        return EnumSupport.titleCase(friendlyName);
    }

    public boolean isCreate() {
        return this == CREATE || this == SELFCREATE;
    }

    public boolean isView() {
        return this == VIEW || this == SELFVIEW;
    }

    public boolean isApproval() {
        return this == APPROVE_EVENT || this == APPROVE_TASK;
    }

    public boolean isSelfSubject() {
        return this == SELFCREATE || this == SELFMODIFY || this == SELFVIEW || this == SELFMULTIMODIFY;
    }

    public boolean isMultiSubject() {
        return this == MULTIMODIFY || this == SELFMULTIMODIFY || this == MULTISELECT;
    }

    /**
     * True for actions on one subject object, which get a primary event for that object.
     */
    public boolean isSingleSubject() {
        return this == CREATE || this == MODIFY || this == VIEW || this == SELFCREATE || this == SELFMODIFY
                || this == SELFVIEW || this == CHANGE_ADMINS || this == CHANGE_OWNERS;
    }
}
