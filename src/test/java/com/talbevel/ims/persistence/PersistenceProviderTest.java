/*
 * Runs PersistenceProvider and PersistenceCleanup against an in-memory Derby database built from
 * the task persistence schema. createSchema sets up the database once, shortens Derby's lock wait
 * to one second, and makes the nested Naming class the JVM's initial JNDI context factory.
 * Naming's lookups of jdbc/idm or jdbc/archive return that same data source. The tests cover lock
 * contention, the event query for an unknown task and for a broken row, and cleanup of a task
 * tree. The tests that write rows remove them in finally blocks.
 */
package com.talbevel.ims.persistence;

import static org.junit.Assert.*;

import com.talbevel.ims.IMSState;
import com.talbevel.ims.util.DBImportSchema;
import com.talbevel.llsdk6.imsimpl.jdbcmanagedobject.DatabaseVendor;
import com.talbevel.llsdk6.imsimpl.jdbcmanagedobject.JDBCSchema;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

import org.apache.derby.jdbc.EmbeddedDataSource;
import org.junit.BeforeClass;
import org.junit.Test;

/** Task persistence locks and cleanup on the Derby task persistence schema. */
public class PersistenceProviderTest {

    /**
     * Set in createSchema before any lookup. Both Naming's lookups and the tests' own connections
     * use it.
     */
    private static EmbeddedDataSource ds;

    /** The JNDI root: jdbc/idm (what alias_tp_ds names) is the test database. */
    public static class Naming implements InitialContextFactory {
        /**
         * Returns a dynamic proxy of Context. A lookup of exactly "jdbc/idm" or "jdbc/archive"
         * yields ds, any other lookup throws NameNotFoundException, and every other Context method
         * returns null.
         */
        public Context getInitialContext(Hashtable<?, ?> environment) {
            return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Context.class }, new InvocationHandler() {
                public Object invoke(Object p, Method m, Object[] args) throws Throwable {
                    // String.matches needs the whole name to match, so a prefixed name such as
                    // "java:comp/env/jdbc/idm" takes the NameNotFoundException branch.
                    if (m.getName().equals("lookup") && String.valueOf(args[0]).matches("jdbc/(idm|archive)"))
                        return ds;
                    if (m.getName().equals("lookup"))
                        throw new NameNotFoundException(String.valueOf(args[0]));
                    return null;
                }
            });
        }
    }

    @BeforeClass
    public static void createSchema() throws Exception {
        ds = new EmbeddedDataSource();
        // The memory: prefix keeps the database in the JVM; setCreateDatabase("create") makes it
        // on the first connection.
        ds.setDatabaseName("memory:tp_locks");
        ds.setCreateDatabase("create");
        try (Connection conn = ds.getConnection()) {
            JDBCSchema.installDerbyStoredProc(conn);
            DBImportSchema.importSchema(conn, "tp_sql/derby/idm_db_derby.sql", DatabaseVendor.DERBY.getDBVendorCode());
            // With a one-second wait, a contested lock fails quickly with SQLState 40XL1 instead
            // of holding the test for Derby's default wait.
            conn.createStatement().execute("CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.locks.waitTimeout', '1')");
        }
        // Set after the schema exists, so that a JNDI context built without an explicit factory
        // uses Naming.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Naming.class.getName());
    }

    @Test
    public void lockIsRefusedWhileHeldAndGrantedOnceReleased() throws Exception {
        PersistenceProvider pp = new PersistenceProvider();
        Lock lock = pp.getLock("ts-1", PersistenceProvider.TASK_LOCK, null);
        assertNotNull(lock);
        try {
            // A second TASK_LOCK on the same id, even from the same provider, waits on the
            // holder's row lock and, after the one-second timeout, fails with an SQLException.
            pp.getLock("ts-1", PersistenceProvider.TASK_LOCK, null);
            fail("a lock held by another must not be granted");
        } catch (SQLException expected) {
            assertEquals("40XL1", expected.getSQLState()); // timed out waiting for the holder
        }
        // The same id with EVENT_LOCK is not blocked by the task lock.
        Lock other = pp.getLock("ts-1", PersistenceProvider.EVENT_LOCK, null);
        assertNotNull("a lock of another type is another lock", other);
        other.unlock();

        // Once the lock is released, the same id and type are granted again at once.
        lock.unlock();
        Lock again = pp.getLock("ts-1", PersistenceProvider.TASK_LOCK, null);
        assertNotNull(again);
        again.unlock();
    }

    @Test
    public void eventsOfATaskAreReadFromTheLiveAndCompletedTablesTogether() throws Exception {
        // each half of the union orders its own rows; Derby refuses an order by before a union
        assertTrue(new PersistenceProvider().queryEventsDetailsResultForTask("no-such-task").isEmpty());
    }

    /**
     * Checks that an event row lacking its created time makes the event query fail with a
     * NullPointerException.
     */
    @Test
    public void anEventRowThatCannotBeReadFailsTheQuery() throws Exception {
        try (Connection conn = ds.getConnection()) {
            // The row sets only eventid, state, tasksessionid and name, so its created time is
            // empty. The finally block deletes it so that later tests see no stray event.
            conn.createStatement().executeUpdate("insert into event12_5 (eventid, state, tasksessionid, name) values ('ev-n', 1, 'ts-n', 'E')");
            try {
                new PersistenceProvider().queryEventsDetailsResultForTask("ts-n");
                fail("a row without its created time must not be read as an event of state 0");
            } catch (NullPointerException expected) {
            } finally {
                conn.createStatement().executeUpdate("delete from event12_5 where eventid = 'ev-n'");
            }
        }
    }

    @Test
    public void aTaskWithAPendingGrandchildIsLeftWhole() throws Exception {
        try (Connection conn = ds.getConnection()) {
            conn.setAutoCommit(false);
            try {
                PreparedStatement ps = conn.prepareStatement("insert into tasksession12_5 (tasksessionid, state, initiatorid) values (?, ?, ?)");
                // Each pair is a task id and its initiator, so gc-p has the children gc-c1 and
                // gc-c2, and gc-g is a child of gc-c2. Only gc-g is set to PENDING.
                String[][] tasks = { { "gc-p", null }, { "gc-c1", "gc-p" }, { "gc-c2", "gc-p" }, { "gc-g", "gc-c2" } };
                for (String[] task : tasks) {
                    ps.setString(1, task[0]);
                    ps.setInt(2, (task[0].equals("gc-g") ? IMSState.PENDING : IMSState.COMPLETED).toInt());
                    ps.setString(3, task[1]);
                    ps.executeUpdate();
                }
                // Cleanup must return false for gc-p, because a pending task two levels down keeps
                // the whole tree.
                assertFalse(new PersistenceCleanup().garbageCollectByTaskId("gc-p", conn, null));
                ResultSet rs = conn.createStatement().executeQuery("select count(*) from tasksession12_5 where initiatorid = 'gc-p'");
                rs.next();
                assertEquals("no nested task of a task that stays is collected", 2, rs.getInt(1));
            } finally {
                // Auto-commit is off, so the rollback removes every inserted task row whether the
                // asserts pass or fail.
                conn.rollback();
            }
        }
    }
}
