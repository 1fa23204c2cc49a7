package com.talbevel.ims.bootstrap;

import static com.talbevel.ims.bootstrap.ServerStartIT.await;
import static com.talbevel.ims.bootstrap.SystemManager.*;
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * A Create User task is audited: its task session, events and objects are written to the audit
 * database. The tests' server logs the statements Derby runs, with their values, to target/derby.log
 * (derby.language.logStatementText, set for the server that `mvn verify` starts).
 */
public class AuditIT {

    /** Whether the audit database ran an insert into the table with that value among its parameters. */
    static boolean inserted(String table, String value) throws Exception {
        try (BufferedReader lines = Files.newBufferedReader(Paths.get("target/derby.log"), StandardCharsets.ISO_8859_1)) {
            for (String l; (l = lines.readLine()) != null;)
                if (l.contains("(DATABASE = target/derby/audit)")
                        && l.contains("Executing prepared statement: INSERT INTO " + table + " (")
                        && l.contains(": " + value + " :end parameter"))
                    return true;
            return false;
        }
    }

    @Test
    public void createUserTaskIsWrittenToTheAuditTables() throws Exception {
        String user = "audited" + RUN;
        String created = send("<w:CreateUser><w:CreateUserUserProfileTab><w:_pct_USER_ID_pct_>" + user
            + "</w:_pct_USER_ID_pct_><w:_pct_PASSWORD_pct_>Secret123</w:_pct_PASSWORD_pct_></w:CreateUserUserProfileTab></w:CreateUser>");
        String task = created.replaceAll("(?s).*<transactionId>([^<]*)<.*", "$1");
        String done = await("<State>Completed</State>", status(created));
        assertTrue(done, done.contains("<State>Completed</State>"));
        assertEquals("true", await("true", new Callable<String>() {
            public String call() throws Exception {
                return Boolean.toString(inserted("imsAuditEventObject12", user));
            }
        }));
        assertTrue(inserted("imsAuditTaskSession12", task));
        assertTrue(inserted("imsAuditEvent12", task));
    }
}
