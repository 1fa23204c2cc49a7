/*
 * Checks the schema helpers against throwaway in-memory Derby databases: vendor detection and the
 * connection test, the installed audit cleanup procedure, and how DBImportSchema splits a script
 * into statements. Each database-backed test opens its own named database and closes the
 * connection in finally. The last test swaps JDBC for dynamic proxies, so it can record the exact
 * statement text the importer sends for another vendor without a database of that kind.
 */
package com.talbevel.llsdk6.imsimpl.jdbcmanagedobject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talbevel.ims.util.DBImportSchema;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class JDBCSchemaTest {

    @Test
    public void vendorOfDerbyConnectionIsDerby() throws Exception {
        // create=true makes Derby create the named in-memory database when it connects.
        Connection conn = DriverManager.getConnection("jdbc:derby:memory:vendortest;create=true");
        try {
            DatabaseVendor vendor = JDBCSchema.getVendorCode(conn);
            assertEquals(DatabaseVendor.DERBY, vendor);
            // isDerbyDb takes the vendor's code value, not the enum constant.
            assertTrue(JDBCSchema.isDerbyDb(vendor.getDBVendorCode()));
            assertTrue(JDBCSchema.testConnection(conn));
        } finally {
            conn.close();
        }
    }

    @Test
    public void auditCleanupRemovesAnEnvironmentsRowsOlderThanTheCutoff() throws Exception {
        Connection conn = DriverManager.getConnection("jdbc:derby:memory:auditgc;create=true");
        try {
            // The stored procedure is installed first, and then the audit schema that declares the
            // cleanup procedure is imported from a classpath script.
            JDBCSchema.installDerbyStoredProc(conn);
            DBImportSchema.importSchema(conn, "imsaudit/db/Derby/ims_derby_audit.sql",
                DatabaseVendor.DERBY.getDBVendorCode());
            Statement st = conn.createStatement();
            // Three events: two in "Sample", one on each side of the cutoff, and one old event in
            // "Other". The cleanup therefore has to filter on both environment and time.
            st.execute("INSERT INTO imsAuditEvent12 (envname, event_name, audit_time) VALUES"
                + " ('Sample', 'old', '2020-01-01 00:00:00'), ('Sample', 'new', '2030-01-01 00:00:00'), ('Other', 'old', '2020-01-01 00:00:00')");
            // One object row is copied per event with the same id and time, so the count below
            // shows dependent rows were removed as well: 3 rows minus the one old "Sample" row
            // leaves 2.
            st.execute("INSERT INTO imsAuditEventObject12 (event_id, object_type, audit_time)"
                + " SELECT id, 'USER', audit_time FROM imsAuditEvent12");
            st.execute("CALL garbageCollectAuditing12('Sample', TIMESTAMP('2025-01-01 00:00:00'))");
            // Ordering by envname makes the list order fixed, with "Other" before "Sample".
            ResultSet rs = st.executeQuery("SELECT envname || ':' || event_name FROM imsAuditEvent12 ORDER BY envname");
            List<String> left = new ArrayList<String>();
            while (rs.next())
                left.add(rs.getString(1));
            assertEquals(Arrays.asList("Other:old", "Sample:new"), left);
            rs = st.executeQuery("SELECT COUNT(*) FROM imsAuditEventObject12");
            rs.next();
            assertEquals(2, rs.getInt(1));
        } finally {
            conn.close();
        }
    }

    @Test
    public void importKeepsSlashesInsideInsertedValues() throws Exception {
        Connection conn = DriverManager.getConnection("jdbc:derby:memory:slashes;create=true");
        try {
            // The script is passed inline as a StringBuffer rather than as a resource path. The
            // test expects the double slash inside the quoted value to reach the table unchanged
            // instead of being taken as the start of a comment.
            DBImportSchema.importSchema(conn, new StringBuffer("CREATE TABLE links (url VARCHAR(80));\n"
                + "INSERT INTO links VALUES ('http://example.org/a b');\n"), DatabaseVendor.DERBY.getDBVendorCode());
            ResultSet rs = conn.createStatement().executeQuery("SELECT url FROM links");
            rs.next();
            assertEquals("http://example.org/a b", rs.getString(1));
        } finally {
            conn.close();
        }
    }

    @Test
    public void importSkipsAMultiLineBlockComment() throws Exception {
        Connection conn = DriverManager.getConnection("jdbc:derby:memory:comments;create=true");
        try {
            DBImportSchema.importSchema(conn, "sql/header_comment.sql", DatabaseVendor.DERBY.getDBVendorCode());
            // The only check is that the script's table exists, which shows the statement after
            // the block comment still ran.
            assertTrue(DBImportSchema.tableExists(conn, "NOTES"));
        } finally {
            conn.close();
        }
    }

    @Test
    public void importRunsAProcedureWhoseEndClosesTheScript() throws Exception {
        List<String> run = new ArrayList<String>();
        // The recording Statement adds the SQL of each executeUpdate call to run. It answers 0 for
        // any method returning int and null for every other method.
        Statement st = (Statement) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Statement.class }, (p, m, a) -> {
            if (m.getName().equals("executeUpdate"))
                run.add((String) a[0]);
            return m.getReturnType() == int.class ? 0 : null;
        });
        // The Connection proxy hands out the recording statement for createStatement and returns
        // null from every other call.
        Connection conn = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Connection.class },
            (p, m, a) -> m.getName().equals("createStatement") ? st : null);
        // The whole procedure sits on one line. The expected text on the next line shows it was
        // sent as a single statement ending at its final END;, not split at the inner "NULL;", and
        // with a line break put before END.
        DBImportSchema.importSchema(conn, new StringBuffer("CREATE PROCEDURE noop AS BEGIN NULL; END;"), DatabaseVendor.ORACLE.getDBVendorCode());
        assertEquals(Arrays.asList("CREATE PROCEDURE noop AS BEGIN NULL;\nEND;"), run);
    }
}
