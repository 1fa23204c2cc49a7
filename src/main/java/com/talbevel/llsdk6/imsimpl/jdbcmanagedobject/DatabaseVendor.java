package com.talbevel.llsdk6.imsimpl.jdbcmanagedobject;

/**
 * The database products the object store and the server's other databases can be kept in, with
 * the code each is known by.
 */
public enum DatabaseVendor {

    ORACLE(1, "Oracle"),
    MSSQL(2, "Microsoft SQL Server"),
    MYSQL(3, "MySQL"),
    DERBY(4, "Apache Derby");

    private final int code;
    private final String productName;

    private DatabaseVendor(int code, String productName) {
        this.code = code;
        this.productName = productName;
    }

    public int getDBVendorCode() {
        return code;
    }

    public String getProductName() {
        return productName;
    }

    public boolean isEqual(DatabaseVendor other) {
        return this == other;
    }

    /** The vendor with the code; null for an unknown code. */
    public static DatabaseVendor valueOf(int code) {
        for (DatabaseVendor v : values())
            if (v.code == code)
                return v;
        return null;
    }

    /** The vendor of a product name as JDBC metadata gives it; MariaDB counts as MySQL. Null when unknown. */
    public static DatabaseVendor fromProductName(String productName) {
        String p = productName == null ? "" : productName.toLowerCase();
        if (p.contains("derby"))
            return DERBY;
        if (p.contains("mysql") || p.contains("mariadb"))
            return MYSQL;
        if (p.contains("oracle"))
            return ORACLE;
        if (p.contains("sql server"))
            return MSSQL;
        return null;
    }
}
