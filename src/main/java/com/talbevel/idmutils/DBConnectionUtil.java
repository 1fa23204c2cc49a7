package com.talbevel.idmutils;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Opening and closing of database connections, and the JDBC driver of each database product.
 */
public class DBConnectionUtil {

    private static final Logger logger = Logger.getLogger(DBConnectionUtil.class);

    /** Database product names, as DatabaseMetaData.getDatabaseProductName() reports them. */
    public static final String ORACLE_DB = "Oracle";
    public static final String SQL_SERVER_DB = "Microsoft SQL Server";
    public static final String MYSQL_DB = "MySQL";
    public static final String DERBY_DB = "Apache Derby";

    public static Connection getConnection(DataSource dataSource) throws SQLException {
        return dataSource.getConnection();
    }

    /**
     * Closes the connection; a null connection is ignored and a failure is only logged.
     */
    public static void closeConnection(Connection conn) {
        if (conn == null)
            return;
        try {
            conn.close();
        } catch (SQLException e) {
            logger.warn("Unable to close the connection: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the JDBC driver class of the database product, or null for an unknown product.
     */
    public static String getJDBCDriverForDB(String dbName) {
        if (ORACLE_DB.equalsIgnoreCase(dbName))
            return "oracle.jdbc.OracleDriver";
        if (SQL_SERVER_DB.equalsIgnoreCase(dbName))
            return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
        if (MYSQL_DB.equalsIgnoreCase(dbName))
            return "com.mysql.jdbc.Driver";
        if (DERBY_DB.equalsIgnoreCase(dbName))
            return "org.apache.derby.jdbc.EmbeddedDriver";
        return null;
    }
}
