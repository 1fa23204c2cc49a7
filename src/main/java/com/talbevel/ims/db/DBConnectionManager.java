/*
 * Keeps a pool of JDBC connections in a Vector for reuse. init must run first: it stores the URL,
 * user and password, loads the driver class and sizes the pool, and createConnections then opens
 * that many connections. acquireConnection takes the first pooled connection and tests it,
 * releaseConnection puts one back, and closeConnections closes and empties the pool. Every public
 * operation except getLastError and isNoError clears the last error first, so the message reflects
 * only the latest call. main is a manual check that opens one connection from an in-memory
 * settings bundle and runs a committed insert, a rolled-back insert and a query.
 */
package com.talbevel.ims.db;

import com.talbevel.ims.util.I18N;
import com.talbevel.llsdk6.imsimpl.jdbcmanagedobject.JDBCSchema;
import com.talbevel.llsdk6.imsimpl.utility.log.Log;
import com.talbevel.llsdk6.imsimpl.utility.log.LogFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.ListResourceBundle;
import java.util.ResourceBundle;
import java.util.Vector;

public class DBConnectionManager implements IConnectionManager {
    /**
     * These settings are kept by init and reused each time createConnections rebuilds the pool.
     */
    public String m_dbUrl = null;
    public String m_username = null;
    public String m_password = null;
    public String m_lastErrorStr = null;
    /**
     * m_numConn is the target pool size and m_connList holds the idle connections. An acquired
     * connection stays out of the Vector until it is released.
     */
    private int m_numConn = 0;
    private Vector m_connList = null;
    private static Log _log = null;

    static {
        _log = LogFactory.createLog("ims.dbconn");
    }

    public boolean init(int numConn, String dbUrl, String dbDriver,
                        String dbUser, String dbPassword) {
        boolean result = false;
        clearLastError();
        m_dbUrl = dbUrl;
        m_username = dbUser;
        m_password = dbPassword;
        try {
            // Loading the class lets the driver register with DriverManager. On failure the error
            // is recorded and the result is false, but the settings and an empty pool are still
            // set up.
            Class.forName(dbDriver);
            result = true;
        }
        catch (ClassNotFoundException cle) {
            cle.printStackTrace();
            _log.logError("Faild to load Data base driver " + dbDriver);
            m_lastErrorStr = I18N.lookup("Db.ErrorLoadingDriver", dbDriver, cle.getMessage());
        }
        m_numConn = numConn;
        // A capacity increment of 0 makes the Vector double its capacity when it grows past
        // numConn.
        m_connList = new Vector(numConn, 0);
        return result;
    }

    public boolean isNoError() {

        boolean retVal = false;

        if (getLastError() == null) {
            retVal = true;
        }

        return retVal;
    }

    public boolean createConnections() {
        boolean result = false;
        clearLastError();
        Connection dbConn = null;
        int i;
        // The loop stops at the first failure, so the result is true only when all m_numConn
        // connections opened. Connections opened before a failure stay pooled, and with m_numConn
        // 0 the loop is skipped and the result is true.
        for (i = 0; i < m_numConn; i++) {
            try {
                dbConn = DriverManager.getConnection(m_dbUrl, m_username,
                        m_password);
                m_connList.addElement(dbConn);
            } catch (SQLException sqlExpn) {
                sqlExpn.printStackTrace();

                m_lastErrorStr = I18N
                        .lookup("Db.ErrorCreatingConnection", m_dbUrl, sqlExpn.getMessage());
                _log.logError(m_lastErrorStr);
                break;
            }    catch (Exception e){
                e.printStackTrace();

                m_lastErrorStr = I18N
                        .lookup("Db.ErrorCreatingConnection", m_dbUrl, e.getMessage());
                _log.logError(m_lastErrorStr);
                break;

            }
        }
        if (i == m_numConn) {
            result = true;
        }
        return result;
    }

    public void closeConnections() {
        clearLastError();
        // This iterates a copy because each connection is removed from m_connList inside the loop.
        // A close failure records an error but the connection is still dropped, and a later
        // failure overwrites an earlier one.
        Enumeration connItr = ((Vector) m_connList.clone()).elements();
        Connection dbConn = null;
        while (connItr.hasMoreElements()) {
            dbConn = (Connection) connItr.nextElement();
            try {
                dbConn.close();
            } catch (SQLException sqle) {
                m_lastErrorStr = I18N
                        .lookup("Db.ErrorClosingConnection", m_dbUrl, sqle.getMessage());
            }
            m_connList.removeElement(dbConn);
        }
    }

