/*
 * Environment plugin that, when the environment's workflow definition is enabled and of WorkPoint
 * type, imports the bundled workflow scripts into the WorkPoint database and then starts the
 * workflow General Monitor. start() reads the definition and checks through the alias_wp_ds data
 * source whether WP_ACT already holds activities; if it does, only the monitor is started.
 * Otherwise start() waits for the WorkPoint server to answer, imports the scripts under the
 * database user's name and then starts the monitor. startGeneralMonitor reads isWFEnabled, which
 * start() sets, so it relies on start() having run first.
 */
package com.talbevel.ims.bootstrap;

import com.talbevel.ims.j2ee.ServiceLocator;
import com.talbevel.ims.plugin.EnvironmentInitializerPlugin;
import com.talbevel.ims.util.DBImportSchema;
import com.talbevel.ims.util.UtilMethods;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.metadata.WorkflowDefinition;
import com.talbevel.llsdk6.imsapi.utility.VersionInfo;
import com.talbevel.llsdk6.imsimpl.jdbcmanagedobject.JDBCSchema;
import com.talbevel.ra.workflow.impl.WFConnectionFactory;
import com.talbevel.sdk.apiutil.SmApiException;
import com.workpoint.archive.ArchiveItem;
import com.workpoint.archive.Import;
import com.workpoint.client.ClientContext;
import com.workpoint.server.pojo.ServerConfigPvt;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

  public class WorkPointScriptsImportPlugin extends EnvironmentInitializerPlugin {

    private static final Logger logger = Logger.getLogger("ims.tmt.WorkPointScriptsImportPlugin");
    private static final String DATABASEID = "WPDS";
    
    /**
     * Stays false if reading the workflow definition fails, which skips both the import and the
     * monitor.
     */
    private boolean isWFEnabled = false;
    private ImsEnvironment ime = null;

    public WorkPointScriptsImportPlugin(ImsEnvironment env) {
        ime = env;
    }

    public String getDescription() {
        return "Import workflow scripts and start General Monitor.";
    }

    public String getName() {
        return "WorkPointScriptsImportPlugin";
    }

    public VersionInfo getVersion() {
        return new VersionInfo(1, 0, 0, 0, 0);
    }

     // empty method
    public void init() {
    }
    
    public void start() {
        try {
            // check WF is enabled
            WorkflowDefinition def = ime.getEnvironmentSettingsProvider().getWorkflowDefinition();
            // Both conditions are needed: an enabled workflow of another type skips the WorkPoint
            // import.
            isWFEnabled = def.isEnabled() && (def.getType() == WorkflowDefinition.WorkflowType.WORKPOINT);
        }
        catch (SmApiException e) {
            logger.error("Error getting WF definition from environment provider.");
            logger.error(e);
        }

        if (isWFEnabled) {
            // check if scripts have already imported
            DataSource dataSource;
            try {
                // Any failure looking up the data source or checking WP_ACT ends start() without
                // importing or starting the monitor; isImported logs its own errors before
                // rethrowing.
                dataSource = (DataSource) ServiceLocator.getInstance().lookup("alias_wp_ds");
                if (isImported(dataSource)) {
                    startGeneralMonitor();
                    return;
                }
            }
            catch (Exception e) {
                return;
            }

            // make sure workpoint server is running ...
            int tried = 0;
            boolean waiting = true;
            ServerConfigPvt serverConfigPvt = null;
            ClientContext context = ClientContext.createContext();
            do {
                try {
                    serverConfigPvt = context.getServerConfigPvt();
                }
                catch (Exception e) {
                    try {
                        tried++;
                        Thread.sleep(5000);
                    }
                    catch (Exception ie) {
                        //ignore
                    }
                }
                if (serverConfigPvt != null) //logged in
                    waiting = false;
            }
            while (waiting && tried < 12); //try for 1 min

            // doImport logs and swallows its own errors, so the General Monitor is started even
            // when the import fails.
            if (!waiting) {
                // import scripts
                // get username from dataSource conn
                doImport(dataSource);
                startGeneralMonitor();
            }
            else {
                logger.error("The workpoint server is not running. Waited 1 minute.");
            }
        }
        else {
            logger.info("WF is not enabled for environment: " + ime.getFriendlyName());
        }

    }

    public void cleanup() {
    }

    /**
     * Returns true when WP_ACT has at least one row or does not exist at all, so a missing table
     * never triggers an import; it returns false only when the table exists and the count is zero.
     */
    private boolean isImported(DataSource dataSource) throws Exception {
        // check to see if WP_ACT has activities ...
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = dataSource.getConnection();
            if (conn != null) {
               if(DBImportSchema.tableExists(conn, "WP_ACT")){
        	       // On SQL Server the count uses WITH (NOLOCK) so it reads without waiting on
        	       // locks held by other transactions.
        	       if(JDBCSchema.isMsSqlDb(DBImportSchema.getDBVendor(conn))) {
                  ps = conn.prepareStatement("SELECT count(*) FROM WP_ACT WITH (NOLOCK)");
                  }
                   else {
                   ps = conn.prepareStatement("SELECT count(*) FROM WP_ACT");
               }
               rs = ps.executeQuery();
               if (rs.next() && rs.getInt(1)>0)
                  return true;
               }
               else {
                   return true;
               }
            }
            else {
                throw new Exception("Can not connect to workpoint database");
            }
        }
        catch (Exception e) {
            logger.error("Error importing workflow scripts.", e);
            // Errors are logged and rethrown, so start() returns without importing or starting the
            // monitor.
            throw e;
        }
        finally {
            // The result set, statement and connection are closed on every path, including the
            // early returns.
            if (rs != null)
                rs.close();
            if (ps != null)
                ps.close();
            if (conn != null)
                conn.close();
        }
        return false;
    }

    private void importWorkflowScripts(String userid) throws Exception {
        logger.info("Begin to import workflow scripts.");
        ClientContext context = ClientContext.createContext();
        // The session is opened against the WPDS database with the given user and an empty
        // password; a false result aborts with an exception.
        if (context.open(DATABASEID, userid, "")) {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            // scripts.zip is found through the context class loader under wp_config and turned
            // into a file path for the Import object.
            String zipPath = UtilMethods.getResourceFilePath(cl.getResource("wp_config/scripts.zip"));
            Import importObj = new Import(context, zipPath);

            // Every item in the archive is selected, so the whole archive is imported.
            for (ArchiveItem item : importObj.getArchiveList()) {
                importObj.addImportItem(item);
            }

            importObj.performImport((short) 10, new Date());
            // Any nonzero verification error count is treated as a failed import.
            if (importObj.getVerificationError() == 0) {
                logger.info("Workflow scripts are imported successfully.");
            }
            else {
                throw new Exception("Error importing workflow scripts.");
            }
        }
        else
            throw new Exception("Error connecting to workflow server.");
    }

    private void doImport(DataSource dataSource) {
        Connection conn = null;
        try {
            conn = dataSource.getConnection();
            if (conn != null) {
                // The user name comes from the JDBC connection metadata and is reused as the
                // WorkPoint login; the connection is closed and nulled before the import so the
                // catch block does not close it a second time.
                String userid = conn.getMetaData().getUserName();
                conn.close();
                conn = null;
                importWorkflowScripts(userid);
            }
            else {
                throw new Exception("Can not connect to workpoint database");
            }
        }
        catch (Exception e) {
            logger.error("Error importing workflow scripts.", e);
            if (conn != null)
                try {
                    conn.close();
                }
                catch (Exception ie) {
                    //ignore
                }
        }
    }

    /**
     * Looks up the workflow connection factory under alias_wf_rar; lookup or start failures are
     * logged and not rethrown.
     */
    private void startGeneralMonitor() {
        // start general monitor
        if (isWFEnabled) {
            logger.info("Starting WorkFlow General monitor as WF is enabled for environment:" + ime.getFriendlyName());
            try {
                WFConnectionFactory wfcf = (WFConnectionFactory) ServiceLocator.getInstance().lookup("alias_wf_rar");
                wfcf.getManagedConnectionFactory().startGeneralMonitor();
            }
            catch (Exception e) {
                logger.error("Error starting General Monitor.");
                logger.error(e);
            }
        }
        else {
            logger.info("WF is not enabled for environment:" + ime.getFriendlyName());
        }
    }

    
}
