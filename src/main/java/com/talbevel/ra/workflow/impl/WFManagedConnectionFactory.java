/*
 * A JCA managed connection factory that holds workflow connection settings set through bean-style
 * setters and builds connection factories and managed connections from them. The first create call
 * runs initialize once: it tries to create the database schema, then attaches a rolling log file
 * to the log4j category "com.workpoint" at the configured level. createConnectionFactory with a
 * manager caches the new factory's properties. startGeneralMonitor reuses that cache on a
 * background thread, or builds properties from user name and password. setImEncrypted must come
 * before setPassword, because the flag is read when the password is stored.
 */
package com.talbevel.ra.workflow.impl;

import com.talbevel.ims.bootstrap.SetupDatabase;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.rtl.jce.JSafeTools;
import com.talbevel.rtl.util.Debug;
import com.workpoint.client.ClientContext;

import java.io.File;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.naming.Context;
import javax.resource.ResourceException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class WFManagedConnectionFactory implements javax.resource.spi.ManagedConnectionFactory {

    private static final String CATEGORY = "ims.workflowFactory";
    private String userName;
    /**
     * The default "false" makes setPassword store the password as given.
     */
    private String imEncrypted = "false";
    private String password;
    private int sqlQueryLimit;
    private int maxDeadLockRetries;
    private String database;
    private boolean runGeneralMonitor;
    private boolean runLicenseServer;
    private String logDir;
    private String logLevel;
    private boolean initialized = false;
    /**
     * Defaults to standard output; the General Monitor starter prints its status lines here.
     */
    private PrintWriter writer = new PrintWriter(System.out);
    /**
     * Null until createConnectionFactory(ConnectionManager) succeeds; after that the General
     * Monitor starter uses these properties instead of user name and password.
     */
    private Hashtable connectionPropertiesCache = null;

    public WFManagedConnectionFactory() {
        super();
        Debug.initLoggingSystem();
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getImEncrypted() {
        return imEncrypted;
    }

    public void setImEncrypted(String imEncrypted) {
        this.imEncrypted = imEncrypted;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        // The comparison ignores case, so "TRUE" also decrypts; changing the flag afterwards does
        // not touch a password already stored.
        if (imEncrypted.equalsIgnoreCase("true")) {
            this.password = JSafeTools.decryptText(password);
        } else {
            this.password = password;
        }
    }

    public Integer getSQLQueryLimit() {
        return new Integer(sqlQueryLimit);
    }

    public void setSQLQueryLimit(Integer sqlQueryLimit) {
        // Unboxing means a null argument throws NullPointerException; the other boxed setters
        // behave the same way.
        this.sqlQueryLimit = sqlQueryLimit.intValue();
    }

    public Integer getMaxDeadLockRetries() {
        return new Integer(maxDeadLockRetries);
    }

    public void setMaxDeadLockRetries(Integer maxLimit) {
        this.maxDeadLockRetries = maxLimit.intValue();
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public Boolean isRunGeneralMonitor() {
        return new Boolean(runGeneralMonitor);
    }

    public void setRunGeneralMonitor(Boolean runGeneralMonitor) {
        this.runGeneralMonitor = runGeneralMonitor.booleanValue();
    }

    public Boolean isRunLicenseServer() {
        return new Boolean(runLicenseServer);
    }

    public void setRunLicenseServer(Boolean runLicenseServer) {
        this.runLicenseServer = runLicenseServer.booleanValue();
    }

    public String getLogDir() {
        // Null becomes "" so initialize can test for an empty string before prefixing a directory
        // to the log file name.
        return (logDir == null ? "" : logDir);
    }

    public void setLogDir(String logDir) {
        this.logDir = logDir;
    }


    public String getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }

    public Object createConnectionFactory(javax.resource.spi.ConnectionManager connectionManager)
            throws javax.resource.ResourceException {
        try {
            // Cheap unsynchronized check; initialize repeats it under the lock, so the setup runs
            // only for the first caller that gets there.
            if (!initialized)
                initialize();
            Logger.getLogger(CATEGORY).debug("Creating a Connection Factory...");
            WFConnectionFactory connectionFactory = new WFConnectionFactory(this, connectionManager);
            // Cached so that a later startGeneralMonitor connects with the same properties as this
            // factory.
            connectionPropertiesCache = connectionFactory.getProperties();
            return connectionFactory;
        } catch (Exception e) {
            Logger.getLogger(CATEGORY).error("Creating a Connection Factory...", e);
            // Only the message is carried into the ResourceException; the full stack trace is
            // logged just above.
            throw new ResourceException(e.getMessage());
        }
    }

    private synchronized void initialize() throws Exception {
        // A thread that waited for the lock returns here once another thread has finished the
        // setup.
        if (initialized)
            return;

        /*
         * This piece of code initializes the database schema if it is not
         * already initialized
         */
        try {
            // A NameNotFoundException is swallowed, so a missing lookup name skips schema creation
            // without failing. Any other exception propagates before the flag is set, so the next
            // create call tries again.
            SetupDatabase.createSchema("alias_wp_ds", this.getClass().getClassLoader());
        } catch (javax.naming.NameNotFoundException nnfe) {
        }

        // Set before the logging setup, so if the appender below throws, the setup is not
        // attempted again on later calls.
        initialized = true;

        org.apache.log4j.Category category = org.apache.log4j.Category.getInstance("com.workpoint");
        category.setAdditivity(true);
        // log4j's Level.toLevel returns DEBUG for a null or unknown name.
        category.setLevel(Level.toLevel(getLogLevel()));

        org.apache.log4j.PatternLayout layout = new org.apache.log4j.PatternLayout(
                "%d [%t] %-5p %c %x - %m%n");
        String logFile = "workflow.log";
        // For example, a log directory "logs" yields "logs/workflow.log" on Unix; with no
        // directory the file is relative to the working directory.
        if (!getLogDir().equals("")) {
            logFile = getLogDir() + System.getProperty("file.separator") + logFile;
        }
        org.apache.log4j.RollingFileAppender appender = new org.apache.log4j.RollingFileAppender(
                (org.apache.log4j.Layout) layout, logFile, true);
        // Together with the 1MB limit this keeps at most one live file plus five backups, about
        // 6MB in all.
        appender.setMaxBackupIndex(5);
        appender.setMaxFileSize("1MB");

        Logger.getLogger(CATEGORY).debug("Starting workflow logging to " + new File(logFile).getAbsolutePath());

        category.addAppender(appender);

    }

    public void startGeneralMonitor() throws Exception {
        // Asks the admin service first so that a repeated call does not start a second monitor
        // thread.
        if (InternalServiceAccessor.getAdminService().isGeneralMonitorRunning()) {
            Logger.getLogger(CATEGORY).warn("General Monitor already running");
            return;
        }

        // Connects to workflow and starts the General Monitor in the background, retrying on failure
        class GeneralMonitorStarter implements Runnable {
            public void run() {
                PrintWriter writer = null;
                boolean started = false;
                int maxTries = 5;
                int tries = 0;
                // When an attempt succeeds, !started stops the loop before tries is incremented
                // again, so success on the second attempt reports 2 tries.
                while (!started && tries++ < maxTries) {
                    try {
                        writer = getLogWriter();
                        Hashtable properties;

                        if (connectionPropertiesCache == null) {
                            properties = new Hashtable();
                            properties.put(Context.SECURITY_PRINCIPAL, getUserName());
                            properties.put(Context.SECURITY_CREDENTIALS, getPassword());

                        } else {
                            properties = connectionPropertiesCache;
                        }

                        // The password is removed from a copy, so the debug line never contains it
                        // while the real properties keep it.
                        Hashtable loggedProperties = new Hashtable(properties);
                        loggedProperties.remove(Context.SECURITY_CREDENTIALS);
                        Logger.getLogger(CATEGORY).debug("Connecting to workflow with properties: " + loggedProperties);
                        ClientContext ctx = ClientContext.createEJBContext(properties, true);

                        // The password argument is an empty string; the credentials travel in the
                        // properties passed to createEJBContext.
                        ctx.open(getDatabase(), getUserName(), "");
                        String[] dbs = ctx.getWorkPointDatabases();

                        // The database names are written as a connectivity check before the
                        // monitor is started.
                        for (int i = 0; i < dbs.length; i++) {
                            writer.println("Workpoint Check: DB=" + dbs[i]);
                        }
                        InternalServiceAccessor.getAdminService().startGeneralMonitor();
                        started = true;
                    } catch (Exception e) {
                        try {
                            // Only the final failed attempt logs the exception; earlier failures
                            // log just the debug line and wait.
                            if (tries == maxTries) {
                                Logger.getLogger(CATEGORY).info("Error starting General Monitor", e);
                            }
                            Logger.getLogger(CATEGORY).debug("Warning: sleeping for 15 sec and trying General Monitor initialization again");
                            // Waits 15 seconds even after the last failure, so five failed
                            // attempts take at least 75 seconds.
                            Thread.currentThread().sleep(15000);
                        } catch (Exception ignore) {
                        }
                    }
                }
                if (started) {
                    writer.println("Started General Monitor after " + tries + " tries.");
                } else {
                    writer.println("Unable to Start General Monitor after " + tries + " tries.");
                }
            }
        }

        // Runs on its own thread so the caller returns at once; the outcome is reported only
        // through the log writer.
        Thread starter = new Thread(new GeneralMonitorStarter());
        starter.start();


    }

    public Object createConnectionFactory()
            throws javax.resource.ResourceException {
        try {
            if (!initialized)
                initialize();
            // Unlike the overload with a manager, this does not refresh the property cache, and it
            // catches Throwable, which includes Errors.
            return new WFConnectionFactory(this);
        } catch (Throwable e) {
            Logger.getLogger(CATEGORY).error("Failed to Create Connection Factory 2" + e.getClass() + " " + e.getMessage(), e);
            throw new ResourceException(e.getMessage());
        }
    }

    public javax.resource.spi.ManagedConnection createManagedConnection(javax.security.auth.Subject subject,
                                                                        javax.resource.spi.ConnectionRequestInfo connectionRequestInfo)
            throws javax.resource.ResourceException {
        try {
            if (!initialized)
                initialize();
            // Subject and request info are ignored; every managed connection is built from this
            // factory's settings.
            return new WFManagedConnection(this);
        } catch (Exception e) {
            Logger.getLogger(CATEGORY).error("Error creating managed connection", e);
            throw new ResourceException(e.getMessage());
        }
    }

    /**
     * Any WFManagedConnection in the candidate set matches; null lets the container create one.
     */
    public javax.resource.spi.ManagedConnection matchManagedConnections(java.util.Set set,
                                                                        javax.security.auth.Subject subject,
                                                                        javax.resource.spi.ConnectionRequestInfo connectionRequestInfo)
            throws javax.resource.ResourceException {
        try {
            java.util.Iterator it = set.iterator();
            while (it.hasNext()) {
                Object candidate = it.next();
                // Returns the first match in the set's iteration order, without comparing subject
                // or request info.
                if (candidate instanceof WFManagedConnection)
                    return (WFManagedConnection) candidate;
            }
            return null;
        } catch (Exception e) {
            Logger.getLogger(CATEGORY).error("Error", e);
            throw new ResourceException(e.getMessage());
        }
    }

    public void setLogWriter(PrintWriter printWriter)
            throws javax.resource.ResourceException {
        // A supplied writer replaces the current one, which also changes equals and hashCode; null
        // keeps the current one, which the General Monitor starter prints to.
        if (printWriter != null)
            writer = printWriter;
    }

    public PrintWriter getLogWriter()
            throws javax.resource.ResourceException {
        return writer;
    }

    public void finalize() throws Throwable {
        super.finalize();
    }

    public boolean equals(Object o) {
        if (o == null)
            return false;
        if (this == o)
            return true;
        if (!(o instanceof WFManagedConnectionFactory))
            return false;
        final WFManagedConnectionFactory wfManagedConnectionFactory = (WFManagedConnectionFactory) o;
        // Including initialized means two factories with the same settings compare unequal once
        // only one of them has run initialize.
        if (initialized != wfManagedConnectionFactory.initialized)
            return false;
        if (maxDeadLockRetries != wfManagedConnectionFactory.maxDeadLockRetries)
            return false;
        if (runGeneralMonitor != wfManagedConnectionFactory.runGeneralMonitor)
            return false;
        if (runLicenseServer != wfManagedConnectionFactory.runLicenseServer)
            return false;
        if (sqlQueryLimit != wfManagedConnectionFactory.sqlQueryLimit)
            return false;
        if (database != null ? !database.equals(wfManagedConnectionFactory.database) : wfManagedConnectionFactory.database != null) return false;
        if (logDir != null ? !logDir.equals(wfManagedConnectionFactory.logDir) : wfManagedConnectionFactory.logDir != null) return false;
        if (logLevel != null ? !logLevel.equals(wfManagedConnectionFactory.logLevel) : wfManagedConnectionFactory.logLevel != null) return false;
        if (password != null ? !password.equals(wfManagedConnectionFactory.password) : wfManagedConnectionFactory.password != null) return false;
        if (userName != null ? !userName.equals(wfManagedConnectionFactory.userName) : wfManagedConnectionFactory.userName != null) return false;
        // PrintWriter does not override equals, so writers match only when both factories share
        // the same writer object.
        if (writer != null ? !writer.equals(wfManagedConnectionFactory.writer) : wfManagedConnectionFactory.writer != null)
            return false;
        return true;
    }

    public int hashCode() {
        int result = 0;
        // Folds in the same fields that equals compares, so equal factories hash alike. The value
        // changes when initialize runs or a new writer is set.
        result = 29 * result + (userName != null ? userName.hashCode() : 0);
        result = 29 * result + (password != null ? password.hashCode() : 0);
        result = 29 * result + sqlQueryLimit;
        result = 29 * result + maxDeadLockRetries;
        result = 29 * result + (database != null ? database.hashCode() : 0);
        result = 29 * result + (runGeneralMonitor ? 1 : 0);
        result = 29 * result + (runLicenseServer ? 1 : 0);
        result = 29 * result + (logDir != null ? logDir.hashCode() : 0);
        result = 29 * result + (logLevel != null ? logLevel.hashCode() : 0);
        result = 29 * result + (initialized ? 1 : 0);
        result = 29 * result + (writer != null ? writer.hashCode() : 0);
        return result;
    }
}