    public Connection acquireConnection() {
        clearLastError();
        // A broken first connection makes the first attempt rebuild the pool and return null, so a
        // single retry takes a fresh connection. Both attempts return null when the pool is empty,
        // for instance when every connection is out.
        Connection retVal = _aquireConnection();
        if (retVal == null) {
            retVal = _aquireConnection();
        }
        return retVal;
    }

    private Connection _aquireConnection() {
        Connection retVal = null;
        Enumeration connItr = m_connList.elements();
        boolean testResult = false;
        if (connItr.hasMoreElements()) {
            retVal = (Connection) connItr.nextElement();
            // The connection is removed first, so it is out of the pool both while it is tested
            // and while the caller holds it.
            m_connList.removeElement(retVal);
            testResult = JDBCSchema.testConnection(retVal);
            // a broken connection causes the whole pool to be rebuilt
            if (testResult == false) {
                // The broken connection is put back so closeConnections closes it along with the
                // rest, before createConnections opens m_numConn new ones. Any close error is
                // lost, because createConnections clears the last error.
                m_connList.addElement(retVal);
                closeConnections();
                createConnections();
                retVal = null;
            }
        }

        return retVal;
    }

    public void releaseConnection(Connection dbConn) {
        clearLastError();
        // There is no duplicate check, so releasing the same connection twice puts it in the pool
        // twice; each acquired connection must be released exactly once. A null connection is
        // ignored.
        if (dbConn != null)
            m_connList.addElement(dbConn);
    }

    private void clearLastError() {
        m_lastErrorStr = null;
    }

    public String getLastError() {
        return m_lastErrorStr;
    }

    /**
     * @param args
     */
    public static void main(String[] args) throws Exception{
        // An in-memory settings bundle lets the check run without a properties file.
        class TestResource extends ListResourceBundle {
            Object[][] contents = {

                    {"url", "jdbc:microsoft:sqlserver://db.example:1433"},
                    {"username", "imsaudituser"},
                    {"password", "<password>"},
                    {"driver", "com.microsoft.jdbc.sqlserver.SQLServerDriver"}
            };

            public Object[][] getContents() {
                return contents;
            }
        }
        ResourceBundle rbTest = new TestResource();

        IConnectionManager dbConnMgr = new DBConnectionManager();
        boolean dbError = true;
        // One connection is enough because the three tests below run one after another on the same
        // acquired connection.
        dbConnMgr.init(1, rbTest.getString(
                "url"), rbTest.getString("driver"), rbTest.getString("username"),
                rbTest.getString("password"));
        if (dbConnMgr.getLastError() == null) {
            dbConnMgr.createConnections();
            if (dbConnMgr.getLastError() == null) {
                _log.logInfo("Established database connection successfully for  <" +
                        rbTest.getString("url") + " , " +
                        rbTest.getString("username") + ">");
                dbError = false;
            }
        }
        if (dbError == true) {
            _log.logError("Failed to Established database connection   [" +
                    rbTest.getString("url") + " , " +
                    rbTest.getString("username") + "} with Error : " +
                    dbConnMgr.getLastError());
        } else {
            Connection jdbcC = dbConnMgr.acquireConnection();
            if (jdbcC != null) {
                testCommitInsert(jdbcC);
                testRollbackInsert(jdbcC);
                testQuery(jdbcC);
                dbConnMgr.releaseConnection(jdbcC);
            }
            // The tested connection was released first, so it is closed along with the rest of the
            // pool.
            dbConnMgr.closeConnections();
            if (dbConnMgr.getLastError() == null) {
                _log.logInfo("closed database connection successfully for  <" +
                        rbTest.getString("url") + " , " +
                        rbTest.getString("username") + ">");
                dbError = false;
            }
        }
    }

    private static void testCommitInsert(Connection jdbcC) {
        // The insert runs through a transaction wrapper over the same connection. It is committed
        // only when executeDDL reported no error, and a commit failure is read back from the
        // transaction's last error.
        ITransaction dbT = new DBTrans(jdbcC);
        dbT.start();
        DBConn dbC = dbT.getConnection();
        if (dbC != null) {
            String dbAuditTable = "imsAudit5";
            String dbAuditColumns = "ims_audittime,ims_transactionid,ims_eventname,ims_eventstate,ims_admindn,ims_adminname,ims_taskoid,ims_taskname,ims_envname,ims_envoid";
            String dbAuditInsertValues = "GETDATE(),'txn101','CreateUserEvent',1,'o=example.com,uid=jdoe','john doe','task101','Create User','ims audit','env101'";

            DBUpdate dbStatement = new DBUpdate(DBUpdate.INSERT);
            dbStatement.addUpdateData(DBUpdate.TABLENAME, dbAuditTable);
            dbStatement.addUpdateData(DBUpdate.COLUMNS, dbAuditColumns);
            dbStatement.addUpdateData(DBUpdate.VALUES, dbAuditInsertValues);

            // The built statement is used as SQL text, which is why it is cast to String before
            // being passed to executeDDL.
            String dbAuditInsertStatement = (String) dbStatement.getNative();

            dbC.executeDDL(dbAuditInsertStatement);

            if (dbC.isNoError()) {
                _log.logDebug("DB statement is executed successfully..commiting");
                dbT.commit();

                if (dbT.getLastError() != null)
                    _log.logError("Transcation could not be committed: Error " +
                            dbT.getLastError());
                else
                    _log.logDebug("Transcation committed");
            }
        }
    }

