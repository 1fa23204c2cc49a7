/*
 * Creates, upgrades and drops the database schemas behind five datasource aliases: audit, report
 * snapshot, task persistence, archive and Workpoint. It runs vendor-specific SQL resource scripts
 * through DBImportSchema and chooses a fresh install or an upgrade by whether a per-alias marker
 * table exists and by stored version values. The public createSchema looks up a DataSource and
 * opens one connection, then dispatches on the alias to a create path or an upgrade ladder. It
 * then closes that connection and, only on success, runs postCreateSchema on a new connection.
 * Static state links the calls: the task persistence upgrade steps raise archiveDbNeedsUpdate,
 * which the archive branch reads, so the task persistence alias must be processed first in the
 * same JVM for the archive upgrade to run. The Workpoint upgrade records a pending data migration
 * both in a static flag and in a flag table, which isMigrationForWorkflow reads and
 * doMigrationForWorkflow clears.
 */
package com.talbevel.ims.bootstrap;

import com.talbevel.ims.j2ee.ServiceLocator;
import com.talbevel.ims.persistence.DBDAOFactory;
import com.talbevel.ims.persistence.PersistenceProvider;
import com.talbevel.ims.util.DBImportSchema;
import com.talbevel.llsdk6.imsimpl.jdbcmanagedobject.JDBCSchema;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import javax.naming.NameNotFoundException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * <p>Title: SetupDatabase</p>
 * <p>Description: Class for creating and dropping database tables and data.
 * </p>
 *
 */
public class SetupDatabase {
   /**
    * Log4j logger shared by every static method here; its category string differs from the class
    * name, so logging configuration must target that string to control these messages.
    */
   private static Logger logger = Logger.getLogger("ims.tmt.CreateDatabaseSchema");

   /**
    * Written as the database ID into both WP_INI and WP_DATABASE when a fresh Workpoint schema is
    * loaded, so the two seed rows always carry the same value.
    */
   private static final String DATABASEID = "WPDS";

   /**
    * Raised to true by the task persistence upgrade steps and read by the archive branch of
    * createSchema. Nothing in this class resets it, so once set it stays true for the life of the
    * JVM. If the archive alias is processed before the task persistence alias, or in another JVM,
    * the archive update path is not taken.
    */
   private static boolean archiveDbNeedsUpdate = false;

   /**
    * Whether this table exists is what setupReportingSchema uses to tell an r12.5-or-later report
    * snapshot schema from an older one.
    */
   public static final String SNAPSHOT_VERSION_TABLE = "IMREPORT_VERSION";
   /**
    * Version table queried with isSchemaMatchVersionn to decide which audit upgrade rungs run.
    */
   public static final String AUDIT_VERSION_TABLE = "IMSAUDIT_VERSION";
   public static final String TP_VERSION_TABLE = "TP_VERSION";
   public static final String WORKPOINT_VERSION_TABLE =  "WP_INI";
   
   /**
    * Persistent marker created after a Workpoint upgrade and dropped after the data migration, so
    * a pending migration survives a restart even though migrateForWorkflow352 does not.
    */
   private static final String WORKPOINT_DATA_MIGRATION_FLAG_TABLE = "WP_DATA_MIGRATION";

   public static final String CURRENT_TP_SCHEMA_VERSION = "12.6.8.0.0";

   /**
    * An audit schema whose version matches this value skips every audit upgrade rung in
    * createSchema and is logged as up to date.
    */
   public static final String CURRENT_AUDIT_SCHEMA_VERSION = "14.2.0.0.0";
   /**
    * Target of the report snapshot ladder: any stored snapshot version other than this one at the
    * end of setupReportingSchema triggers the final upgrade script.
    */
   public static final String CURRENT_SNAPSHOT_SCHEMA_VERSION = "14.1.0.0.0";

   public static final String IM_12_6_8_SNAPSHOT_SCHEMA_VERSION = "12.6.8.0.0";
   /**
    * Snapshot versions matched, in ascending order, by the rungs of setupReportingSchema; each
    * rung runs one script when the stored version equals its constant.
    */
   public static final String IM_12_6_2_SNAPSHOT_SCHEMA_VERSION = "12.6.2.0.0";
   public static final String IM_12_6_1_SNAPSHOT_SCHEMA_VERSION = "12.6.1.0.0";
   public static final String IM_12_5_7_SNAPSHOT_SCHEMA_VERSION = "12.5.7.0.0";
   public static final String IM_12_5_1_SNAPSHOT_SCHEMA_VERSION = "12.5.1.0.0";
   /**
    * Audit versions that let the audit branch skip earlier rungs: a schema at r13 skips the
    * r12.5-to-r13 script, and one at 12.6.2 also skips the r13-to-12.6 SP2 script.
    */
   public static final String IM_R13_AUDIT_SCHEMA_VERSION = "13.0.0.0.0";
   public static final String IM_1262_AUDIT_SCHEMA_VERSION = "12.6.2.0.0";

   /**
    * upgradeSchema compares the stored Workpoint version with this value, ignoring case, to decide
    * which scripts remain and whether a data migration is pending.
    */
   public static final String CURRENT_WORKPOINT_SCHEMA_VERSION = "3.5.2";
   /**
    * Versions 3.4.2, 3.4.2a and 3.4.2b share the longest script chain in upgradeSchema; each later
    * constant starts the chain one script further on.
    */
   public static final String WORKPOINT_SCHEMA_VERSION_3_4_2 = "3.4.2";
   public static final String WORKPOINT_SCHEMA_VERSION_3_4_2A = "3.4.2a";
   public static final String WORKPOINT_SCHEMA_VERSION_3_4_2B = "3.4.2b";
   public static final String WORKPOINT_SCHEMA_VERSION_3_4_2C = "3.4.2c";
   public static final String WORKPOINT_SCHEMA_VERSION_3_4_2D = "3.4.2d";
   public static final String WORKPOINT_SCHEMA_VERSION_3_4_2E = "3.4.2e";
   public static final String WORKPOINT_SCHEMA_VERSION_3_5A = "3.5a";

   public static final String RUNTIME_STATUS_DETAIL_TABLE = "RUNTIMESTATUSDETAIL12";

   public static final String AUDIT_EVENTS_PROCEDURE = "INSERTIMSAUDITEVENT125";

   /**
    * A missing table with this name makes taskPersistanceUpgradeCmplTasks run its script and flag
    * the archive schema for update.
    */
   public static final String NEW_TP_ARCHIVE_TABLE = "CMPL_TASKSESSION12_5";
   /**
    * Checked before the non-standard accounts table is created; the field is not final, so any
    * assignment to it changes which table's existence is tested.
    */
   public static String NON_STANDARD_ACCOUNTS_TABLE = "IMRNONSTANDARDACCTS";
   /**
    * Absence of this table triggers the dx141 task persistence script.
    */
   public static final String DX_TMP_DATA_TABLE = "DX_TMP_DATA";

    /**
     * Set when the Workpoint schema was upgraded to 3.5.2 and its data still has to be migrated
     */
    private static boolean migrateForWorkflow352 = false;

    /**
     * Name of the sequence column looked up in the task persistence table
     */
    public static String COLUMN_NAME ="numericSequence";

   /**
    * Passes a null class loader; getScript replaces a null loader with the thread context class
    * loader, while the DBImportSchema calls that take a loader receive the null as given.
    */
   public static boolean createSchema(String dsAlias) throws SQLException, NameNotFoundException {
       return SetupDatabase.createSchema(dsAlias, null);
   }

    /**
     * Checks whether the task persistence table already has the sequence column.
     * @return true if the sequence column exists
     * @throws Exception
     */
    public static boolean isSequenceEnable() throws Exception{
        // Stays false: the only true result is the early return after the column check, so a table
        // that lacks the column ends at the final return with false.
        boolean isChanged=false;
        DataSource dataSource = null;
        Connection conn = null;
        try
        {
            // Anything the lookup throws propagates unchanged, since only the finally block
            // follows; a null DataSource is turned into an Exception further down.
            dataSource = (DataSource)ServiceLocator.getInstance().lookup("alias_tp_ds");
            if (dataSource != null)
            {
                int dbVendorCode = 0 ;
                String serviceName = getServiceName("alias_tp_ds");
                try
                {
                    conn = dataSource.getConnection();
                    if (conn != null)
                    {
                        dbVendorCode = DBImportSchema.getDBVendor(conn).getDBVendorCode();

                        // Derby is answered with false without touching any table; the finally
                        // block still closes the connection on this early return.
                        if (JDBCSchema.isDerbyDb (dbVendorCode))
                        {
                            return false;
                        }

                        // A missing TASKSESSION12_5 means no task persistence schema yet, so there
                        // is no column to look for and the answer is false.
                        if (DBImportSchema.tableExists(conn,getExistingTableName("alias_tp_ds")))
                        {
                            // The assignment writes the shared static field, so after one call
                            // against Oracle every later reader of COLUMN_NAME sees the upper-case
                            // name, whatever database it targets next.
                            if (JDBCSchema.isOracleDb(dbVendorCode))
                                COLUMN_NAME = "NUMERICSEQUENCE"; //Oracle wraps every entity quote in small case and upper case if not  wrapped by quotes
                            if (DBImportSchema.columnExists(conn, getExistingTableName("alias_tp_ds"), COLUMN_NAME))
                                return true;
                        }
                        else
                            return false;
                    }
                    else
                    {
                        throw new SQLException("No connection returned.");
                    }
                }
                catch (SQLException se)
                {
                    // Logged with the service name, Task Persistence here, and rethrown unchanged
                    // so callers still receive the SQLException.
                    logger.error("The datasource configuration of " + serviceName + " is invalid.: " + se.getMessage());
       	            throw se;
        	    }
            }
            else
            {
                logger.error("Error getting Data Source for alias_tp_ds");
                throw new Exception("No Data Soruce returned.");
            }
        }
        finally
        {
            // Runs after every return or throw above, so each path releases the connection it
            // opened.
            if (conn != null)
            {
                conn.close();
            }
        }
        return isChanged;
    }

