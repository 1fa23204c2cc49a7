package com.talbevel.idmutils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

/**
 * The sizes of the character columns of a database table, used to truncate values before they
 * are stored. Column names are matched without regard to case.
 */
public class DBTableMetaData {

    /** Stands for a table whose metadata could not be read; it truncates nothing. */
    public static final DBTableMetaData EMPTY_TABLE = new DBTableMetaData();

    private final Map<String, Integer> columnSizes = new HashMap<String, Integer>();

    private DBTableMetaData() {
    }

    /**
     * Reads the column sizes of the table. The name is tried as given, then in upper and in lower
     * case, since databases store unquoted names in one case.
     */
    public static DBTableMetaData getTableMetaData(Connection conn, String tableName) throws SQLException {
        DBTableMetaData meta = new DBTableMetaData();
        DatabaseMetaData dbmd = conn.getMetaData();
        String[] names = { tableName, tableName.toUpperCase(), tableName.toLowerCase() };
        for (int i = 0; i < names.length && meta.columnSizes.isEmpty(); i++) {
            ResultSet rs = dbmd.getColumns(null, null, names[i], null);
            try {
                while (rs.next()) {
                    int type = rs.getInt("DATA_TYPE");
                    if (type == Types.CHAR || type == Types.VARCHAR || type == Types.NCHAR
                            || type == Types.NVARCHAR || type == Types.LONGVARCHAR)
                        meta.columnSizes.put(rs.getString("COLUMN_NAME").toLowerCase(), rs.getInt("COLUMN_SIZE"));
                }
            } finally {
                rs.close();
            }
        }
        if (meta.columnSizes.isEmpty())
            throw new SQLException("No columns found for the table " + tableName);
        return meta;
    }

    /**
     * Returns the value cut to the size of the column; values of unknown columns are kept whole.
     */
    public String getTruncatedValue(String columnName, String value) {
        if (value == null || columnName == null)
            return value;
        Integer size = columnSizes.get(columnName.toLowerCase());
        if (size == null || size.intValue() <= 0 || value.length() <= size.intValue())
            return value;
        return value.substring(0, size.intValue());
    }
}
