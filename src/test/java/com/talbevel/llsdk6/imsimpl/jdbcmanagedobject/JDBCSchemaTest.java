package com.talbevel.llsdk6.imsimpl.jdbcmanagedobject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.Test;

public class JDBCSchemaTest {

    @Test
    public void vendorOfDerbyConnectionIsDerby() throws Exception {
        Connection conn = DriverManager.getConnection("jdbc:derby:memory:vendortest;create=true");
        try {
            DatabaseVendor vendor = JDBCSchema.getVendorCode(conn);
            assertEquals(DatabaseVendor.DERBY, vendor);
            assertTrue(JDBCSchema.isDerbyDb(vendor.getDBVendorCode()));
            assertTrue(JDBCSchema.testConnection(conn));
        } finally {
            conn.close();
        }
    }
}