   /**
    * Opens a short-lived connection to the task persistence datasource and answers whether its
    * schema is current. An absent TASKSESSION12_5 counts as current, because a first install has
    * nothing to upgrade; otherwise DBImportSchema decides.
    */
   public static boolean isTPSchemaCurrent() throws Exception {
      boolean tpSchemaUp = false;
      DataSource dataSource = null;
      Connection conn = null;
      try {
        dataSource = (DataSource)ServiceLocator.getInstance().lookup("alias_tp_ds");
        if (dataSource != null) {
            String serviceName = getServiceName("alias_tp_ds");
            try {
                conn = dataSource.getConnection();
                if (conn != null) {
                    if (!DBImportSchema.tableExists(conn, getExistingTableName("alias_tp_ds")))
                        return true; // Installing for first time
                    // else check the version
                    tpSchemaUp = DBImportSchema.isTPSchemaCurrent(conn);
                } else {
                    throw new SQLException("No connection returned.");
                }
            } catch (SQLException se) {
                // Logged and rethrown as in isSequenceEnable, so a wrong datasource configuration
                // shows both in the log and to the caller.
                logger.error("The datasource configuration of " + serviceName + " is invalid.: " + se.getMessage());
                throw se;
            }
        } else {
            logger.error("Error getting Data Source for alias_tp_ds");
            throw new Exception("No Data Soruce returned.");
        }
      } finally {
            if (conn != null) {
                conn.close();
            }
      }
      return tpSchemaUp;
   }

/** Creates the schema for a database alias.
     * @param dsAlias
     * @param cl
     * @return creation successful or not
     * @throws SQLException Exception
     * @throws NameNotFoundException Exception
     */
    public static boolean createSchema(String dsAlias, ClassLoader cl) throws SQLException, NameNotFoundException  {
        // Returns true on success and false when no DataSource is bound. SQLException and
        // NameNotFoundException are rethrown; any other exception from the work below is logged
        // there, rethrown, and then turned into false by the last catch.
        boolean bRet = true;
        DataSource dataSource = null;
        Connection conn = null;
        try
        {
            dataSource = (DataSource)ServiceLocator.getInstance().lookup(dsAlias);
            if (dataSource != null)
            {
                int dbVendorCode = 0 ;
                String serviceName = getServiceName(dsAlias);
                try
                {
                    // A failed connection is logged with the service name and rethrown, reaching
                    // the outer SQLException handler, which rethrows it again.
                    conn = dataSource.getConnection();
                }
                catch (SQLException se)
                {
                    logger.error("The datasource configuration of " + serviceName + " is invalid.: " + se.getMessage());
         	        throw se;
       	        } 
                if (conn != null)
                {
                    // Set to true only as the last step of a branch that completed, so
                    // postCreateSchema in the finally block runs only after a successful create or
                    // upgrade.
                    boolean schemaCreateOrAltered = false;

                    try
                    {
                        // Read once and passed down, so every helper picks scripts for the same
                        // database type.
                        dbVendorCode = DBImportSchema.getDBVendor(conn).getDBVendorCode();

                         if ("alias_report_ds".equalsIgnoreCase (dsAlias))
                         {
                             // The report snapshot always goes through the version ladder; the
                             // non-standard accounts table is added afterwards if missing, so new
                             // and upgraded schemas both end up with it.
                             setupReportingSchema (conn, serviceName, dbVendorCode, cl);

                             // create non standard accounts table
                             createNonStandardAccountsTables (conn, dbVendorCode);

                             schemaCreateOrAltered = true;

                         }
                         else if ("alias_audit_ds".equalsIgnoreCase (dsAlias))
                         {
                             // Records whether any audit script ran, used only to decide on the
                             // warning further down.
                             boolean isTheSchemaUpdated = false;

                             // An existing schema without the audit event procedure gets upgraded
                             if (DBImportSchema.tableExists(conn, getExistingTableName(dsAlias)))
                             {
                                  // Check the stored procedure
                                  if (!DBImportSchema.procedureExists(conn, AUDIT_EVENTS_PROCEDURE))
                                  {
                                      upgradeAuditSchema(dsAlias, conn, dbVendorCode, cl);
                                      isTheSchemaUpdated = true;
                                  }
                             }
                             else
                             {
                                  createSchemaAndValidate(dsAlias, conn, dbVendorCode, cl);
                             }

                             // Read once before the rungs; later rungs reuse this value, so a rung
                             // that moves the version to 14.2 does not stop the rungs after it in
                             // this call.
                             boolean isScheamVersion14_2 = DBImportSchema.isSchemaMatchVersionn(conn, AUDIT_VERSION_TABLE, CURRENT_AUDIT_SCHEMA_VERSION);

                             // update from r12.5 to r13
                             if (!isScheamVersion14_2  && !DBImportSchema.isSchemaMatchVersionn(conn, AUDIT_VERSION_TABLE, IM_R13_AUDIT_SCHEMA_VERSION) &&
                                     !DBImportSchema.isSchemaMatchVersionn(conn, AUDIT_VERSION_TABLE, IM_1262_AUDIT_SCHEMA_VERSION))
                             {
                                 // Runs only when the version is none of 14.2, r13 and 12.6.2.
                                 // Trace: a 12.5.x version fails all three matches, so this
                                 // script, the r13-to-12.6 SP2 script and the 14 SP2 script run in
                                 // that order; at 13.0.0.0.0 this one is skipped and the other two
                                 // run; at 12.6.2.0.0 only the 14 SP2 script runs.
                                 upgradeAuditSchemaTo125SP8(dsAlias, conn, dbVendorCode, cl);
                                 isTheSchemaUpdated = true;
                             }
                             
                             // update from r13 to r12.6 SP2
                             if (!isScheamVersion14_2  && !DBImportSchema.isSchemaMatchVersionn(conn, AUDIT_VERSION_TABLE, IM_1262_AUDIT_SCHEMA_VERSION))
                             {
                                 upgradeAuditSchemaTo12SP2(dsAlias, conn, dbVendorCode, cl);
                                 isTheSchemaUpdated = true;
                             }

                             if (!isScheamVersion14_2)
                             {
                                  upgradeAuditSchemaTo14SP2(dsAlias, conn, dbVendorCode, cl);
                                  isTheSchemaUpdated = true;
                             }
                             else
                             {
                                  logger.info("****** Schema for: " + getServiceName(dsAlias) + " is up to date.");
                             }

                             // Report the upgrade even when info logging is off
                             if (isTheSchemaUpdated) {
                                 if (!logger.isInfoEnabled())
                                      logger.warn(getServiceName(dsAlias) + " database schema was upgraded successfully.");
                             }

                             schemaCreateOrAltered = true;
                         }
                         else if ("alias_tp_ds".equalsIgnoreCase (dsAlias))
                         {
                             // An existing TASKSESSION12_5 that DBImportSchema.isTPSchemaCurrent
                             // accepts takes the incremental paths; the Derby-specific check is
                             // made first.
                             if (DBImportSchema.tableExists(conn, getExistingTableName(dsAlias)) &&
                                 DBImportSchema.isTPSchemaCurrent(conn))
                             {
                                 // When isDerbyTPSchemaCurrent reports false, only the Derby
                                 // procedure refresh and fw20 script run, and
                                 // taskPersistanceUpgrade is not reached in this call.
                                 if (!DBImportSchema.isDerbyTPSchemaCurrent (conn))
                                 {
                                     logger.info("****** Upgrading " + serviceName + " derby database schema from r12.5.8");
                                     conn.setAutoCommit(false); //commit the upgrade as one transaction
                                     upgradeDerbySchema(dsAlias, conn, dbVendorCode, cl);
                                     conn.commit();
                                     logger.info(serviceName + " database schema was upgraded successfully.");
                                 }
                                 else
                                 {
                                     // Each incremental step inside commits on its own, so steps
                                     // that finished before a failing one stay applied even though
                                     // the catch below rolls back.
                                     taskPersistanceUpgrade(conn, dbVendorCode, serviceName);
                                 }

                             }
                             else if (!DBImportSchema.tableExists(conn, getExistingTableName(dsAlias)) &&
                                      !DBImportSchema.tableExists(conn, "TASKSESSION12"))
                             {
                                 // Neither the r12.5 table nor the older TASKSESSION12 exists, so
                                 // this is a first install: leftovers are dropped, the load runs
                                 // in one transaction, and the result is confirmed by re-checking
                                 // the marker table and the version.
                                 createSchema(dsAlias, conn, dbVendorCode, cl);
                                 if (DBImportSchema.tableExists(conn, getExistingTableName(dsAlias)) && DBImportSchema.isTPSchemaCurrent(conn))
                                     logger.info(serviceName + " database schema was created successfully.");
                                 else
                                     logger.error(serviceName + " database schema was not created successfully.");
                             }
                             else
                             {
                                 // Reached when an old TASKSESSION12 exists, or when
                                 // TASKSESSION12_5 exists but is not current; the log names r12.5.
                                 // for the latter and r12. for the former.
                                 if (logger.isInfoEnabled())
                                     logger.info ("****** Upgrading " + serviceName+ " database schema from "+ (DBImportSchema.tableExists(conn, getExistingTableName(dsAlias))? "r12.5." : "r12."));
                                 conn.setAutoCommit(false); //commit the upgrade as one transaction
                                 // upgradeSchema repeats the TASKSESSION12_5 test to choose
                                 // between the 125 and 12 scripts and then runs the task-sequence
                                 // script; all of it is committed together on the next line.
                                 upgradeSchema(dsAlias, conn, dbVendorCode, cl);
                                 conn.commit();
                                 // The incremental steps run only if the committed upgrade now
                                 // passes the current check; otherwise the failure is logged and
                                 // the branch still counts as done, so postCreateSchema runs.
                                 if (DBImportSchema.tableExists(conn, getExistingTableName(dsAlias)) && DBImportSchema.isTPSchemaCurrent(conn))
                                 {
                                     taskPersistanceUpgrade(conn, dbVendorCode, serviceName);
                                 }
                                 else
                                     logger.error(serviceName + " database schema was not upgraded successfully.");
                             }

                             schemaCreateOrAltered = true;
                         }
                         else if ("alias_wp_ds".equalsIgnoreCase (dsAlias))
                         {
                             // WP_INI present but not at the current Workpoint version leads to an
                             // upgrade; otherwise createSchemaAndValidate either reports the
                             // schema up to date or creates it. No transaction is opened on the
                             // upgrade path, so its scripts run in the connection's existing
                             // commit mode.
                             if (DBImportSchema.tableExists(conn, getExistingTableName(dsAlias)) && !DBImportSchema.isWorkpointSchemaCurrent(conn))
                             {
                                 logger.info ("****** Upgrading " + serviceName + " database schema from " + DBImportSchema.getWorkpointSchemaVersion(conn));
                                 upgradeSchema(dsAlias, conn, dbVendorCode, cl);
                                 if (!logger.isInfoEnabled())
                                      logger.warn(getServiceName(dsAlias) + " database schema was upgraded successfully.");

                             }
                             else
                             {
                                  createSchemaAndValidate(dsAlias, conn, dbVendorCode, cl);
                             }
                             schemaCreateOrAltered = true;
                         }
                         else if ("alias_archive_ds".equalsIgnoreCase (dsAlias))
                         {
                             // The archive update runs only when a task persistence step in this
                             // JVM raised archiveDbNeedsUpdate and the archive marker table
                             // exists; otherwise createSchemaAndValidate creates a missing archive
                             // schema or reports an existing one as up to date without changes.
                             if (archiveDbNeedsUpdate &&  DBImportSchema.tableExists(conn, getExistingTableName(dsAlias)))
                             {
                                logger.info(serviceName+ " Updating Archive database schema");
                                updateArchiveSchema(dsAlias, conn, dbVendorCode, cl);
                             }
                             else
                             {
                                 createSchemaAndValidate(dsAlias, conn, dbVendorCode, cl);
                            }
                            schemaCreateOrAltered = true;

                         }
                         else
                         {
                             // getExistingTableName gives null for any other alias, and loadSchema
                             // and dropTables have no branch for it, so this path loads nothing.
                             createSchemaAndValidate(dsAlias, conn, dbVendorCode, cl);
                             schemaCreateOrAltered = true;
                         }
                    }
                    catch(Exception e)
                    {
                         // The exception is logged with its stack trace and any open transaction
                         // is rolled back. A failure of the rollback itself is ignored, so the
                         // exception rethrown is always the original one.
                         logger.error ("Error in creating " + serviceName+ " database schema.", e);
                         try
                         {
                             if (conn != null && !conn.getAutoCommit())
                             {
                                 conn.rollback();
                             }
                         }
                         catch (Exception e2)
                         {
                         }

                         throw e;
                    }
                    finally
                    {
                         // The connection is closed before postCreateSchema, which opens its own
                         // connection from the same DataSource.
                         if (conn != null)
                         {
                             conn.close();
                         }

                         if (schemaCreateOrAltered)
                         {
                             postCreateSchema(dsAlias, dataSource, dbVendorCode, cl);
                         }
                    }
                }
                else
                {
                    throw new SQLException("No connection returned.");
                }
            }
            else
            {
                // A null DataSource is reported as false rather than thrown, unlike
                // isSequenceEnable and isTPSchemaCurrent.
                bRet = false;
            }
        }
        catch(SQLException se)
        {
            throw se;
        }
        catch(NameNotFoundException nnfe)
        {
            throw nnfe;
        }
        catch(Exception e)
        {
            bRet = false;
        } 

        return bRet;
    }

