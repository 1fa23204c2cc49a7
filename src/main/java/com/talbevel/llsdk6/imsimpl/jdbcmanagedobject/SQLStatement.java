package com.talbevel.llsdk6.imsimpl.jdbcmanagedobject;

import java.util.ArrayList;
import java.util.List;

/**
 * The conditions of a search in the table of a JDBC managed object provider, joined with AND.
 * Attribute conditions take their values as parameters; a condition given as SQL text is used as
 * it is (its attribute names are the table's column names).
 */
public class SQLStatement {

    private final JDBCManagedObjectProvider<?> provider;
    private final List<String> conditions = new ArrayList<String>();
    private final List<String> params = new ArrayList<String>();
    private final List<String> attributes = new ArrayList<String>();

    SQLStatement(JDBCManagedObjectProvider<?> provider) {
        this.provider = provider;
    }

    /** A condition given as SQL text. */
    public SQLStatement where(String condition) {
        conditions.add("(" + condition + ")");
        return this;
    }

    /** The attribute has the value. */
    public SQLStatement where(String attribute, String value) {
        attributes.add(attribute);
        conditions.add(provider.columnOf(attribute) + " = ?");
        params.add(value);
        return this;
    }

    /** The attribute (in lower case) matches the pattern, in which '*' stands for any text. */
    public SQLStatement like(String attribute, String pattern) {
        attributes.add(attribute);
        conditions.add("LOWER(" + provider.columnOf(attribute) + ") LIKE ?");
        params.add(pattern.replace('*', '%'));
        return this;
    }

    List<String> getConditions() {
        return conditions;
    }

    /** The attributes that the conditions name, which must have their columns. */
    List<String> getAttributes() {
        return attributes;
    }

    List<String> getParams() {
        return params;
    }

    /** The text as an SQL string literal. */
    public static String value(String text) {
        return "'" + text.replace("'", "''") + "'";
    }

    /** What follows "LIKE ?" so that a backslash escapes the wildcards: MySQL does so already. */
    public static String getLikeSuffix(DatabaseVendor vendor) {
        return vendor == DatabaseVendor.MYSQL ? "" : "ESCAPE '\\'";
    }
}
