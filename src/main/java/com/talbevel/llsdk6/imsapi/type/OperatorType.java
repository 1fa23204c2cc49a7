package com.talbevel.llsdk6.imsapi.type;

/**
 * Comparison operator of a search expression. The friendly name is offered in screens, the
 * display name is the operator's identifier, and the marshalled form is its symbol ("=", ">=",
 * ...) as used in SQL conditions.
 */
public enum OperatorType {

    UNKNOWN("", "UNKNOWN", "UNKNOWN"),
    EQUALS("=", "EQUALS", "EQUALS"),
    NOT_EQUAL_TO("!=", "NOT EQUAL TO", "NOT_EQUAL_TO"),
    GREATER_THAN(">", "GREATER THAN", "GREATER_THAN"),
    GREATER_THAN_OR_EQUAL(">=", "GREATER THAN OR EQUAL", "GREATER_THAN_OR_EQUAL"),
    LESS_THAN("<", "LESS THAN", "LESS_THAN"),
    LESS_THAN_OR_EQUAL("<=", "LESS THAN OR EQUAL", "LESS_THAN_OR_EQUAL"),
    STARTSWITH("starts", "STARTS WITH", "STARTS_WITH"),
    CONTAINS("contains", "CONTAINS", "CONTAINS"),
    ENDSWITH("ends", "ENDS WITH", "ENDS_WITH");

    private final String symbol;
    private final String friendlyName;
    private final String displayName;

    private OperatorType(String symbol, String friendlyName, String displayName) {
        this.symbol = symbol;
        this.friendlyName = friendlyName;
        this.displayName = displayName;
    }

    public String marshall() {
        return symbol;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * The operator with this friendly or display name, ignoring case; UNKNOWN when none matches.
     */
    public static OperatorType fromString(String name) {
        for (OperatorType type : values()) {
            if (type.friendlyName.equalsIgnoreCase(name) || type.displayName.equalsIgnoreCase(name)) {
                return type;
            }
        }
        return UNKNOWN;
    }

    /**
     * The operator with this marshalled symbol, ignoring case; UNKNOWN when none matches.
     */
    public static OperatorType unmarshall(String symbol) {
        for (OperatorType type : values()) {
            if (type != UNKNOWN && type.symbol.equalsIgnoreCase(symbol == null ? null : symbol.trim())) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