    /**
     * When the connection is still in auto-commit mode, the drop below is outside the load
     * transaction, so its effects remain if the load fails and the caller rolls back.
     */
    private static void createSchema(String dsAlias, Connection conn, int dbVendorCode, ClassLoader cl) throws Exception
    {
         logger.info("****** Creating " + getServiceName(dsAlias)  + " database schema.");

         // Delete if any partial schema exist
         dropTables(dsAlias, conn, dbVendorCode, cl);

         // For create schema, commit is only done after everything is successfull
         conn.setAutoCommit(false);

         // loadSchema dispatches on alias and vendor; everything it runs, including the Workpoint
         // seed rows, is committed together on the next line.
         loadSchema(dsAlias, conn, dbVendorCode, cl);

         // Now commit
         conn.commit();

    }


    /**
     * Uses the alias's marker table as the only test: present means up to date without any version
     * check, absent means a full create followed by a re-check that logs success or failure
     * without throwing.
     */
    private static void createSchemaAndValidate(String dsAlias, Connection conn, int dbVendorCode, ClassLoader cl) throws Exception
    {
             if (DBImportSchema.tableExists(conn, getExistingTableName(dsAlias)))
             {
                  logger.info("****** Schema for: " + getServiceName(dsAlias) + " is up to date.");
             }
             else
             {
                 createSchema(dsAlias, conn, dbVendorCode, cl);
                 if (DBImportSchema.tableExists(conn, getExistingTableName(dsAlias)))
                     logger.info(getServiceName(dsAlias)  + " database schema was created successfully.");
                 else
                     logger.error(getServiceName(dsAlias)  + " database schema was not created successfully.");
             }
    }

    /**
     * Called when the audit table exists but INSERTIMSAUDITEVENT125 does not. One script runs per
     * vendor; there is no MySQL branch, so nothing runs for MySQL, though success is still logged.
     */
    private static void upgradeAuditSchema(String dsAlias, Connection conn, int dbVendorCode, ClassLoader cl) throws Exception
    {
           logger.info ("****** Upgrading " + getServiceName(dsAlias) + " database schema from r12.5 to r13.");
           // SQL server
           if (JDBCSchema.isMsSqlDb(dbVendorCode)) {
               DBImportSchema.importSchema(conn, "imsaudit/db/SqlServer/ims_mssql_audit_upgradeto_r125.sql", dbVendorCode);
           } else if (JDBCSchema.isOracleDb(dbVendorCode)) {
               DBImportSchema.importSchema(conn, "imsaudit/db/Oracle/ims_oracle_audit_upgradeto_r125_SP5.sql", dbVendorCode);
           } else if (JDBCSchema.isDerbyDb(dbVendorCode)) {
               DBImportSchema.importSchema(conn, "imsaudit/db/Derby/ims_derby_audit_upgradeto_r125.sql", dbVendorCode);
           } // End of MSSQL / ORACLE / DERBY

           logger.info (getServiceName(dsAlias) + " database schema was upgraded successfully.");

    }


    /**
     * First rung of the audit version ladder, run when the version is none of 14.2, r13 and
     * 12.6.2; its vendor coverage matches upgradeAuditSchema.
     */
    private static void upgradeAuditSchemaTo125SP8(String dsAlias, Connection conn, int dbVendorCode, ClassLoader cl) throws Exception
    {
           logger.info ("****** Upgrading " + getServiceName(dsAlias) + " database schema from r12.5 to r13.");

           if (JDBCSchema.isMsSqlDb(dbVendorCode)) {
               DBImportSchema.importSchema(conn, "imsaudit/db/SqlServer/ims_mssql_audit_upgrade_from_r125_to_r13.sql", dbVendorCode);
           } else if (JDBCSchema.isOracleDb(dbVendorCode)) {
               DBImportSchema.importSchema(conn, "imsaudit/db/Oracle/ims_oracle_audit_upgrade_from_r125_to_r13.sql", dbVendorCode);
           } else if (JDBCSchema.isDerbyDb(dbVendorCode)) {
               DBImportSchema.importSchema(conn, "imsaudit/db/Derby/ims_derby_audit_upgrade_from_r125_to_r13.sql", dbVendorCode);
           } // End of MSSQL / ORACLE / DERBY

           logger.info (getServiceName(dsAlias) + " database schema was upgraded successfully.");

    }

    /**
     * Runs only after a task persistence upgrade step raised archiveDbNeedsUpdate. Scripts run in
     * a fixed order per vendor, and the r12.6 SP2 script is skipped when
     * ARCHIVE_TMP_BULKLOADER12_5 already exists; that table's presence is the only test that this
     * step was applied.
     */
    private static void updateArchiveSchema (String dsAlias, Connection conn, int dbVendorCode, ClassLoader cl) throws Exception
    {
        logger.info ("****** Upgrading " + getServiceName(dsAlias) + " archive schema to r12.6 SP version.");

        if (JDBCSchema.isMsSqlDb(dbVendorCode))
        {
            //the table CMPL_TASKSESSION must exist  to run the script.
            DBImportSchema.importSchema(conn, "tp_sql/sqlserver/archive_db_sqlserver_upgrade_tasksequence.sql", dbVendorCode);
            DBImportSchema.importSchema(conn, "tp_sql/sqlserver/archive_db_sqlserver_upgrade_event142.sql", dbVendorCode);
            if (!DBImportSchema.tableExists(conn, "ARCHIVE_TMP_BULKLOADER12_5"))
                DBImportSchema.importSchema(conn, "tp_sql/sqlserver/archive_db_sqlserver_upgrade_to126sp2.sql", dbVendorCode);
            DBImportSchema.importSchema(conn, "tp_sql/sqlserver/archive_db_sqlserver_upgrade_to14.1.sql", dbVendorCode);
        }
        else if (JDBCSchema.isOracleDb(dbVendorCode))
        {
            DBImportSchema.importSchema(conn, "tp_sql/oracle9i/archive_db_oracle_upgrade_tasksequence.sql", dbVendorCode);
            DBImportSchema.importSchema(conn, "tp_sql/oracle9i/archive_db_oracle_upgrade_event142.sql", dbVendorCode);
            if (!DBImportSchema.tableExists(conn, "ARCHIVE_TMP_BULKLOADER12_5"))
               DBImportSchema.importSchema(conn, "tp_sql/oracle9i/archive_db_oracle_upgrade_to126sp2.sql", dbVendorCode);
            DBImportSchema.importSchema(conn, "tp_sql/oracle9i/archive_db_oracle_upgrade_to14.1.sql", dbVendorCode);
        }
        else if (JDBCSchema.isMySqlDb(dbVendorCode))
        {
            DBImportSchema.importSchema(conn, "tp_sql/mysql/archive_db_mysql_upgrade_tasksequence.sql", dbVendorCode);
            DBImportSchema.importSchema(conn, "tp_sql/mysql/archive_db_mysql_upgrade_event142.sql", dbVendorCode);
            //TODO 14.2 changes are not added. Add if needed.
        }
        else if (JDBCSchema.isDerbyDb(dbVendorCode))
        {
            // Derby gets only the conditional r12.6 SP2 script; the task-sequence and event
            // scripts run for the other vendors only.
            if (!DBImportSchema.tableExists(conn, "ARCHIVE_TMP_BULKLOADER12_5"))
                 DBImportSchema.importSchema(conn, "tp_sql/derby/archive_db_derby_upgrade_to126sp2.sql", dbVendorCode);
            //TODO 14.2 changes are not added. Add if needed.
        }
        // Logged at warn level so the archive upgrade is reported even when info logging is off.
        logger.warn (getServiceName(dsAlias) + " archive database schema was upgraded successfully.");
    }

    /**
     * Procedures are removed before being installed again, so the install starts from none. The
     * fw20 script runs after them, and the caller commits all of it as one transaction.
     */
    private static void upgradeDerbySchema(String dsAlias, Connection conn, int dbVendorCode, ClassLoader cl) throws Exception
    {
           // remove and install procedures and functions
            JDBCSchema.removeDerbyStoredProc(conn);
            JDBCSchema.installDerbyStoredProc(conn);

            DBImportSchema.importSchema(conn, "tp_sql/derby/idm_db_derby_upgrade_fw20.sql", dbVendorCode);
    }

   /**
    * Selects one full-install script by alias and vendor; an alias or vendor with no branch loads
    * nothing and raises no error. For Derby the stored procedures are installed before the script
    * runs.
    */
   private static void loadSchema(String dsAlias, Connection conn, int dbVendorCode, ClassLoader cl) throws Exception {
        if ("alias_audit_ds".equalsIgnoreCase (dsAlias)) {

            if (JDBCSchema.isMsSqlDb(dbVendorCode)) {

                DBImportSchema.importSchema(conn, "imsaudit/db/SqlServer/ims_mssql_audit.sql", dbVendorCode);

            } else if (JDBCSchema.isOracleDb(dbVendorCode)) {

                DBImportSchema.importSchema(conn, "imsaudit/db/Oracle/ims_oracle_audit.sql", dbVendorCode);

            } else if (JDBCSchema.isMySqlDb(dbVendorCode)) {

                 DBImportSchema.importSchema(conn, "imsaudit/db/MySQL/ims_mysql_audit.sql", dbVendorCode);

            } else if (JDBCSchema.isDerbyDb(dbVendorCode)) {

                JDBCSchema.installDerbyStoredProc(conn);
                DBImportSchema.importSchema(conn, "imsaudit/db/Derby/ims_derby_audit.sql", dbVendorCode);

            } // End of MSSQL / ORACLE / DERBY

        } // Audit setup end
        else if ("alias_report_ds".equalsIgnoreCase (dsAlias)) {

            if (JDBCSchema.isMsSqlDb(dbVendorCode)) {

                DBImportSchema.importSchema(conn, "imrexport/db/SqlServer/ims_mssql_report.sql", dbVendorCode);

            } else if (JDBCSchema.isOracleDb(dbVendorCode)) {

                DBImportSchema.importSchema(conn, "imrexport/db/Oracle/ims_oracle_report.sql", dbVendorCode);

            } else if (JDBCSchema.isMySqlDb(dbVendorCode)) {

                DBImportSchema.importSchema(conn, "imrexport/db/MySQL/ims_mysql_report.sql", dbVendorCode);

            } else if (JDBCSchema.isDerbyDb(dbVendorCode)) {

                DBImportSchema.importSchema(conn, "imrexport/db/derby/ims_derby_report.sql", dbVendorCode);

            } // End of MSSQL / ORACLE / DERBY

        } // Report Snapshot end
        else if ("alias_tp_ds".equalsIgnoreCase (dsAlias)) {

            if (JDBCSchema.isMsSqlDb(dbVendorCode)) {

                DBImportSchema.importSchema(conn, "tp_sql/sqlserver/idm_db_sqlserver.sql", dbVendorCode);

            } else if (JDBCSchema.isOracleDb(dbVendorCode)) {

                DBImportSchema.importSchema(conn, "tp_sql/oracle9i/idm_db_oracle.sql", dbVendorCode);

            } else if (JDBCSchema.isMySqlDb(dbVendorCode)) {

                DBImportSchema.importSchema(conn, "tp_sql/mysql/idm_db_mysql.sql", dbVendorCode);

            } else if (JDBCSchema.isDerbyDb(dbVendorCode)) {

                JDBCSchema.installDerbyStoredProc(conn);
                DBImportSchema.importSchema(conn, "tp_sql/derby/idm_db_derby.sql", dbVendorCode);

            } // End of MSSQL / ORACLE / DERBY
        } // Task Persistence database setup end
        else if ("alias_archive_ds".equalsIgnoreCase (dsAlias)) {

            if (JDBCSchema.isMsSqlDb(dbVendorCode)) {

                DBImportSchema.importSchema(conn, "tp_sql/sqlserver/archive_db_sqlserver.sql", dbVendorCode);

            } else if (JDBCSchema.isOracleDb(dbVendorCode)) {

                DBImportSchema.importSchema(conn, "tp_sql/oracle9i/archive_db_oracle.sql", dbVendorCode);

           } else if (JDBCSchema.isMySqlDb(dbVendorCode)) {

                DBImportSchema.importSchema(conn, "tp_sql/mysql/archive_db_mysql.sql", dbVendorCode);

           } else if (JDBCSchema.isDerbyDb(dbVendorCode)) {

                JDBCSchema.installDerbyStoredProc(conn);
                DBImportSchema.importSchema(conn, "tp_sql/derby/archive_db_derby.sql", dbVendorCode);

           } // End of MSSQL / ORACLE / DERBY

        } // Archive database end
        else if ("alias_wp_ds".equalsIgnoreCase(dsAlias)) {
            // The Workpoint load runs several scripts plus seed rows; its tables must already be
            // dropped, which the private createSchema does first.
            loadWorkPointSchema(conn, dbVendorCode, cl);
        } // Workpoint database end

   }

