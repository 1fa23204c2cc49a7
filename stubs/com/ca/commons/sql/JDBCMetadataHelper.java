// Stand-in for the JDBC metadata helper of the maker's commons library (not served).
package com.ca.commons.sql;

/**
 * Names of database products as java.sql.DatabaseMetaData.getDatabaseProductName() reports them.
 */
public class JDBCMetadataHelper {

    public static final String MYSQL = "MySQL";
}
