/*
 * Wraps one JDBC connection and runs queries and statements on it, recording the outcome of the
 * latest call as an error string and SQL state instead of throwing. Each execute method clears
 * both first, so callers read isNoError, getLastError or getLastSqlState straight after the call
 * they care about. executeQuery hands the open statement and result set to a DBResult, while
 * executeDDL closes its statement itself. The two protected helpers drain or unpack the results of
 * prepared and callable statements.
 */
package com.talbevel.ims.db;

import com.talbevel.ims.util.I18N;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.apache.log4j.Logger;

public class DBConn {

    // SQL state for integrity constraint violations
    public static String DBERROR_CONSTRAINT_VIOLATION = "23000";

    private static Logger log = Logger.getLogger(DBConn.class);

    /**
     * The native object
     */
    private Connection m_natConn = null;
    /**
     * Holds the message from the latest failing call, plus the SQL state when that failure was an
     * SQLException; both are null after a call that succeeded.
     */
    private String m_lastErrorStr = null;
    private String m_sqlState = null;


    /**
     * Construct a dbconnection object given a database
     * connection object of vendor specific type.
     *
     */
    DBConn(Connection jdbcConn) {
        m_natConn = jdbcConn;
        m_lastErrorStr = null;
    }

    public boolean isNoError() {

        boolean retVal = false;

        if (getLastError() == null) {
            retVal = true;
        }

        return retVal;
    }

    public Connection getConnection() {
        return m_natConn;
    }

    public DBResult executeQuery(DBQuery q, int maxRows) {

        DBResult retVal = null;
        String query = (String) q.getNative();
        ResultSet rs = null;
        Statement stmt = null;
        Connection conn = null;
        Connection rsconn = null;

        clearLastError();

        try {
            conn = getNative();

            if (conn != null) {
                stmt = conn.createStatement();
                // A negative limit becomes 0, which JDBC treats as no row limit.
                stmt.setMaxRows(maxRows < 0 ? 0 : maxRows);
                rs = stmt.executeQuery(query);
            }

            if (rs == null) {
                stmt.close();
                retVal = new DBResult(query);
            } else {
                // On success the DBResult takes over the statement and result set, so they are not
                // closed here; testQuery calls release on the result when it is done.
                retVal = new DBResult(rsconn, stmt, rs, query);
            }
        } catch (SQLException sqle) {
            log.error(sqle.getMessage(), sqle);
            // Only SQL errors record a SQL state. Other exceptions leave it null, because
            // clearLastError ran at the start.
            m_sqlState = sqle.getSQLState();
            setLastError(I18N.lookup("Db.ErrorExecutingQuery", sqle.getMessage(), query));
        } catch (Exception e) {
            setLastError(I18N.lookup("Db.ErrorExecutingQuery", e.getMessage(), query));
        } finally {
            // The statement is closed only when no DBResult took it over. Close failures are
            // ignored so the recorded error stays as it was.
            if (retVal == null && stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                }
            }
        }
        return retVal;
    }

    public final boolean executeDDL(String sqlQuery) {

        boolean retVal = false;

        Connection conn = null;
        Statement oStatement = null;

        clearLastError();
        try {
            conn = getNative();
            if (conn != null) {
                oStatement = conn.createStatement();
                oStatement.executeUpdate(sqlQuery);
                retVal = true;
            }
        } catch (SQLException sqe) {
            // Duplicate-key failures, recognised by these two message prefixes, are neither logged
            // nor recorded. The method then returns false while isNoError stays true, so a
            // repeated insert is not reported as an error.
            if (!((sqe.getMessage().startsWith("Violation of PRIMARY KEY constraint"))
                    || (sqe.getMessage().startsWith("ORA-00001: unique constraint")))) {
                // Log all error messages except primary key/unique constraint violations
                log.error(sqe.getMessage() + sqlQuery, sqe);
                m_sqlState = sqe.getSQLState();
                setLastError(I18N.lookup("Db.ErrorExecutingDDL", sqe.getMessage(), sqlQuery));
            }
        } catch (Exception e) {
            log.error(e.getMessage());
            setLastError(I18N.lookup("", e.getMessage(), sqlQuery));
        } finally {
            if (oStatement != null) {
                try {
                    oStatement.close();
                } catch (Exception e) {
                }
            }
        }

        return retVal;
    }

    /**
     * Skips all results from given statement
     */
    protected void skipResults(PreparedStatement stmt)
            throws SQLException {

        boolean hasMore = true;
        while (hasMore) {
            // Each result is fetched and discarded. The loop ends only when getMoreResults is
            // false and the update count is -1, the JDBC signal that no results remain.
            stmt.getResultSet(); // null if update

            if (!stmt.getMoreResults()) {
                hasMore = (stmt.getUpdateCount() != -1); // -1 means no more results
            }
        }
    }

    /**
     * Extracts output parameter data and result set from given stored procedure.
     *
     * @return {resultSet, oppValue0},oppValue1,...} object array with result set and output parameter values.
     *         Will return null if no ResultSet and no output paramaters.
     */
    protected Object[] getResults(CallableStatement stmt, int paramBase,
                                  int[] outTypes, ResultSet rs)
            throws SQLException {

        // There is one slot per output type plus a leading slot when a result set is given. For
        // example, rs present, outTypes {VARCHAR, INTEGER} and paramBase 3 give {rs, getString(3),
        // Integer of getInt(4)}.
        int outParamCount = (outTypes != null ? outTypes.length : 0) + (rs != null ? 1 : 0);
        if (outParamCount == 0)
            return null; // no results available

        Object[] result = new Object[outParamCount];

        int base = 0;
        if (rs != null) {
            result[0] = rs;
            base = 1;
        }

        for (int i = 0; i < (outParamCount - base); i++) {
            // Output i is read from parameter index i + paramBase, so paramBase must be the index
            // of the first output parameter. CHAR is read as an int, and unlisted types fall back
            // to getObject.
            switch (outTypes[i]) {
                case Types.VARCHAR:
                case Types.LONGVARCHAR:
                    result[i + base] = stmt.getString(i + paramBase);
                    break;
                case Types.NUMERIC:
                case Types.DECIMAL:
                case Types.DOUBLE:
                    result[i + base] = new Double(stmt.getDouble(i + paramBase));
                    break;
                case Types.BIGINT:
                    result[i + base] = new Long(stmt.getLong(i + paramBase));
                    break;
                case Types.BIT:
                    result[i + base] = new Boolean(stmt.getBoolean(i + paramBase));
                    break;
                case Types.CHAR:
                case Types.TINYINT:
                case Types.SMALLINT:
                case Types.INTEGER:
                    result[i + base] = new Integer(stmt.getInt(i + paramBase));
                    break;
                case Types.REAL: // single float
                    result[i + base] = new Float(stmt.getFloat(i + paramBase));
                    break;

                default:
                    result[i + base] = stmt.getObject(i + paramBase);
                    break;
            }

            // Primitive getters return 0 or false for SQL NULL, so wasNull turns those values back
            // into null.
            if (stmt.wasNull()) result[i + base] = null;
        }
        return result;
    }

    public String getLastError() {
        return m_lastErrorStr;
    }

    public String getLastSqlState() {
        return m_sqlState;
    }

    public Connection getNative() {
        return m_natConn;
    }

    private void clearLastError() {
        m_lastErrorStr = null;
        m_sqlState = null;
    }

    /**
     * Sets the passed in value as the last error
     *
     * @param sError - Error message. A detailed description of the error condition.
     */
    private void setLastError(String sError) {
        m_lastErrorStr = sError;
    }

}