   /**
    * Runs upgrade scripts for the task persistence and Workpoint aliases only and never commits;
    * the task persistence caller wraps it in a transaction, while the Workpoint caller does not.
    */
   private static void upgradeSchema(String dsAlias, Connection conn, int dbVendorCode, ClassLoader cl) throws Exception {
       if ("alias_tp_ds".equalsIgnoreCase (dsAlias)) {
            if (JDBCSchema.isMsSqlDb(dbVendorCode)) {
                // TASKSESSION12_5 present means an r12.5 schema and selects the 125 script;
                // otherwise the older r12 script is used.
                if (DBImportSchema.tableExists(conn, getExistingTableName(dsAlias)))
                    DBImportSchema.importSchema(conn, "tp_sql/sqlserver/idm_db_sqlserver_upgrade_125.sql", dbVendorCode);
                else
                    DBImportSchema.importSchema(conn, "tp_sql/sqlserver/idm_db_sqlserver_upgrade_12.sql", dbVendorCode);
                 
                // For SQL Server and Oracle the task-sequence script follows the version script in
                // the same transaction; MySQL runs only its task-sequence script, and Derby runs
                // none here.
                DBImportSchema.importSchema(conn, "tp_sql/sqlserver/idm_db_sqlserver_upgrade_tasksequence.sql", dbVendorCode);
            } else if (JDBCSchema.isOracleDb(dbVendorCode)) {
                if (DBImportSchema.tableExists(conn, getExistingTableName(dsAlias)))
                    DBImportSchema.importSchema(conn, "tp_sql/oracle9i/idm_db_oracle_upgrade_125.sql", dbVendorCode);
                else
                    DBImportSchema.importSchema(conn, "tp_sql/oracle9i/idm_db_oracle_upgrade_12.sql", dbVendorCode);
                    
                DBImportSchema.importSchema(conn, "tp_sql/oracle9i/idm_db_oracle_upgrade_tasksequence.sql", dbVendorCode);
            }
            else if (JDBCSchema.isMySqlDb(dbVendorCode)) {
                 DBImportSchema.importSchema(conn, "tp_sql/mysql/idm_db_mysql_upgrade_tasksequence.sql", dbVendorCode);  
            }
            else if (JDBCSchema.isDerbyDb(dbVendorCode)) {
                if (DBImportSchema.tableExists(conn, getExistingTableName(dsAlias)))
                    DBImportSchema.importSchema(conn, "tp_sql/derby/idm_db_derby_upgrade_125.sql", dbVendorCode);
                else
                    DBImportSchema.importSchema(conn, "tp_sql/derby/idm_db_derby_upgrade_12.sql", dbVendorCode);
            }
         } // Task Persistence end
         else if ("alias_wp_ds".equalsIgnoreCase(dsAlias)) {
            // Derby maps to the db2 script folder; a vendor with no match keeps invalidDB, so
            // every Workpoint script path below points into that folder.
            String dbFolder = "invalidDB";

            if (JDBCSchema.isMsSqlDb(dbVendorCode))
                dbFolder = "sqlserver";
            else if (JDBCSchema.isOracleDb(dbVendorCode))
                dbFolder = "oracle";
            else if (JDBCSchema.isMySqlDb(dbVendorCode))
                dbFolder = "mysql";
            else
                if (JDBCSchema.isDerbyDb(dbVendorCode))
                    dbFolder =  "db2";

            logger.info ("Searching for workpoint schema files in the following folder: " + dbFolder);

            // Each branch runs the remaining scripts from the stored version up to 3.5.2 in order.
            // Trace: 3.4.2c starts at c-to-d, then d-to-e, wp35_add and wp352_add, four scripts;
            // 3.5a runs only wp352_add. Comparisons ignore case, so 3.4.2C matches too.
            String currentVersion = DBImportSchema.getWorkpointSchemaVersion(conn);
            if (currentVersion.equalsIgnoreCase(WORKPOINT_SCHEMA_VERSION_3_4_2) ||
                currentVersion.equalsIgnoreCase(WORKPOINT_SCHEMA_VERSION_3_4_2A) ||
                currentVersion.equalsIgnoreCase(WORKPOINT_SCHEMA_VERSION_3_4_2B))
            {
                DBImportSchema.importSchema(conn, "wp_config/" + dbFolder + "/wp342b_to_wp342c.sql", dbVendorCode, cl);
                DBImportSchema.importSchema(conn, "wp_config/" + dbFolder + "/wp342c_to_wp342d.sql", dbVendorCode, cl);
                DBImportSchema.importSchema(conn, "wp_config/" + dbFolder + "/wp342d_to_wp342e.sql", dbVendorCode, cl);
                DBImportSchema.importSchema(conn, "wp_config/" + dbFolder + "/wp35_add.sql", dbVendorCode, cl);
                DBImportSchema.importSchema(conn, "wp_config/" + dbFolder + "/wp352_add.sql", dbVendorCode, cl);
                logger.info("Upgrading workpoint from "
                    + currentVersion
                    + " to "
                    + CURRENT_WORKPOINT_SCHEMA_VERSION);
             }
            else if (currentVersion.equalsIgnoreCase(WORKPOINT_SCHEMA_VERSION_3_4_2C))
            {
                DBImportSchema.importSchema(conn, "wp_config/" + dbFolder + "/wp342c_to_wp342d.sql", dbVendorCode, cl);
                DBImportSchema.importSchema(conn, "wp_config/" + dbFolder + "/wp342d_to_wp342e.sql", dbVendorCode, cl);
                DBImportSchema.importSchema(conn, "wp_config/" + dbFolder + "/wp35_add.sql", dbVendorCode, cl);
                DBImportSchema.importSchema(conn, "wp_config/" + dbFolder + "/wp352_add.sql", dbVendorCode, cl);
                logger.info("Upgrading workpoint from "
                         + currentVersion
                         + " to "
                         + CURRENT_WORKPOINT_SCHEMA_VERSION);
             }
            else if (currentVersion.equalsIgnoreCase(WORKPOINT_SCHEMA_VERSION_3_4_2D))
            {
                DBImportSchema.importSchema(conn, "wp_config/" + dbFolder + "/wp342d_to_wp342e.sql", dbVendorCode, cl);
                DBImportSchema.importSchema(conn, "wp_config/" + dbFolder + "/wp35_add.sql", dbVendorCode, cl);
                DBImportSchema.importSchema(conn, "wp_config/" + dbFolder + "/wp352_add.sql", dbVendorCode, cl);
                logger.info("Upgrading workpoint from "
                        + currentVersion
                        + " to "
                        + CURRENT_WORKPOINT_SCHEMA_VERSION);
             }
            else if (currentVersion.equalsIgnoreCase(WORKPOINT_SCHEMA_VERSION_3_4_2E))
            {
                 DBImportSchema.importSchema(conn, "wp_config/" + dbFolder + "/wp35_add.sql", dbVendorCode, cl);
                 DBImportSchema.importSchema(conn, "wp_config/" + dbFolder + "/wp352_add.sql", dbVendorCode, cl);
                logger.info("Upgrading workpoint from "
                             + currentVersion
                             + " to "
                             + CURRENT_WORKPOINT_SCHEMA_VERSION);
             }
             else if (currentVersion.equalsIgnoreCase(WORKPOINT_SCHEMA_VERSION_3_5A))
             {
                  DBImportSchema.importSchema(conn, "wp_config/" + dbFolder + "/wp352_add.sql", dbVendorCode, cl);
                  logger.info("Upgrading workpoint from " + currentVersion + " to " + CURRENT_WORKPOINT_SCHEMA_VERSION);
             }
             else if (currentVersion.equalsIgnoreCase(CURRENT_WORKPOINT_SCHEMA_VERSION))
             {
                  logger.info("Workpoint is up to date. No upgrade was required.");
             }

            // Set the migration flag so the Workflow data gets migrated after the upgrade.
            // The target version is hardcoded as "3.5.2".
            migrateForWorkflow352 = !currentVersion.equalsIgnoreCase(CURRENT_WORKPOINT_SCHEMA_VERSION) && (CURRENT_WORKPOINT_SCHEMA_VERSION.equals(CURRENT_WORKPOINT_SCHEMA_VERSION));
            // The second operand above compares the constant with itself and is always true, so
            // the flag is true exactly when the stored version was not 3.5.2, including versions
            // no branch above handled, for which no script ran.
            if (migrateForWorkflow352)
            {
                logger.debug ("Attempting to add flag table " + WORKPOINT_DATA_MIGRATION_FLAG_TABLE + " in Workflow datasource for data migration");
                // The table is created only when absent; finding it already present means an
                // earlier upgrade left a migration not yet completed, which is logged as an error
                // and the table is left in place.
                if (!DBImportSchema.tableExists(conn, WORKPOINT_DATA_MIGRATION_FLAG_TABLE))
                {
                    logger.debug ("Flag table " + WORKPOINT_DATA_MIGRATION_FLAG_TABLE + " in Workflow datasource doesn't exist as expected");
                    // One column is enough, since only the table's existence is ever tested.
                    String sql = "CREATE TABLE " + WORKPOINT_DATA_MIGRATION_FLAG_TABLE + " (MIGRATE CHAR)";
                    Statement s = null;
                    try
                    {
                        s = conn.createStatement();
                        // Any failure here is swallowed; migrateForWorkflow352 stays true, so this
                        // JVM still reports the migration as pending, but without the table a
                        // restarted JVM would not.
                        s.execute (sql);
                        logger.debug("Done with adding flag table " + WORKPOINT_DATA_MIGRATION_FLAG_TABLE + " in Workflow datasource for data migration");
                    }
                    catch (Exception e)
                    {
                         // failure to add the flag table is ignored
                    }
                    finally
                    {
                        if (s != null)
                        {
                            s.close();
                        }
                    }
                }
                else
                {
                    logger.error("The Workpoint schema is upgraded twice for " + CURRENT_WORKPOINT_SCHEMA_VERSION + ".");
                }
            }
         }
    }

