/*
 * Removes old audit records for the current environment by calling a database stored procedure.
 * The constructor formats the cutoff timestamp into the event's localized description. execute
 * opens a connection from the audit data source and uses a vendor-specific catalog query to find a
 * procedure whose name starts with the garbage-collection prefix. It then calls that procedure
 * with the environment's friendly name and the cutoff. When no procedure is found, nothing is
 * deleted and execute returns 0 instead of 1.
 */
package com.talbevel.ims.events;

import com.talbevel.idmutils.DBConnectionUtil;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.j2ee.ServiceLocator;
import com.talbevel.ims.persistence.DBDAOFactory;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.DBImportSchema;
import com.talbevel.llsdk6.imsimpl.jdbcmanagedobject.DatabaseVendor;
import com.talbevel.llsdk6.imsimpl.jdbcmanagedobject.JDBCSchema;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * CleanupAuditDataEvent.java
 *
 * This class stores the parameters for 'CleanupAuditDataEvent' event.
 */

public class CleanupAuditDataEvent extends IMSEvent {
	/**
	 * explicitly set serialVersionUID
	 */
	private static final long serialVersionUID = 9201971844797722814L;
	public static final String EVENT_NAME = "CleanupAuditDataEvent";
	private static Logger logger = Logger.getLogger("ims.audit.cleanup");

	/**
	 * Each vendor query reads its own system catalog for procedures with the same name prefix;
	 * only the first row is read, so if several match, whichever the database returns first is the
	 * one called.
	 */
	private static final String MSSQL_GARBAGE_COLLECT_AUDITING_PROCEDURE  = "select name from sysobjects where name like ('garbageCollectAuditing12%') and type ='P'";
	private static final String ORACLE_GARBAGE_COLLECT_AUDITING_PROCEDURE = "SELECT OBJECT_NAME FROM USER_PROCEDURES WHERE OBJECT_NAME like ('GARBAGECOLLECTAUDITING12%')";
	private static final String MYSQL_GARBAGE_COLLECT_AUDITING_PROCEDURE  = "select routine_name from information_schema.routines where routine_type = 'PROCEDURE' and routine_name like ('GARBAGECOLLECTAUDITING12%')";	
	private static final String DERBY_GARBAGE_COLLECT_AUDITING_PROCEDURE  = "select alias from sys.sysaliases where aliastype = 'P' and alias like ('GARBAGECOLLECTAUDITING12%')";

	/**
	 * Both shown in the description and passed as the procedure's second argument; the constructor
	 * dereferences it, so it must not be null.
	 */
	private Timestamp cutoffTimestamp = null;

	public CleanupAuditDataEvent(TaskSession ts, Timestamp cutoffTimestamp) {
		super(ts, EVENT_NAME);
		this.cutoffTimestamp = cutoffTimestamp;


		// Short date-time format for the user's locale
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, _locale);
		// Only SimpleDateFormat exposes a pattern that can be rewritten; any other DateFormat is
		// used unchanged.
		if(df instanceof SimpleDateFormat)
		{
			//If in en_US locale, SimpleDateFormat has dates in 2-digit format. This needs to be fixed here
			String strdate = ((SimpleDateFormat)df).toPattern().toString();
			boolean b = strdate.indexOf("yyyy") >= 0;
			if(b == false)
			{
				// For example, "M/d/yy h:mm a" becomes "M/d/yyyy h:mm a", so the description shows
				// four-digit years.
				SimpleDateFormat sdf = new SimpleDateFormat(((SimpleDateFormat)df).toPattern().replaceAll("yy", "yyyy"), _locale);
				df = sdf;
			}
		}

		Date date = new Date(cutoffTimestamp.getTime());
		setLocalizedDescription(_name, new Object[]{df.format(date)});

	}

	public int execute() throws EventExecuteStateException {
		Connection conn = null;
		CallableStatement callStatement = null;
		logger.debug("CleanupAuditDataEvent.execute(): Cleaning up data from audit database");

		try {
			// The audit database is reached through the data source registered under this alias; a
			// failed lookup lands in the catch below like any other error.
			DataSource auditDS = (DataSource)ServiceLocator.getInstance().lookup("alias_audit_ds");
			conn = DBConnectionUtil.getConnection(auditDS);
			DatabaseVendor dbVendor = DBImportSchema.getDBVendor(conn);

			String storeProcedureName = getGarbageCollectionStoredProcedureName(dbVendor, conn);
			
			// A null name covers three cases: an unsupported vendor, no matching procedure, or a
			// failed catalog query. Returning 0 from inside the try still runs the finally block,
			// so the connection is closed.
			if (storeProcedureName == null) {
				logger.warn("Stored procedure is not provided in schema. Nothing will be cleaned up");
				return 0;
			}

			// JDBC call escape syntax; the name comes from the catalog query, and the two
			// placeholders are bound below as the environment's friendly name and the cutoff.
			String sql = "{call " + storeProcedureName + " (?,?)}";

			callStatement = conn.prepareCall(sql);
			callStatement.setString(1, getTaskSession().getIMSEnvironmentFriendlyName());
			callStatement.setTimestamp(2, cutoffTimestamp);
			callStatement.execute();

		} catch (Exception e) {
			logger.error("CleanupAuditDataEvent.execute(): Failed cleaning up data from audit database");
			throw new EventExecuteStateException(this, e);
		} finally {
			// The statement is closed only when a connection was obtained, since no statement can
			// exist without one.
			if (conn != null){
				DBDAOFactory.closeStatement(callStatement);
				DBDAOFactory.closeConnection(conn);
			}
		}

		return 1; // done: the event goes on to its post state and completes
	}

	/**
	 * Returns null instead of throwing: an unknown vendor skips the query entirely, and a
	 * SQLException is logged and swallowed, so execute treats both like a schema without the
	 * procedure.
	 */
	private String getGarbageCollectionStoredProcedureName(DatabaseVendor dbVendor, Connection conn) {
		String sql = null;
		if (JDBCSchema.isMsSqlDb(dbVendor)) {
			sql = MSSQL_GARBAGE_COLLECT_AUDITING_PROCEDURE;
		} else if (JDBCSchema.isOracleDb(dbVendor)) {
			sql = ORACLE_GARBAGE_COLLECT_AUDITING_PROCEDURE;
		} else if (JDBCSchema.isMySqlDb(dbVendor)) {
			sql = MYSQL_GARBAGE_COLLECT_AUDITING_PROCEDURE;
		} else if (JDBCSchema.isDerbyDb(dbVendor)) {
			sql = DERBY_GARBAGE_COLLECT_AUDITING_PROCEDURE;
		} 
		if ( sql == null ) {
			return null;
		}
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			if ( rs.next() ) {
				return rs.getString(1);
			} else {
				return null;
			}
		}catch (SQLException e) {
			logger.error("CleanupAuditDataEvent.getGarbageCollectionStoredProcedureName", e);
			return null;
		} finally {
			// Runs on every path out of the try, including the returns from inside it.
			DBDAOFactory.closeResultSet(rs);
			DBDAOFactory.closePreparedStatement(ps);
		}

		
	}
}