    private static void testRollbackInsert(Connection jdbcC) {
        ITransaction dbT = new DBTrans(jdbcC);
        // This repeats the insert with transaction id txn102 but rolls it back after it succeeds,
        // which is why testQuery filters on txn101, the committed one.
        dbT.start();
        DBConn dbC = dbT.getConnection();
        if (dbC != null) {
            String dbAuditTable = "imsAudit5";
            String dbAuditColumns = "ims_audittime,ims_transactionid,ims_eventname,ims_eventstate,ims_admindn,ims_adminname,ims_taskoid,ims_taskname,ims_envname,ims_envoid";
            String dbAuditInsertValues = "GETDATE(),'txn102','CreateUserEvent',1,'o=example.com,uid=asmith','alice smith','task101','Create User','ims audit','env101'";

            DBUpdate dbStatement = new DBUpdate(DBUpdate.INSERT);
            dbStatement.addUpdateData(DBUpdate.TABLENAME, dbAuditTable);
            dbStatement.addUpdateData(DBUpdate.COLUMNS, dbAuditColumns);
            dbStatement.addUpdateData(DBUpdate.VALUES, dbAuditInsertValues);

            String dbAuditInsertStatement = (String) dbStatement.getNative();
            dbC.executeDDL(dbAuditInsertStatement);
            if (dbC.isNoError()) {
                _log.logDebug("DB statement is executed successfully..rollingback");
                dbT.rollback();
                if (dbT.getLastError() != null)
                    _log.logError("Transcation could not be rolledback : Error " +
                            dbT.getLastError());
                else
                    _log.logDebug("Transcation rolledback");
            }
        }

    }

    private static void testQuery(Connection jdbcC) {
        // The query runs through a plain DBConn, outside any transaction.
        DBConn dbC = new DBConn(jdbcC);
        if (dbC != null) {
            String dbAuditTable = "imsAudit5";
            String dbAuditColumns = "ims_eventid,ims_audittime,ims_transactionid,ims_eventname,ims_eventstate,ims_admindn,ims_adminname,ims_taskoid,ims_taskname,ims_envname,ims_envoid";
            String dbAuditWhereCondition = "(ims_transactionid='txn101')";

            DBQuery dbQ = new DBQuery();

            // query parts: 1 = tables, 4 = columns, 2 = where condition
            dbQ.addQueryData(dbQ.TABLENAME, dbAuditTable);
            dbQ.addQueryData(dbQ.WHAT, dbAuditColumns);
            dbQ.addQueryData(dbQ.WHERE, dbAuditWhereCondition);
            // A maxRows of 1 caps the result at one row.
            DBResult dbR = dbC.executeQuery(dbQ, 1);
            if (dbC.isNoError()) {
                _log
                        .logDebug("DB Query is executed successfully");

                if (dbR.hasData()) {
                    int numRows = dbR.getRowCount();
                    _log.logDebug("Number of rows returned : " +
                            numRows);
                    // iterate through the result
                    for (int row = 0;
                         row < numRows;
                         row++) {
                        dbR.moveTo(row);
                        dbR.getCurrentRow();
                        int numCols = dbR.getNumCols();
                        _log.logDebug( "**********Row Number : " +
                                row + " [ " + numCols +
                                " ]**********");
                        for (int col = 1;
                             col < numCols;
                             col++) {
                            String colName = dbR
                                    .getColName(col);
                            String colValue = dbR.
                                    getColumnValueString(col);
                            _log.logDebug( "        " +
                                    colName + "  :  " +
                                    colValue);
                        }
                        // move to next row
                        dbR.nextRow();
                    }
                    // end of for

                }
                // release is reached only when the query had no error. After a failure
                // executeQuery returns null, so dbR must not be used.
                dbR.release();
            }
        }
    }
}