    /*
     * Tells whether the Workflow data migration for WP 3.5.2 is pending.
     */
    public static boolean isMigrationForWorkflow()
    {
        // When the static flag is false, the flag table on the Workpoint datasource decides; the
        // constant self-comparison is always true and adds no restriction. A lookup or connection
        // error or a null DataSource gives false.
        if (!migrateForWorkflow352 && CURRENT_WORKPOINT_SCHEMA_VERSION.equals(CURRENT_WORKPOINT_SCHEMA_VERSION))
        {
            logger.debug("Migration flag is not set for WP " + CURRENT_WORKPOINT_SCHEMA_VERSION);
            Connection conn = null;
            DataSource dataSource = null;
            try
            {
                dataSource = (DataSource)ServiceLocator.getInstance().lookup("alias_wp_ds");
                if (dataSource != null)
                {
                    conn = dataSource.getConnection();
                    if (conn != null)
                    {
                        // Only the table's existence matters; its contents are never read.
                        return DBImportSchema.tableExists(conn, WORKPOINT_DATA_MIGRATION_FLAG_TABLE);
                    }
                }
                else
                {
                    return false;
                }
            }
            catch (Exception e)
            {
                logger.error("Error retrieving migration flag from Workflow datasource");
                return false;
            }
            finally
            {
                if (conn != null)
                {
                    try { conn.close(); } catch (Exception ex) {}
                }
            }
        }

        // Reached when the static flag was already true, set by upgradeSchema in this JVM, or when
        // the connection came back null, in which case it returns the static false.
        return migrateForWorkflow352;
    }

    /*
     * Migrates the Workflow data for WP 3.5.2 and then drops the migration flag table.
     */
    public static void doMigrationForWorkflow(String envOid) throws Exception
    {
        // The migration runs before the flag table is dropped, so if it throws, the exception
        // propagates, the table stays, and isMigrationForWorkflow keeps reporting the migration as
        // pending.
        logger.debug("Migrate Workflow data for WP " + CURRENT_WORKPOINT_SCHEMA_VERSION);
        PersistenceProvider provider = new PersistenceProvider();
        provider.doMigrationForWorkflow352(envOid);
        // Once done, drop the flag from Workflow datasource
        logger.debug ("Drop migration flag table from Workflow datasource");
        Connection conn = null;
        DataSource dataSource = null;
        Statement s = null;
        try
        {
            dataSource = (DataSource)ServiceLocator.getInstance().lookup("alias_wp_ds");
            if (dataSource != null)
            {
                conn = dataSource.getConnection();
                if (conn != null)
                {
                    // The existence check lets a repeated call skip the drop when the table is
                    // already gone.
                    if (DBImportSchema.tableExists(conn, WORKPOINT_DATA_MIGRATION_FLAG_TABLE))
                    {
                        s = conn.createStatement();
                        s.execute ("DROP TABLE " + WORKPOINT_DATA_MIGRATION_FLAG_TABLE);
                        logger.debug("Done with dropping migration flag table from Workflow datasource");
                    }
                }
            }
        }
        catch (SQLException e)
        {
            // A failed drop is only logged; the migration has already run, yet the remaining table
            // makes isMigrationForWorkflow report it as pending again.
            logger.error("Error dropping migration flag table " + WORKPOINT_DATA_MIGRATION_FLAG_TABLE + " from Workflow datasource: " + e.getLocalizedMessage());
            // log and continue
        }
        finally
        {
            if (s != null)
            {
                try { s.close(); } catch (Exception ex) {}
            }
            if (conn != null)
            {
                try { conn.close(); } catch (Exception ex) {}
            }
        }
    }

    /**
     * Drops the existing tables of the database behind the alias.
     * @param dsAlias
     * @param conn
     * @param dbVendorCode
     * @param cl
     * @throws Exception
     */
    private static void dropTables(String dsAlias, Connection conn, int dbVendorCode, ClassLoader cl) throws Exception {

         // Chooses a delete script by alias and vendor. Derby uses runScriptsExclusively with the
         // class loader and then removes its stored procedures, which loadSchema installs again.
         // For report, task persistence and archive, the Oracle script is the fallback for vendors
         // not matched earlier; for audit and report, MySQL drops nothing.
         if ("alias_audit_ds".equalsIgnoreCase(dsAlias)) {

             if (JDBCSchema.isMsSqlDb(dbVendorCode)) {

                 DBImportSchema.dropTables(conn, "imsaudit/db/SqlServer/ims_mssql_audit_delete.sql", dbVendorCode );

             } else if (JDBCSchema.isOracleDb(dbVendorCode)) {

                 DBImportSchema.dropTables(conn, "imsaudit/db/Oracle/ims_oracle_audit_delete.sql", dbVendorCode );

             }

             if (!JDBCSchema.isMySqlDb(dbVendorCode) && JDBCSchema.isDerbyDb(dbVendorCode)){

                 DBImportSchema.runScriptsExclusively(conn, "imsaudit/db/Derby/ims_derby_audit_delete.sql", dbVendorCode, cl);
                 JDBCSchema.removeDerbyStoredProc(conn);

             } // End of MYSQL / DERBY

         } // Audit setup end
         else if ("alias_report_ds".equalsIgnoreCase(dsAlias)) {

             if (JDBCSchema.isMsSqlDb(dbVendorCode)) {

                 DBImportSchema.dropTables(conn, "imrexport/db/SqlServer/ims_mssql_report_delete.sql", dbVendorCode);

             } else if (JDBCSchema.isDerbyDb(dbVendorCode)) {

                 DBImportSchema.runScriptsExclusively(conn, "imrexport/db/derby/ims_derby_report_delete.sql", dbVendorCode, cl);
                 JDBCSchema.removeDerbyStoredProc(conn);

             } else if (!JDBCSchema.isMySqlDb(dbVendorCode)) {

                 DBImportSchema.dropTables(conn, "imrexport/db/Oracle/ims_oracle_report_delete.sql", dbVendorCode);

             } // End of MYSQL / ORACLE / DERBY

         } // Report Snapshot end
         else if ("alias_tp_ds".equalsIgnoreCase(dsAlias)) {
             if (JDBCSchema.isMsSqlDb(dbVendorCode)) {

                 DBImportSchema.dropTables(conn, "tp_sql/sqlserver/idm_db_sqlserver_delete.sql", dbVendorCode);

             } else if (JDBCSchema.isDerbyDb(dbVendorCode)) {

                 DBImportSchema.runScriptsExclusively(conn, "tp_sql/derby/idm_db_derby_delete.sql", dbVendorCode, cl);
                 JDBCSchema.removeDerbyStoredProc(conn);

             } else if (JDBCSchema.isMySqlDb(dbVendorCode)) {

                 DBImportSchema.dropTables(conn, "tp_sql/mysql/idm_db_mysql_delete.sql", dbVendorCode);

             } else {

                 DBImportSchema.dropTables(conn, "tp_sql/oracle9i/idm_db_oracle_delete.sql", dbVendorCode);

             } // End of MSSQL / ORACLE / MYSQL / DERBY

         } // Task Persistence database setup end
         else if ("alias_archive_ds".equalsIgnoreCase(dsAlias)) {

             if (JDBCSchema.isMsSqlDb(dbVendorCode)) {

                 DBImportSchema.dropTables (conn, "tp_sql/sqlserver/archive_db_sqlserver_delete.sql", dbVendorCode);

             } else if (JDBCSchema.isDerbyDb(dbVendorCode)) {

                 DBImportSchema.runScriptsExclusively(conn, "tp_sql/derby/archive_db_derby_delete.sql", dbVendorCode, cl);
                 JDBCSchema.removeDerbyStoredProc(conn);

            } else if (JDBCSchema.isMySqlDb(dbVendorCode)) {

                 DBImportSchema.dropTables(conn, "tp_sql/mysql/archive_db_mysql_delete.sql", dbVendorCode);

            } else {   // don't use isOracleDb because Oracle is the default.

                 DBImportSchema.dropTables(conn, "tp_sql/oracle9i/archive_db_oracle_delete.sql", dbVendorCode);

            } // End of MSSQL / ORACLE / MYSQL / DERBY

        } // Archive database end
        else if ("alias_wp_ds".equalsIgnoreCase(dsAlias))
        {
            dropWorkPointTables(conn, dbVendorCode, cl);
        } // Workpoint database end

    }

   /**
    * Marker table whose presence means the alias already has a schema; null for an unknown alias.
    * The task persistence marker is the r12.5 table, so an r12 database without it is treated as
    * needing an upgrade.
    */
   private static String getExistingTableName(String dsAlias)
   {
       if ("alias_audit_ds".equalsIgnoreCase (dsAlias)){
            return "IMSAUDITTASKSESSION12";
       } else if ("alias_report_ds".equalsIgnoreCase (dsAlias)){
           return "IMREPORT6";
       } else if ("alias_tp_ds".equalsIgnoreCase (dsAlias)){
           return "TASKSESSION12_5";
       } else if ("alias_archive_ds".equalsIgnoreCase (dsAlias)){
           return "ARCHIVE_TASKSESSION12_5";
       } else if ("alias_wp_ds".equalsIgnoreCase (dsAlias)){
           return "WP_INI";
       }
       return null;

   }

   /**
    * Display name used only in log messages; an unknown alias gives null, which then shows as the
    * text null in those messages.
    */
   private static String getServiceName(String dsAlias)
   {
       if ("alias_audit_ds".equalsIgnoreCase (dsAlias)){
         return "Auditing";
       } else if ("alias_report_ds".equalsIgnoreCase (dsAlias)){
         return "Report Snapshot";
       } else if ("alias_tp_ds".equalsIgnoreCase (dsAlias)){
         return "Task Persistence";
       } else if ("alias_archive_ds".equalsIgnoreCase (dsAlias)){
         return "Archive";
       } else if ("alias_wp_ds".equalsIgnoreCase (dsAlias)){
         return "Workpoint";
       }
       return null;
   }


   /**
    * Only the Workpoint alias has post-create work: the rights script, run on a new connection
    * after the main one is closed. Errors while running it are swallowed, so it never fails setup,
    * and MySQL or unmatched vendors get no script. An exception from closing the connection still
    * propagates.
    */
   private static void postCreateSchema(String dsAlias, DataSource dataSource, int dbVendorCode, ClassLoader cl) throws Exception {
       if ("alias_wp_ds".equalsIgnoreCase (dsAlias)){
           Connection conn = null;
           try {
                conn = dataSource.getConnection();
                if (JDBCSchema.isMsSqlDb(dbVendorCode)) {
                   DBImportSchema.importSchema(conn, "wp_config/sqlserver/wp_rights.sql", dbVendorCode, cl);
               } else if (JDBCSchema.isOracleDb(dbVendorCode)) {
                   DBImportSchema.importSchema(conn, "wp_config/oracle/wp_rights.sql", dbVendorCode, cl);
               } else if (JDBCSchema.isDerbyDb(dbVendorCode)) {
                   DBImportSchema.importSchema(conn, "wp_config/db2/wp_rights.sql", dbVendorCode, cl);
               }
           } catch (Exception e2){
           } finally {
               if (conn != null)
                   conn.close();
           }
       }
   }

