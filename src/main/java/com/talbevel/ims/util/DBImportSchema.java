/*
 * Loads SQL scripts from class-path resources, drops whole-line comments, splits the text into
 * statements and runs each one over a JDBC connection. It also answers metadata questions (does a
 * table, column or procedure exist) and compares version rows against fixed strings. Script text
 * flows from getScript or getMySqlScript through readScript, is split with getSqlSplitRegex,
 * cleaned by getNextValidSql and then executed by importSchema, executeScript or
 * runScriptsExclusively. The static DELIMITER and NEXT_DELIMITER are shared by readScript,
 * getMySqlScript and getSqlSplitRegex, so the split regex depends on the delimiter lines read most
 * recently, and every caller in the process sees the same values.
 */
package com.talbevel.ims.util;

import com.talbevel.llsdk6.imsimpl.jdbcmanagedobject.DatabaseVendor;
import com.talbevel.llsdk6.imsimpl.jdbcmanagedobject.JDBCSchema;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Utility for importing a sql script into an existing DB.
 */

public class DBImportSchema {
	private static Logger logger = Logger
			.getLogger("ims.tmt.DBImportSchema");

	/**
	 * Separator that getSqlSplitRegex quotes with \Q...\E for every vendor except MS SQL, so a
	 * delimiter such as "$$" is matched literally; getMySqlScript sets it back to ";" when it
	 * ends.
	 */
	private static String DELIMITER = ";";
	/**
	 * Delimiter named by the last DELIMITER line readScript saw. getMySqlScript copies it into
	 * DELIMITER after the current chunk has run; a leading DELIMITER line is applied at once.
	 */
	private static String NEXT_DELIMITER = ";";

	public static DatabaseVendor getDBVendor(java.sql.Connection conn)
			throws Exception {
		return (JDBCSchema.getVendorCode(conn));
	}