    /**
     * Before running this method, ensure that the Workpoint tables have been dropped
     * @param conn
     * @param dbVendorCode
     * @param cl
     * @throws Exception
     */
    private static void loadWorkPointSchema(Connection conn, int dbVendorCode, ClassLoader cl) throws Exception
    {
        // Runs the base, addfk, addsp and const scripts in that order, then inserts two seed rows.
        // It runs inside the transaction opened by the private createSchema, so scripts and seed
        // rows commit together; SQL Server and Oracle are the only vendors that run addsp.
        PreparedStatement ps = null;
        logger.info("Loading WorkPoint Schema.");
        try
        {
                if (JDBCSchema.isMsSqlDb(dbVendorCode))
                {
                    DBImportSchema.importSchema(conn, "wp_config/sqlserver/wp.sql", dbVendorCode, cl);
                    DBImportSchema.importSchema(conn, "wp_config/sqlserver/wp_addfk.sql", dbVendorCode, cl);
                    DBImportSchema.importSchema(conn, "wp_config/sqlserver/wp_addsp.sql", dbVendorCode, cl);
                    DBImportSchema.importSchema(conn, "wp_config/sqlserver/wp_const.sql", dbVendorCode, cl);
                }
                else if (JDBCSchema.isOracleDb(dbVendorCode))
                {
                    DBImportSchema.importSchema(conn, "wp_config/oracle/wp.sql", dbVendorCode, cl);
                    DBImportSchema.importSchema(conn, "wp_config/oracle/wp_addfk.sql", dbVendorCode, cl);
                    // The Oracle addsp script is read through getScript rather than by path, so
                    // its comments are stripped and lone semicolon lines become slash lines before
                    // DBImportSchema runs the text.
                    StringBuffer script = SetupDatabase.getScript("wp_config/oracle/wp_addsp.sql", cl);
                    DBImportSchema.importSchema(conn, script, dbVendorCode);
                    DBImportSchema.importSchema(conn, "wp_config/oracle/wp_const.sql", dbVendorCode, cl);
                }
                else if (JDBCSchema.isMySqlDb(dbVendorCode))
                {
                    DBImportSchema.importSchema(conn, "wp_config/mysql/wp.sql", dbVendorCode, cl);
                    DBImportSchema.importSchema(conn, "wp_config/mysql/wp_addfk.sql", dbVendorCode, cl);
                    DBImportSchema.importSchema(conn, "wp_config/mysql/wp_const.sql", dbVendorCode, cl);
                }
                else if (JDBCSchema.isDerbyDb(dbVendorCode))
                {
                    DBImportSchema.importSchema(conn, "wp_config/db2/wp.sql", dbVendorCode, cl);                    
                    DBImportSchema.importSchema(conn, "wp_config/db2/wp_addfk.sql", dbVendorCode, cl);
                    DBImportSchema.importSchema(conn, "wp_config/db2/wp_const.sql", dbVendorCode, cl);
                }
                    // The seed inserts run for every vendor, including one that matched no branch
                    // above, with the ID and the current time bound as parameters.
                    String sql = "INSERT INTO WP_INI (SECTION_NAME, KEY_NAME, KEY_VALUE, ROW_VERSION, LU_ID," +
                                 " LU_DATE) VALUES ('Database', 'ID', ?, 1, 'WorkPoint', ?)";
                    ps = conn.prepareStatement(sql);
                    ps.setString(1, DATABASEID);
                    ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
                    ps.executeUpdate();
                    // Closed before ps is reused so the first statement is released; the finally
                    // block closes whichever statement ps holds last.
                    ps.close();
                    sql = "INSERT INTO WP_DATABASE (WP_DB, NAME, ROW_VERSION," +
                          " LU_ID, LU_DATE)" +
                          " VALUES (?, 'WorkPoint Database', 1," +
                          " 'WorkPoint', ?)";
                    ps = conn.prepareStatement(sql);
                    ps.setString(1, DATABASEID);
                    ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
                    ps.executeUpdate();
        }
        catch(Exception e)
        {
            // Logged and rethrown, so the caller's catch rolls back the whole load, scripts and
            // seed rows alike.
            logger.error("Error loading InSession workflow table schema", e);
            throw e;
        }
        finally {
                   if (ps != null) {
                        ps.close();
                   }
        }
    }

    /**
     * Drops the Workpoint indexes, foreign keys and tables,
     * then the Workpoint roles.
     * @param conn
     */
    private static void dropWorkPointTables(Connection conn, int dbVendorCode, ClassLoader cl) throws Exception
    {

        // Indexes and foreign keys are removed before the tables so no table drop is blocked by a
        // constraint that refers to it.
        if (JDBCSchema.isMsSqlDb(dbVendorCode)){
            DBImportSchema.runScriptsExclusively(conn, "wp_config/sqlserver/wp_index_drop.sql", dbVendorCode, cl);
            DBImportSchema.runScriptsExclusively(conn, "wp_config/sqlserver/wp_dropfk.sql", dbVendorCode, cl);
            DBImportSchema.runScriptsExclusively(conn, "wp_config/sqlserver/wp_drop_tables.sql", dbVendorCode, cl);
        } else if (JDBCSchema.isOracleDb(dbVendorCode)) {
            DBImportSchema.runScriptsExclusively(conn, "wp_config/oracle/wp_index_drop.sql", dbVendorCode, cl);
            DBImportSchema.runScriptsExclusively(conn, "wp_config/oracle/wp_dropfk.sql", dbVendorCode, cl);
            DBImportSchema.runScriptsExclusively(conn, "wp_config/oracle/wp_drop_tables.sql", dbVendorCode, cl);
        } else if (JDBCSchema.isMySqlDb(dbVendorCode)) {
            DBImportSchema.runScriptsExclusively(conn, "wp_config/mysql/wp_index_drop.sql", dbVendorCode, cl);
            DBImportSchema.runScriptsExclusively(conn, "wp_config/mysql/wp_dropfk.sql", dbVendorCode, cl);
            DBImportSchema.runScriptsExclusively(conn, "wp_config/mysql/wp_drop_tables.sql", dbVendorCode, cl);
        } else if (JDBCSchema.isDerbyDb(dbVendorCode)) {
            DBImportSchema.runScriptsExclusively(conn, "wp_config/db2/wp_index_drop.sql", dbVendorCode, cl);
            DBImportSchema.runScriptsExclusively(conn, "wp_config/db2/wp_dropfk.sql", dbVendorCode, cl);
            DBImportSchema.runScriptsExclusively(conn, "wp_config/db2/wp_drop_tables.sql", dbVendorCode, cl);
        }
        PreparedStatement ps = null;
        PreparedStatement ps1 = null;
        ResultSet rs = null;
        try{
            // drop roles
            String sql = "";
            // Each vendor lists its own role or grant rows whose name starts with WP_; MySQL gets
            // no query, and any exception anywhere in the role step is swallowed.
            if (JDBCSchema.isMsSqlDb(dbVendorCode)){
                sql = "SELECT name FROM sysusers WHERE issqlrole = '1' AND name LIKE 'WP_%'";
            } else if (JDBCSchema.isOracleDb(dbVendorCode)){
                sql = "SELECT granted_role FROM user_role_privs WHERE granted_role LIKE 'WP_%'";
            } else if (JDBCSchema.isDerbyDb(dbVendorCode)){
                sql = "SELECT grantee, tableid FROM sys.systableperms WHERE tableid like 'WP_%'";
            }
            ps =  conn.prepareStatement(sql);
            rs = ps.executeQuery();
            while (rs.next()){
                if (JDBCSchema.isMsSqlDb(dbVendorCode)){
                    sql = "EXEC sp_dropgroup " + rs.getString(1);
                } else if (JDBCSchema.isOracleDb(dbVendorCode)){
                    sql = "DROP ROLE " + rs.getString(1);
                } else if (JDBCSchema.isDerbyDb(dbVendorCode)){
                    // Derby revokes privileges table by table, using the grantee from column 1 and
                    // the table id from column 2 of the query result.
                    sql = "REVOKE ALL PRIVILEGES ON TABLE " + rs.getString(2) + " FROM " + rs.getString(1);
                }
                ps1 =  conn.prepareStatement(sql);
                ps1.executeUpdate();
                ps1.close();
                // Set to null after closing so the finally block does not close the same statement
                // a second time.
                ps1 = null;
            }
         } catch(Exception e){
        } finally {
           if (rs != null)
               rs.close();
           if (ps1 != null)
               ps1.close();
           if (ps != null)
               ps.close();
        }


    }

    /**
     * Reads a SQL resource into a buffer for DBImportSchema, trimming each line and stripping
     * comments. A null loader falls back to the thread context class loader. If the resource is
     * missing, getResourceAsStream returns null and building the reader throws a
     * NullPointerException before any reading.
     */
    private static StringBuffer getScript(String sqlFileName, ClassLoader cl) throws Exception {
        if (cl == null) {
            cl = Thread.currentThread().getContextClassLoader();
        }
        InputStream fis = cl.getResourceAsStream(sqlFileName);
        InputStreamReader streamReader = new InputStreamReader(fis);
        BufferedReader reader = new BufferedReader(streamReader);
        StringBuffer script = new StringBuffer();
        String line = null;
        try
        {
          do
          {
            line = reader.readLine();
            if(line != null)
            {
              line = line.trim();
              // A line holding only a semicolon is emitted as a line holding a slash; any other
              // line keeps its own semicolons.
              if(line.equals(";"))
                script.append("/\n");	//$NON-NLS-1$
              else
                if(line.startsWith("--") || line.startsWith("/*"))	//$NON-NLS-1$ //$NON-NLS-2$
                  ;
                else
                {
                int beg = line.indexOf("/*");	//$NON-NLS-1$
                if(beg > 0)
                {
                  int end = line.indexOf("*/");	//$NON-NLS-1$
                  if(end <= 0)
                  {
                    String header = line.substring(0, beg);
                    do
                    {
                      line = reader.readLine();
                      if(line != null && (end = line.indexOf("*/")) > -1)	//$NON-NLS-1$
                      {
                        script.append(header + " " + line.substring(end + 2) + '\n');	//$NON-NLS-1$
                        break;
                      }
                    } while(line != null && end == -1);
                    if(line == null)
                      new Exception("There is syntax error in file: " + sqlFileName);	//$NON-NLS-1$
                    // continue jumps to the loop test, which ends the read when the file ran out
                    // inside the comment.
                    continue;
                  }
                  if(end < beg)
                    new Exception("There is syntax error in file: " + sqlFileName);	//$NON-NLS-1$
                  script.append(line.substring(0, beg) + line.substring(end + 2) + '\n');
                } else
                {
                 script.append(line + '\n');
                }
              }
            }
          } while(line != null);
        }
        finally
        {
          // All three are closed whether reading succeeds or throws.
          reader.close();
          streamReader.close();
          fis.close();
        }
        return script;
    }

    /**
     * Builds or upgrades the report snapshot schema in two stages: marker-table checks bring an
     * old schema up to r12.5 SP1, then version rungs apply one script each. Every rung reads the
     * version again, so when a script records the next version the following rung picks it up and
     * several rungs run in one call.
     */
    private static void setupReportingSchema(Connection conn, String serviceName, int dbVendorCode, ClassLoader cl ) throws Exception {

         if (!DBImportSchema.tableExists(conn, SetupDatabase.SNAPSHOT_VERSION_TABLE))
         {
             logger.debug("Not a r12.5 schema");
             // No version table and no IMREPORT6 means an empty database, so the full create runs
             // in one transaction. This is the only explicit commit here; the upgrade scripts
             // below run in whatever commit mode the connection has.
             if (!DBImportSchema.tableExists(conn, "IMREPORT6"))
             {
                  logger.info("****** Creating " + serviceName + " database schema.");

                  // Delete if any partial schema exist
                  dropTables("alias_report_ds", conn, dbVendorCode, cl);

                  // For create schema, commit is only done after everything is successfull
                  conn.setAutoCommit(false);
                  loadSchema("alias_report_ds", conn, dbVendorCode, cl);

                  // Now commit
                  conn.commit();
                  if (DBImportSchema.tableExists(conn, "IMREPORT6"))
                  {
                      logger.info(serviceName+" database schema was created successfully.");
                  } else
                  {
                     logger.error(serviceName+" database schema was not created successfully.");
                  }
             } else
             {
                 // check for special case
                 // imreport6 table exists
                 // but it is r8 snapshot schema so upgrade to r12;
                if (!DBImportSchema.tableExists(conn, "IMRPTSNAPSHOTS12"))
                {
                   // IMREPORT6 without IMRPTSNAPSHOTS12 marks the oldest layout, which first gets
                   // the 8-to-r12 script; every pre-r12.5 schema then goes through the
                   // r12-to-r12.5 and r12.5-to-SP1 scripts.
                   logger.info("****** Upgrading Schema for " + serviceName + " to r12.0 since its is a r8 schema.");
                   // SQL server
                   if (JDBCSchema.isMsSqlDb(dbVendorCode))
                   {
                       DBImportSchema.importSchema(conn, "imrexport/db/SqlServer/ims_mssql_upgrade_8_to_r12.sql", dbVendorCode);
                   } else
                   if (JDBCSchema.isOracleDb(dbVendorCode))
                   {
                       DBImportSchema.importSchema(conn, "imrexport/db/Oracle/ims_oracle_upgrade_8_to_r12.sql", dbVendorCode);
                   } else
                   if (JDBCSchema.isDerbyDb(dbVendorCode))
                   {
                   } // End of MSSQL / ORACLE / DERBY
                }
                // follow the normal flow
                logger.info("****** Upgrading Schema for: " + serviceName + " from r12 to r12.5");
                // SQL server
                if (JDBCSchema.isMsSqlDb(dbVendorCode))
                {
                    DBImportSchema.importSchema(conn, "imrexport/db/SqlServer/ims_mssql_upgrade_12_to_r125.sql", dbVendorCode);
                } else
                if (JDBCSchema.isOracleDb(dbVendorCode))
                {
                    DBImportSchema.importSchema(conn, "imrexport/db/Oracle/ims_oracle_upgrade_12_to_r125.sql", dbVendorCode);
                } else
                if (JDBCSchema.isDerbyDb(dbVendorCode))
                {
                } // End of MSSQL / ORACLE / DERBY
                // follow the normal flow
                logger.info("****** Upgrading Schema for: " + serviceName + " from r12.5 to r12.5 SP1");
                // SQL server
                if (JDBCSchema.isMsSqlDb(dbVendorCode))
                {
                    DBImportSchema.importSchema(conn, "imrexport/db/SqlServer/ims_mssql_upgrade_125_to_r125sp1.sql", dbVendorCode);
                } else
                if (JDBCSchema.isOracleDb(dbVendorCode))
                {
                    DBImportSchema.importSchema(conn, "imrexport/db/Oracle/ims_oracle_upgrade_125_to_r125sp1.sql", dbVendorCode);
                } else
                if (JDBCSchema.isDerbyDb(dbVendorCode))
                {
                } // End of MSSQL / ORACLE / DERBY
              }
         } else // r12.5 schema: upgrade to r12.5 SP1 if needed
         {
              // With the version table present, the SP1 script runs only when IMRPOLICYXPRESS125
              // is missing.
              if (!DBImportSchema.tableExists(conn, "IMRPOLICYXPRESS125"))
              {
                  logger.info("****** Upgrading Schema for: " + serviceName + " from r12.5 to r12.5 SP1");
                  // SQL server
                  if (JDBCSchema.isMsSqlDb(dbVendorCode))
                  {
                      DBImportSchema.importSchema(conn, "imrexport/db/SqlServer/ims_mssql_upgrade_125_to_r125sp1.sql", dbVendorCode);
                  } else
                  if (JDBCSchema.isOracleDb(dbVendorCode))
                  {
                      DBImportSchema.importSchema(conn, "imrexport/db/Oracle/ims_oracle_upgrade_125_to_r125sp1.sql", dbVendorCode);
                  } else
                  if (JDBCSchema.isDerbyDb(dbVendorCode))
                  {
                  } // End of MSSQL / ORACLE / DERBY
              }
         } // from r12.5 SP1 up to CURRENT_SNAPSHOT_SCHEMA_VERSION
         // Trace: a stored 12.5.1.0.0 runs the SP7 script here; if that script leaves 12.5.7.0.0
         // behind, the next rung runs too, and so on up the chain. The Derby branches are empty,
         // so on Derby no rung runs a script.
         if (DBImportSchema.isSnapshotSchemaMatchVersion (conn, SetupDatabase.IM_12_5_1_SNAPSHOT_SCHEMA_VERSION))
         {

              logger.info("****** Upgrading Schema for: " + serviceName + " from r12.5SPx to r12.5 SP7");

              // SQL server
              if (JDBCSchema.isMsSqlDb(dbVendorCode))
              {
                  DBImportSchema.importSchema(conn, "imrexport/db/SqlServer/ims_mssql_upgrade_125sp1_to_r125sp7.sql", dbVendorCode);

              } else
              if (JDBCSchema.isOracleDb(dbVendorCode))
              {
                  DBImportSchema.importSchema(conn, "imrexport/db/Oracle/ims_oracle_upgrade_125sp1_to_r125sp7.sql", dbVendorCode);

              } else
              if (JDBCSchema.isDerbyDb(dbVendorCode))
              {

              } // End of MSSQL / ORACLE / DERBY

         }

         if  (DBImportSchema.isSnapshotSchemaMatchVersion (conn, SetupDatabase.IM_12_5_7_SNAPSHOT_SCHEMA_VERSION)) {

              logger.info("****** Upgrading Schema for: " + serviceName + " from r12.5 SP7 to r12.6SP1");

              // SQL server
              if (JDBCSchema.isMsSqlDb(dbVendorCode))
              {
                  DBImportSchema.importSchema(conn, "imrexport/db/SqlServer/ims_mssql_upgrade_125sp7_to_r126sp1.sql", dbVendorCode);

              } else
              if (JDBCSchema.isOracleDb(dbVendorCode))
              {
                  DBImportSchema.importSchema(conn, "imrexport/db/Oracle/ims_oracle_upgrade_125sp7_to_r126sp1.sql", dbVendorCode);

              } else
              if (JDBCSchema.isDerbyDb(dbVendorCode))
              {
              } // End of MSSQL / ORACLE / DERBY
         }

         // Errors in the r12.6 SP2 rung are rethrown, so the ladder stops there.
         try {

             if (DBImportSchema.isSnapshotSchemaMatchVersion (conn, SetupDatabase.IM_12_6_1_SNAPSHOT_SCHEMA_VERSION)) {

                  logger.info("****** Upgrading Schema for: " + serviceName + " to r12.6SP2");

                  // SQL server
                  if (JDBCSchema.isMsSqlDb(dbVendorCode))
                  {
                      DBImportSchema.importSchema(conn, "imrexport/db/SqlServer/ims_mssql_upgrade_r126sp1_to_r126sp2.sql", dbVendorCode);

                  } else
                  if (JDBCSchema.isOracleDb(dbVendorCode))
                  {
                      DBImportSchema.importSchema(conn, "imrexport/db/Oracle/ims_oracle_upgrade_126sp1_to_r126sp2.sql", dbVendorCode);

                  } else
                  if (JDBCSchema.isDerbyDb(dbVendorCode))
                  {
                  } // End of MSSQL / ORACLE / DERBY
             }

        } catch (Exception e)
        {
            throw e;
        }

         if (DBImportSchema.isSnapshotSchemaMatchVersion (conn, SetupDatabase.IM_12_6_2_SNAPSHOT_SCHEMA_VERSION)) {

              logger.info("****** Upgrading Schema for: " + serviceName + " to r12.6SP8");

              // SQL server
              if (JDBCSchema.isMsSqlDb(dbVendorCode))
              {
                  DBImportSchema.importSchema(conn, "imrexport/db/SqlServer/ims_mssql_upgrade_126sp2_to_r126sp8.sql", dbVendorCode);

              } else
              if (JDBCSchema.isOracleDb(dbVendorCode))
              {
                  DBImportSchema.importSchema(conn, "imrexport/db/Oracle/ims_oracle_upgrade_126sp2_to_r126sp8.sql", dbVendorCode);

              } else
              if (JDBCSchema.isDerbyDb(dbVendorCode))
              {
              } // End of MSSQL / ORACLE / DERBY

         }

         // Final rung: any version other than 14.1.0.0.0 runs the r12.6 SP8-to-r14 SP1 script,
         // including 12.6.8.0.0 and versions no earlier rung matched.
         if (!DBImportSchema.isSnapshotSchemaMatchVersion (conn, SetupDatabase.CURRENT_SNAPSHOT_SCHEMA_VERSION))
         {

              logger.info("****** Upgrading Schema for: " + serviceName + " to r14SP1");

              // SQL server
              if (JDBCSchema.isMsSqlDb(dbVendorCode))
              {
                  DBImportSchema.importSchema(conn, "imrexport/db/SqlServer/ims_mssql_upgrade_r126sp8_to_r14sp1.sql", dbVendorCode);

              } else
              if (JDBCSchema.isOracleDb(dbVendorCode))
              {
                  DBImportSchema.importSchema(conn, "imrexport/db/Oracle/ims_oracle_upgrade_r126sp8_to_r14sp1.sql", dbVendorCode);

              } else
              if (JDBCSchema.isDerbyDb(dbVendorCode))
              {
              } // End of MSSQL / ORACLE / DERBY

         }// end of if (!DBImportSchema.isSnapshotSchemaMatchVersion(conn, CURRENT_SNAPSHOT_SCHEMA_VERSION))
         else
         {
               logger.info("****** Schema for: " + serviceName + " is up to date.");
         }

    }

    /**
     * Shuts down the embedded Derby engine.
     */
    public static void shutdownDerby() {
        //shutdown derby explicitly to ensure all write locks are released
         try {
             // A shutdown request on this URL stops the whole embedded Derby engine. Any other
             // SQLState, such as the one for a missing driver, is logged; Throwable is caught so a
             // shutdown problem never reaches the caller.
             DriverManager.getConnection("jdbc:derby:;shutdown=true");
         }catch(SQLException se ) {
             //Derby reports a successful shutdown with SQLState XJ015
            if (se.getSQLState() == null || !se.getSQLState().equals("XJ015"))
               logger.error("Unable to shut down derby", se);
         } catch (Throwable t) {
            logger.error("Unable to shut down derby", t);
         }

    }