	/**
	 * The table name is passed to getTables as a metadata name pattern, so '%' and '_' in it act
	 * as wildcards; the schema comes from JDBCSchema for the connection's vendor.
	 */
	public static boolean tableExists(java.sql.Connection conn, String tableName)
			throws Exception {
		boolean retVal = false;
		ResultSet rs = null;

		try {
			DatabaseMetaData metadata = conn.getMetaData();

			DatabaseVendor dbVendor = DBImportSchema.getDBVendor(conn);
			final String username = JDBCSchema.getSchemaName(dbVendor, metadata);

			rs = metadata.getTables(null, username, tableName,
					new String[] { "TABLE" });

			// Only whether a row exists matters, so the loop runs at most once.
			while (rs.next()) {
				retVal = true;
				break;
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (rs != null) {
				rs.close();
			}
		}
		return retVal;
	}

	/**
	 * Both names are metadata name patterns, so '%' and '_' act as wildcards; only the presence of
	 * a matching column row is checked.
	 */
	public static boolean columnExists(java.sql.Connection conn,
			String tableName, String columnName) throws Exception {
		boolean retVal = false;
		ResultSet rs = null;

		try {
			DatabaseMetaData metadata = conn.getMetaData();

			DatabaseVendor dbVendor = DBImportSchema.getDBVendor(conn);
			final String username = JDBCSchema.getSchemaName(dbVendor, metadata);

			rs = metadata.getColumns(null, username, tableName, columnName);

			while (rs.next()) {
				retVal = true;
				break;
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (rs != null) {
				rs.close();
			}
		}
		return retVal;
	}

	/**
	 * Scans every procedure in every catalog and schema the driver reports, matching by lowercase
	 * substring: the lowercased name is put between ".*" as a regex, so "sp_load" also matches
	 * "my_sp_loader", and regex characters in the name keep their regex meaning. Any exception
	 * gives false rather than propagating.
	 */
	public static boolean procedureExists(java.sql.Connection conn,
			String procedure) throws Exception {
		boolean retVal = false;
		ResultSet rs = null;

		try {
			DatabaseMetaData metadata = conn.getMetaData();
			rs = metadata.getProcedures(null, null, null);
			String proc;
			while (rs.next()) {
				proc = rs.getString("PROCEDURE_NAME").toLowerCase();
				if (proc.matches(".*" + procedure.toLowerCase() + ".*")) {
					retVal = true;
					break;
				}
			}
			// Closing again in finally does nothing more, since JDBC treats close on a closed
			// ResultSet as a no-op.
			rs.close();
		} catch (Exception e) {
			return false;
		} finally {
			if (rs != null) {
				rs.close();
			}
		}
		return retVal;
	}

	/**
	 * True when any 'version' row of TP_VERSION equals "12.6.8.0.0", ignoring case; no rows gives
	 * false and a query error is rethrown.
	 */
	public static boolean isTPSchemaCurrent(java.sql.Connection conn)
			throws Exception {
		boolean retVal = false;
		ResultSet rs = null;
		java.sql.PreparedStatement ps = null;
		String sql = "SELECT TP_VALUE FROM TP_VERSION WHERE TP_KEY LIKE 'version'";
		String dbValue = "";

		try {
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			// Every row is checked, and a later non-matching row cannot reset a match back to
			// false.
			while (rs.next()) {
				dbValue = rs.getString(1);

				if ("12.6.8.0.0".equalsIgnoreCase(dbValue)) {
					retVal = true;
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (rs != null) {
				rs.close();
			}

			if (ps != null) {
				ps.close();
			}
		}

		return retVal;
	}

	/**
	 * Method to detect if the DB schema has been upgraded for Derby, i.e. the
	 * ORIGINATIONTIME column is no longer a DATE column.
	 */
	public static boolean isDerbyTPSchemaCurrent(java.sql.Connection conn)
			throws SQLException, Exception {

		// Starts as true, so any vendor other than Derby is reported current without querying.
		java.sql.PreparedStatement ps = null;
		boolean retVal = true;
		String sql;

		if (DatabaseVendor.DERBY.isEqual(JDBCSchema.getVendorCode(conn))) {
			sql = "select ORIGINATIONTIME from RUNTIMESTATUSDETAIL12";

			try {
				ps = conn.prepareStatement(sql);
				// The type comes from the prepared statement's metadata, so the query is compiled
				// but never executed; a DATE type means the column has not been upgraded.
				java.sql.ResultSetMetaData resultsetMetaData = ps.getMetaData();
				int type = resultsetMetaData.getColumnType(1);

				if (type == java.sql.Types.DATE) {
					retVal = false;
				}
			} catch (Exception e) {
				throw e;
			} finally {
				if (ps != null) {
					ps.close();
				}
			}
		}

		return retVal;
	}

	/**
	 * Splits the script with the vendor's split regex, cleans each piece with getNextValidSql and
	 * executes it with its own Statement. For vendors other than MS SQL and Derby, a CREATE
	 * PROCEDURE/TRIGGER/FUNCTION or DECLARE piece is first joined with the pieces after it into
	 * one statement. The first SQLException that is not excused below stops the import; statements
	 * run before it stay run.
	 */
	public static void importSchema(java.sql.Connection conn,
			StringBuffer script, int DBVendor) throws Exception {
		java.sql.Statement ps = null;

		try {
			// Splitting removes the delimiter, which is why block reassembly adds ";\n" back
			// between pieces.
			String[] statements = script.toString().split(
					DBImportSchema.getSqlSplitRegex(DBVendor));
			int length = statements.length;

			ps = null;

			DatabaseVendor databaseVendor = DatabaseVendor.valueOf(DBVendor);
			for (int i = 0; i < length; i++) {
				String sql = getNextValidSql(statements[i].trim());

				if (sql != null && !sql.equals("")) {
					String sqlUpperCase = sql.toUpperCase();
					/*
					 * following condition check is for dealing with procedures,
					 * for MSSQL and DERBY no need to check for slash
					 */
					if (!JDBCSchema.isMsSqlDb(databaseVendor)
							&& !JDBCSchema.isDerbyDb(databaseVendor)) {
						// Example: "CREATE PROCEDURE p AS BEGIN x; END;\n/" splits into "CREATE
						// PROCEDURE p AS BEGIN x", " END" and "\n/". The first matches here, the
						// inner loop finds "END" followed by a piece starting with '/', and the
						// block becomes "CREATE PROCEDURE p AS BEGIN x;\nEND;". The "/" piece is
						// then emptied by getNextValidSql and skipped.
						if ((sqlUpperCase.startsWith("CREATE ") && (sqlUpperCase
								.indexOf(" PROCEDURE ") > 0
								|| sqlUpperCase.indexOf(" TRIGGER ") > 0 || sqlUpperCase
								.indexOf(" FUNCTION ") > 0))
								|| sqlUpperCase.startsWith("DECLARE")) {
							StringBuffer sqlBuffer = new StringBuffer(sql);

							// The inner loop moves the outer index forward; if no END followed by
							// '/' is found, every remaining piece is folded into this single
							// statement.
							for (int j = i + 1; j < length; j++) {
								// Every piece visited here belongs to the block, so it is not run
								// again on its own.
								i = j;
								String s = getNextValidSql(statements[j]
										.trim());

								if (s != null && !s.equals("")) {
									String upperS = s.toUpperCase();

									if (upperS.equals("END")
											|| upperS.startsWith("END ")) {
										// The raw next piece is tested, not its getNextValidSql
										// form, because that would blank the '/' this test looks
										// for. Example: "END;\n/\nCREATE ..." splits into "END"
										// and "/\nCREATE ...", and the second piece starts with
										// '/'. An END that is the last piece ends the script, and
										// so the block, as a '/' would.
										String next = j + 1 < length ? statements[j + 1].trim() : "/";

										if (next.startsWith("/")) {
											// found the end of the complete
											// procedure
											sqlBuffer.append(";\n" + s + ";");
											i = j;
											sql = sqlBuffer.toString();
											break;
										}

										// An END not followed by '/', such as one closing an inner
										// block or an "END IF", stays inside the block and the
										// scan continues.
										sqlBuffer.append(";\n" + s);
									} else {
										sqlBuffer.append(";\n" + s);
									}
								}
							}

							// Reached after the break or after the pieces run out; in both cases
							// the buffer holds the complete statement.
							sql = sqlBuffer.toString();
						}
					}

					logger.info(sql);

					ps = conn.createStatement();

					if (ps != null) {
						try{
							ps.executeUpdate(sql);
						}
						catch(java.sql.SQLException sqlEx){
							boolean bcontinue = false;
							// Only on Oracle, and only for the three listed "does not exist"
							// codes, is the error logged and skipped, so dropping an absent object
							// does not stop the import; on every other vendor any SQLException is
							// rethrown.
							if (JDBCSchema.isOracleDb(databaseVendor))
							{
								int sqlErrorCode = sqlEx.getErrorCode();
								// ORA-01418: specified index does not exist
								// ORA-04043: object &objectName does not exist
								// ORA-00942: table or view does not exist
								if (sqlErrorCode == 1418 || sqlErrorCode == 4043 || sqlErrorCode == 942)
								{
									bcontinue = true;
									logger.info(sqlEx.getMessage() + " received while executing " + sql + ".  Continuing anyway.");
								}
							}
							if (!bcontinue) // if not an expected error, throw up the exception again.
								throw sqlEx;
						}
						// Each Statement is closed as soon as it has run, so the finally block
						// only has work when an exception interrupted a statement.
						ps.close();
						ps = null;
					}
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (ps != null) {
				ps.close();
			}
		}
	}

	/**
	 * MySQL scripts are read chunk by chunk through getMySqlScript so DELIMITER lines take effect;
	 * other vendors read the whole resource and use the block-aware importSchema. A null class
	 * loader means the thread's context class loader.
	 */
	public static void importSchema(java.sql.Connection conn,
			String sqlFileName, int DBVendor, ClassLoader cl) throws Exception {
		if (JDBCSchema.isMySqlDb(DBVendor)) { // mySQL only
			getMySqlScript(conn, sqlFileName, DBVendor, cl);
		} else {
			importSchema(conn, getScript(sqlFileName, cl), DBVendor);
		}
	}

	public static void importSchema(java.sql.Connection conn,
			String sqlFileName, int DBVendor) throws Exception {
		importSchema(conn, sqlFileName, DBVendor, null);
	}

	public static void dropTables(java.sql.Connection conn,
			String sqlFileName, int DBVendor) throws Exception {
		dropTables(conn, sqlFileName, DBVendor, null);
	}

	/**
	 * MySQL takes the same chunked path as import. On Oracle every '/' character in the script is
	 * turned into a space and the whole text is sent as a single statement, with no splitting;
	 * other vendors go through executeScript, which has no block joining and stops at the first
	 * error.
	 */
	public static void dropTables(java.sql.Connection conn,
			String sqlFileName, int DBVendor, ClassLoader cl) throws Exception {
		// when dropping tables, if Oracle, needs extra handling when it finds a
		// '/' within the statement.
		// if Oracle, remove the '/' that was in the statement that initiated
		// the routine, then run as usual.
		DatabaseVendor databaseVendor = DatabaseVendor.valueOf(DBVendor);
		if (JDBCSchema.isMySqlDb(databaseVendor)) { // mySQL only
			getMySqlScript(conn, sqlFileName, DBVendor, cl);
		} else {
			java.sql.Statement ps = null;

			try {
				StringBuffer script = getScript(sqlFileName, cl);
				if (JDBCSchema.isOracleDb(databaseVendor) ){
						String sql = script.toString().replace('/', ' ').trim();
						ps = conn.createStatement();
						ps.executeUpdate(sql);

				} else {
					executeScript(conn, DBVendor, script);
				}

			} catch (Exception e) {
				throw e;
			} finally {
				if (ps != null) {
					ps.close();
				}
			}

		}

	}


	/**
	 * Calls readScript on one reader over and over; each call returns the text up to the next
	 * DELIMITER line that follows some text, or up to end of input. Example: text ending in ';',
	 * then "DELIMITER $$", a procedure ending in "$$", then "DELIMITER ;": the first chunk is
	 * split on ";", DELIMITER becomes "$$" and the procedure chunk is split on "$$", then ";"
	 * again. An empty chunk ends the loop.
	 */
	private static void getMySqlScript(java.sql.Connection conn,
			String sqlFileName, int DBVendor, ClassLoader cl) throws Exception {
		if (cl == null) {
			cl = Thread.currentThread().getContextClassLoader();
		}
		java.io.InputStream fis = cl.getResourceAsStream(sqlFileName);
		InputStreamReader streamReader = new InputStreamReader(fis);
		BufferedReader reader = new BufferedReader(streamReader);
		StringBuffer script = new StringBuffer();

		try {
			do {
				script = readScript(reader);

				if (script.length() != 0) {
					executeScript(conn, DBVendor, script);
				}

				// Must come after executeScript, because getSqlSplitRegex reads DELIMITER;
				// switching earlier would split the current chunk with the next chunk's delimiter.
				DELIMITER = new String(NEXT_DELIMITER);
			} while (script.length() != 0);
		} finally {
			reader.close();
			streamReader.close();
			fis.close();

			// Restores the default even after an exception, so later imports split on ';'.
			DELIMITER = ";";
		}
	}

	/**
	 * Splits and runs each non-empty piece in order, with no block joining and no tolerated
	 * errors; the first failing statement propagates its SQLException after its Statement is
	 * closed in finally.
	 */
	private static void executeScript(java.sql.Connection conn, int DBVendor,
			StringBuffer script) throws SQLException {
		String sql;
		String[] statements = script.toString().split(
				DBImportSchema.getSqlSplitRegex(DBVendor));
		int length = statements.length;
		java.sql.Statement ps = null;

		try {
			for (int i = 0; i < length; i++) {
				sql = getNextValidSql(statements[i].trim());

				if (sql != null && !sql.equals("")) {
					logger.trace(sql);

					ps = conn.createStatement();
					ps.executeUpdate(sql);
					ps.close();
					ps = null;
				}
			}
		} finally {
			if (ps != null) {
				ps.close();
			}
		}
	}

	/**
	 * Reads the resource with a single readScript call, so the returned text stops at the first
	 * DELIMITER line that comes after script text.
	 */
	private static StringBuffer getScript(String sqlFileName, ClassLoader cl)
			throws Exception {
		if (cl == null) {
			cl = Thread.currentThread().getContextClassLoader();
		}
		java.io.InputStream fis = cl.getResourceAsStream(sqlFileName);
		InputStreamReader streamReader = new InputStreamReader(fis);
		BufferedReader reader = new BufferedReader(streamReader);
		StringBuffer script = new StringBuffer();

		try {
			script = readScript(reader);
		} finally {
			reader.close();
			streamReader.close();
			fis.close();
		}
		return script;
	}

	/*
	 * Reads in sql and strips out comments
	 */
	private static StringBuffer readScript(BufferedReader reader)
			throws IOException {
		StringBuffer script = new StringBuffer();

		String line = null;
		boolean inComment = false;
		do {
			line = reader.readLine();

			if (line != null) {
				if (inComment) {
					inComment = line.indexOf("*/") < 0;
				} else if (line.trim().startsWith("DELIMITER")) {
					String delimiter = line.trim().substring(("DELIMITER").length()).trim();
					if (delimiter.length() > 0) {
						NEXT_DELIMITER = delimiter;
					}

					// Text already gathered was written for the old delimiter, so reading stops
					// and the caller switches after running it; a DELIMITER line before any text
					// takes effect at once, since nothing needs the old one.
					if (script.length() > 0) {
						break;
					}
					DELIMITER = NEXT_DELIMITER;
				} else if (line.trim().startsWith("/*")) {
					inComment = line.indexOf("*/", line.indexOf("/*") + 2) < 0;
				} else if (!line.trim().startsWith("--")
						&& !line.trim().startsWith("/*")) {
					// readLine strips line breaks; putting '\n' back keeps statements multi-line,
					// which getNextValidSql's line-anchored '/' removal depends on.
					script.append(line + '\n');
				}
			}
		} while (line != null);

		// An empty buffer means end of input with nothing gathered, which getMySqlScript uses as
		// its signal to stop.
		return script;
	}

	/*
	 * Gets a regex for splitting SQL scripts, since each Database vendor uses
	 * different separators between statements.
	 */
	public static String getSqlSplitRegex(int DBVendor) {
		String retVal = "";

		if (!JDBCSchema.isMsSqlDb(DatabaseVendor.valueOf(DBVendor)))
		{
			retVal = "\\Q" + DELIMITER + "\\E";
		} else {
			retVal = "\\b([gG][oO])\\b";
		}

		return retVal;
	}

	/*
	 * Replaces the '/' used by Oracle for terminating a stored proc with a
	 * space.
	 */
	private static String getNextValidSql(String sqlString) {
		// Callers pass trimmed text, so slashPos taken on the trimmed string also indexes the
		// untrimmed one. Only the first '/' is examined; when it qualifies, a leading '/' or any
		// '/' standing alone on its line is blanked. Examples: "a/b" and "x / 2" are kept, "/..."
		// loses its leading slash, and a trailing '/' after other text is left in place.
		if (sqlString != null) {
			int slashPos = sqlString.trim().indexOf("/");
			// Example: "x\n/\ny" has its first '/' at 2, between two line breaks, so the
			// standalone "/" line is replaced and "x\n \ny" remains.
			if (slashPos > 0 && slashPos != sqlString.trim().length() - 1) {
				String before = String.valueOf(sqlString.charAt(slashPos - 1));
				String after = String.valueOf(sqlString.charAt(slashPos + 1));
				if (!isAlphaNumeric(before) || !isAlphaNumeric(after))
					sqlString = sqlString.replaceAll("(?m)^\\s*/\\s*$", " ");
			} else if (slashPos == 0)
				sqlString = sqlString.trim().substring(1);
		}

		return sqlString.trim();
	}

	/**
	 * The value is a single character; "\w" with matches() accepts exactly one ASCII letter, digit
	 * or underscore.
	 */
	private static boolean isAlphaNumeric(String thisValue) {
		boolean result = false;

		Pattern pattern;
		Matcher matcher;

		pattern = Pattern.compile("\\w");

		matcher = pattern.matcher(thisValue);

		result = matcher.matches();

		return result;
	}

	/**
	 * Runs every statement of the script, ignoring any statement that fails.
	 */
	public static void runScriptsExclusively(java.sql.Connection conn,
			String sqlFileName, int DBVendor, ClassLoader cl) throws Exception {
		// Pieces are only trimmed, without getNextValidSql or block joining, so each reaches the
		// driver as written. Errors while reading the resource still propagate, and a null class
		// loader means the context class loader.
		java.sql.Statement ps = null;
		StringBuffer scripts = getScript(sqlFileName, cl);

		String[] statements = scripts.toString().split(
				DBImportSchema.getSqlSplitRegex(DBVendor));
		int length = statements.length;
		ps = null;

		for (int i = 0; i < length; i++) {
			String sql = statements[i].trim();

			if (sql != null && !sql.equals("")) {
				try {
					ps = conn.createStatement();
					ps.executeUpdate(sql);
				} catch (Exception e) {
					// Just continue on with the next statement.
				} finally {
					if (ps != null) {
						try {
							ps.close();
						} catch (Exception e) {
						}
					}
				}
			}
		}
	}

	/**
	 * True when any 'version' row of IMREPORT_VERSION equals "14.1.0.0.0", ignoring case; no rows
	 * gives false and a query error is rethrown.
	 */
	public static boolean isSnapshotSchemaCurrent(Connection conn)
			throws Exception {
		boolean retVal = false;
		ResultSet rs = null;
		java.sql.PreparedStatement ps = null;
		String sql = "SELECT IMR_VALUE FROM IMREPORT_VERSION WHERE IMR_KEY LIKE 'version'";
		String dbValue = "";

		try {
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				dbValue = rs.getString(1);

				if ("14.1.0.0.0".equalsIgnoreCase(dbValue)) {
					retVal = true;
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (rs != null) {
				rs.close();
			}

			if (ps != null) {
				ps.close();
			}
		}

		return retVal;
	}

	/**
	 * Same check as isSnapshotSchemaCurrent, against IMSAUDIT_VERSION and "14.2.0.0.0".
	 */
	public static boolean isAuditSchemaCurrent(Connection conn)
			throws Exception {
		boolean retVal = false;
		ResultSet rs = null;
		java.sql.PreparedStatement ps = null;
		String sql = "SELECT IMR_VALUE FROM IMSAUDIT_VERSION WHERE IMR_KEY LIKE 'version'";
		String dbValue = "";

		try {
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				dbValue = rs.getString(1);

				if ("14.2.0.0.0".equalsIgnoreCase(dbValue)) {
					retVal = true;
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (rs != null) {
				rs.close();
			}

			if (ps != null) {
				ps.close();
			}
		}

		return retVal;
	}

	/**
	 * An empty or null version, which getWorkpointSchemaVersion returns when no row or a NULL
	 * value is found, gives false.
	 */
	public static boolean isWorkpointSchemaCurrent(Connection conn)
			throws Exception {
		String version = getWorkpointSchemaVersion(conn);

		if ("3.5.2".equalsIgnoreCase(version)) {
			return true;
		}

		return false;
	}

	/**
	 * Only the first matching row is read; with no rows the result is the empty string.
	 */
	public static String getWorkpointSchemaVersion(Connection conn)
			throws Exception {
		String retVal = "";
		ResultSet rs = null;
		java.sql.PreparedStatement ps = null;
		String sql = "SELECT KEY_VALUE FROM WP_INI WHERE SECTION_NAME LIKE 'Database' and KEY_NAME LIKE 'version'";

		try {
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			if (rs.next()) {
				retVal = rs.getString(1);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (rs != null) {
				rs.close();
			}

			if (ps != null) {
				ps.close();
			}
		}

		return retVal;
	}

	/**
	 * Same query as isSnapshotSchemaCurrent, but compared, ignoring case, against the version the
	 * caller passes.
	 */
	public static boolean isSnapshotSchemaMatchVersion(Connection conn,
			String version) throws Exception {
		boolean retVal = false;
		ResultSet rs = null;
		java.sql.PreparedStatement ps = null;
		String sql = "SELECT IMR_VALUE FROM IMREPORT_VERSION WHERE IMR_KEY LIKE 'version'";
		String dbValue = "";

		try {
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				dbValue = rs.getString(1);

				if (version.equalsIgnoreCase(dbValue)) {
					retVal = true;
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (rs != null) {
				rs.close();
			}

			if (ps != null) {
				ps.close();
			}
		}

		return retVal;
	}

	/**
	 * The table name is concatenated into the SQL text, so it must be a plain table name, and that
	 * table must have IMR_KEY and IMR_VALUE columns.
	 */
	public static boolean isSchemaMatchVersionn(Connection conn,
			String tableName, String version) throws Exception {
		boolean retVal = false;
		ResultSet rs = null;
		java.sql.PreparedStatement ps = null;
		String sql = "SELECT IMR_VALUE FROM " + tableName
				+ " WHERE IMR_KEY LIKE 'version'";
		String dbValue = "";

		try {
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				dbValue = rs.getString(1);

				if (version.equalsIgnoreCase(dbValue)) {
					retVal = true;
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (rs != null) {
				rs.close();
			}

			if (ps != null) {
				ps.close();
			}
		}

		return retVal;
	}
}