    /**
     * create non stanard accounts table
     * @param conn
     * @param dbVendorCode
     * @throws Exception
     */
    private static void createNonStandardAccountsTables(Connection conn, int dbVendorCode) throws Exception {
        // Creates the table only when absent, so repeated setup runs leave an existing table
        // untouched; MySQL has no script.
        if (!DBImportSchema.tableExists(conn, NON_STANDARD_ACCOUNTS_TABLE)) {
            logger.info("Begin to add non standard accounts table in snapshot database schema.");

            // SQL server
            if (JDBCSchema.isMsSqlDb(dbVendorCode)) {

                DBImportSchema.importSchema(conn, "imrexport/db/SqlServer/ims_non_standard_accounts.sql", dbVendorCode);

            } else if (JDBCSchema.isOracleDb(dbVendorCode)) {

                DBImportSchema.importSchema(conn, "imrexport/db/Oracle/ims_non_standard_accounts.sql", dbVendorCode);

            } else if (JDBCSchema.isDerbyDb(dbVendorCode)) {

                DBImportSchema.importSchema(conn, "imrexport/db/derby/ims_non_standard_accounts.sql", dbVendorCode);

            } else if (JDBCSchema.isMySqlDb(dbVendorCode)) {
                // TODO MYSQL need to check whether this table is needed.
            } // End of MSSQL / ORACLE / DERBY
        }
    }

     /**
     * upgrade r13 or lower to r12.6SP2 audit schema
     * @param dsAlias
     * @param conn
     * @param dbVendorCode
     * @param cl
     * @throws Exception
     */
    private static void upgradeAuditSchemaTo12SP2(String dsAlias, Connection conn, int dbVendorCode, ClassLoader cl) throws Exception {

         // upgrade to 12.6 SP2 schema
         // SQL server
         if (JDBCSchema.isMsSqlDb(dbVendorCode)) {

             // Only SQL Server and Oracle have a script; for MySQL and Derby the method runs
             // nothing but still logs success.
             DBImportSchema.importSchema(conn, "imsaudit/db/SqlServer/ims_mssql_audit_upgrade_from_r13_to_126sp2.sql", dbVendorCode);

         } else if (JDBCSchema.isOracleDb(dbVendorCode)) {

             DBImportSchema.importSchema(conn, "imsaudit/db/Oracle/ims_oracle_audit_upgrade_from_r13_to_126sp2.sql", dbVendorCode);

         } else if (JDBCSchema.isDerbyDb(dbVendorCode)) {

         } // End of MSSQL / ORACLE / DERBY

         logger.info (getServiceName(dsAlias) + " database schema was upgraded successfully to 12SP2");

    }

     /**
     * upgrade r12sp2 to r14sp2 audit schema
     * @param dsAlias
     * @param conn
     * @param dbVendorCode
     * @param cl
     * @throws Exception
     */
    private static void upgradeAuditSchemaTo14SP2(String dsAlias, Connection conn, int dbVendorCode, ClassLoader cl) throws Exception {

         // upgrade to 14 SP2 schema
         // SQL server
         if (JDBCSchema.isMsSqlDb(dbVendorCode)) {

             // As with the 12.6 SP2 step, only SQL Server and Oracle run a script, and the success
             // message is logged for every vendor.
             DBImportSchema.importSchema(conn, "imsaudit/db/SqlServer/ims_mssql_audit_upgrade_from_126sp2_to_14sp2.sql", dbVendorCode);

         } else if (JDBCSchema.isOracleDb(dbVendorCode)) {

             DBImportSchema.importSchema(conn, "imsaudit/db/Oracle/ims_oracle_audit_upgrade_from_126sp2_to_14sp2.sql", dbVendorCode);

         } else if (JDBCSchema.isDerbyDb(dbVendorCode)) {

         } // End of MSSQL / ORACLE / DERBY

         logger.info (getServiceName(dsAlias) + " database schema was upgraded successfully to 14.2");

    }

   /** Will call the various upgrade procedures for r12.5 based schema
    * @param conn
    * @param dbVendorCode
    * @param serviceName
    * @return true if the schema was upgraded,
    *         false otherwise
    * @throws Exception
    */
   private static boolean taskPersistanceUpgrade(Connection conn, int dbVendorCode, String serviceName) throws SQLException, Exception {
      // All four steps run in this fixed order with no short-circuit, since each tests its own
      // table or column and decides on its own. Each step that runs commits separately, so a
      // failure in a later step leaves earlier ones committed. Callers in this class ignore the
      // returned value.
      boolean upgraded = false;
      if (taskPersistanceUpgradeTaskSequence (conn, dbVendorCode, serviceName))
         upgraded = true;
      if (taskPersistanceUpgradeCmplTasks (conn, dbVendorCode, serviceName))
         upgraded = true;
      if (taskPersistanceUpgradeDxTempData (conn, dbVendorCode, serviceName))
         upgraded = true;
      if (taskPersistanceUpgradeEvent142 (conn, dbVendorCode, serviceName))
         upgraded = true;
      if (upgraded)
         logger.warn(serviceName+ " database schema was upgraded successfully.");
      return upgraded;
   }

   /**
    * The upgrade procedure for the taskSequence's
    * @param conn
    * @param dbVendorCode
    * @param serviceName
    * @return true if there was an update
    * @throws SQLException
    * @throws Exception
    */
   // taskSequence's upgrade
   private static boolean taskPersistanceUpgradeTaskSequence(Connection conn, int dbVendorCode, String serviceName) throws SQLException, Exception {
      String sqlFileName = null;
      boolean upgraded = false;
      // archiveDbNeedsUpdate is raised as soon as TASKSESSIONSEQUENCEENV is missing, before a
      // script is chosen, so even Derby, which has no script here, marks the archive for update.
      if (!DBImportSchema.tableExists(conn, "TASKSESSIONSEQUENCEENV")) {
         archiveDbNeedsUpdate = true; // archive Will be updated later
         if (JDBCSchema.isMsSqlDb(dbVendorCode)) {
            sqlFileName = "tp_sql/sqlserver/idm_db_sqlserver_upgrade_tasksequence.sql";
         } else if (JDBCSchema.isOracleDb(dbVendorCode)) {
            sqlFileName = "tp_sql/oracle9i/idm_db_oracle_upgrade_tasksequence.sql";
         } else if (JDBCSchema.isMySqlDb(dbVendorCode))
            sqlFileName = "tp_sql/mysql/idm_db_mysql_upgrade_tasksequence.sql"; 
         if (sqlFileName != null) {
            //no Derby script for the task sequence
            conn.setAutoCommit(false); //commit the upgrade as one transaction
            DBImportSchema.importSchema(conn, sqlFileName, dbVendorCode);
            conn.commit();
            logger.info(serviceName+ " database schema was upgraded successfully (tasksequence).");
            upgraded = true;
         }
      }
      return upgraded;
   }

   /**
    * The upgrade procedure for the cmpl tables
    * @param conn
    * @param dbVendorCode
    * @param serviceName
    * @return true if there was an update
    * @throws SQLException
    * @throws Exception
    */
   // cmpl tables upgrade
   private static boolean taskPersistanceUpgradeCmplTasks(Connection conn, int dbVendorCode, String serviceName) throws SQLException, Exception {
      String sqlFileName = null;
      boolean upgraded = false;
      // Same pattern for the completed-task table: the archive flag is raised whenever the table
      // is missing, but only SQL Server and Oracle have a script, so MySQL and Derby return false.
      if (!DBImportSchema.tableExists(conn, NEW_TP_ARCHIVE_TABLE)) {
         archiveDbNeedsUpdate = true; // archive Will be updated later
         if (JDBCSchema.isMsSqlDb(dbVendorCode)) {           
            sqlFileName = "tp_sql/sqlserver/idm_db_sqlserver_upgrade_cmpl_tasks.sql";
         } else if (JDBCSchema.isOracleDb(dbVendorCode)) {           
            sqlFileName = "tp_sql/oracle9i/idm_db_oracle_upgrade_cmpl_tasks.sql";
         }
         if (sqlFileName != null) {
            conn.setAutoCommit(false); //commit the upgrade as one transaction
            DBImportSchema.importSchema(conn, sqlFileName, dbVendorCode);
            conn.commit();
            logger.info(new StringBuilder()
               .append(serviceName)
               .append(" database schema was upgraded successfully(")
               .append(NEW_TP_ARCHIVE_TABLE)
               .append(").")
               .toString());
            upgraded = true;
         }
      }
      return upgraded;
   }

   /**
    * The upgrade procedure for DX_TMP_DATA
    * @param conn
    * @param dbVendorCode
    * @param serviceName
    * @return true if there was an update
    * @throws SQLException
    * @throws Exception
    */
   // DX_TMP_DATA upgrade
   private static boolean taskPersistanceUpgradeDxTempData(Connection conn, int dbVendorCode, String serviceName) throws SQLException, Exception {
      String sqlFileName = null;
      boolean upgraded = false;
      //The dx temp data is a new table so check if it exists.
      if (!DBImportSchema.tableExists(conn, DX_TMP_DATA_TABLE)) {
         if (JDBCSchema.isMsSqlDb(dbVendorCode)) {
            sqlFileName = "tp_sql/sqlserver/idm_db_sqlserver_upgrade_dx141.sql";
         } else if (JDBCSchema.isOracleDb(dbVendorCode)) {
            sqlFileName = "tp_sql/oracle9i/idm_db_oracle_upgrade_dx141.sql";
         }
         else if (JDBCSchema.isMySqlDb(dbVendorCode)) {
             sqlFileName = "tp_sql/mysql/idm_db_mysql_upgrade_dx141.sql";
         }
         if (sqlFileName != null) {
            conn.setAutoCommit(false); //commit the upgrade as one transaction
            DBImportSchema.importSchema(conn, sqlFileName, dbVendorCode);
            conn.commit();
            logger.info(new StringBuilder()
               .append(serviceName)
               .append(" database schema was upgraded successfully(")
               .append(DX_TMP_DATA_TABLE)
               .append(").")
               .toString());
            upgraded = true;
         }
      }
      return upgraded;
   }

   /** Adds the attributes column to the completed task session table
    * and upgrades the matching event table; the archive database is
    * flagged for update afterwards.
    * @param conn
    * @param dbVendorCode
    * @param serviceName
    * @return true if there was an update
    * @throws SQLException
    * @throws Exception
    */
   // Event and TaskSession
   private static boolean taskPersistanceUpgradeEvent142(Connection conn, int dbVendorCode, String serviceName) throws SQLException, Exception {
      String sqlFileName = null;
      boolean upgraded = false;
      // The column test uses DBDAOFactory's completed-table prefix and task-session name, so
      // changing those constants moves the check. The archive flag is raised only after a script
      // has run and committed, so Derby never raises it from this step.
      if (!DBImportSchema.columnExists(conn, DBDAOFactory.COMPLETED_TABLE_PREFIX+DBDAOFactory.TS_TABLE_NAME, "attributes")) {
         if (JDBCSchema.isMsSqlDb(dbVendorCode)) {
            sqlFileName = "tp_sql/sqlserver/idm_db_sqlserver_upgrade_event142.sql";
         } else if (JDBCSchema.isOracleDb(dbVendorCode)) {
            sqlFileName = "tp_sql/oracle9i/idm_db_oracle_upgrade_event142.sql";
         }
         else if (JDBCSchema.isMySqlDb(dbVendorCode)) {
            sqlFileName = "tp_sql/mysql/idm_db_mysql_upgrade_event142.sql";
         }
         if (sqlFileName != null) {
            //no Derby script for this upgrade
            conn.setAutoCommit(false); //commit the upgrade as one transaction
            DBImportSchema.importSchema(conn, sqlFileName, dbVendorCode);
            conn.commit();
            logger.info(serviceName+ " database schema event12_5 and tasksession12_5 was upgraded successfully.");
            upgraded = true;
            archiveDbNeedsUpdate = true;
         }
      }
      return upgraded;
   }
}
