/*
 * Singleton that starts and stops the server. start() checks the JCE policy, starts the service
 * locator, sets the default data source and creates database schemas. It then creates and starts
 * each service in a fixed order, storing each in a field not declared here. After the global
 * services it starts GlobalInitializer plug-ins, the scheduler and every environment, runs
 * migrations and lost-event recovery, and ends with ApplicationContextInitializer plug-ins. stop()
 * undoes this roughly in reverse and skips services whose field is still null, so it can follow a
 * partial start; start() calls it when any step throws, then rethrows the exception.
 */
package com.talbevel.ims.bootstrap;

import com.talbevel.config.VersionInfo;
import com.talbevel.crypto.IAMCrypto;
import com.talbevel.ims.AbstractLongRunningEvent;
import com.talbevel.ims.admin.impl.AdminService;
import com.talbevel.ims.businessprocess.AuditProviderServiceImpl;
import com.talbevel.ims.businessprocess.BLTHServiceImpl;
import com.talbevel.ims.businessprocess.EmailProviderServiceImpl;
import com.talbevel.ims.businessprocess.EventAdapterServiceImpl;
import com.talbevel.ims.businessprocess.IMSEnvironmentServiceImpl;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.businessprocess.LogicalAttributeServiceImpl;
import com.talbevel.ims.businessprocess.NotificationRuleServiceImpl;
import com.talbevel.ims.businessprocess.ParticipantResolverServiceImpl;
import com.talbevel.ims.businessprocess.PasswordServiceImpl;
import com.talbevel.ims.businessprocess.TaskServiceImpl;
import com.talbevel.ims.businessprocess.WorkflowCallbackServiceImpl;
import com.talbevel.ims.businessprocess.WorkflowServiceImpl;
import com.talbevel.ims.j2ee.ServiceLocator;
import com.talbevel.ims.schedule.SchedulerServiceImpl;
import com.talbevel.ims.statusDetail.RuntimeStatusDetailService;
import com.talbevel.ims.statusnotification.StatusNotificationService;
import com.talbevel.ims.util.CacheManager;
import com.talbevel.ims.util.MultipleEarMigrationHelper;
import com.talbevel.ims.util.PasswordPolicyRegExMigrationHelper;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.TaskResubmissionPolicy;
import com.talbevel.llsdk6.imsapi.plugin.ImsPlugin;
import com.talbevel.llsdk6.imsimpl.ImsApiFactory;
import com.talbevel.llsdk6.imsimpl.jdbcmanagedobject.JDBCManagedObjectProvider;
import com.talbevel.llsdk6.imsimpl.provider.TaskResubmissionPolicyProviderImpl;
import com.talbevel.llsdk6.imsimpl.utility.log.Log;
import com.talbevel.llsdk6.imsimpl.utility.log.LogFactory;
import com.talbevel.ra.workflow.impl.GeneralMonitorAdmin;
import com.talbevel.rtl.util.Debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.naming.NameNotFoundException;
import javax.servlet.ServletContext;
import javax.sql.DataSource;

/**
 * Main is responsible for initializing various IMS Related to all environments.
 */
public class Main extends InternalServiceAccessor {
    private static Log _log = LogFactory.createLog("ims.bootstrap.Main");
    private static Log _logMain = LogFactory.createLog("ims.Main");
    private static final String CRYPTO_J_WAS_NOT_INITIALIZED_PROPERLY = "!!! CryptoJ was not initialized properly. !!!";
    private static final int NON_FIPS_MODE = 1;

    /**
     * The singleton IMS instance.
     */
     
    protected static Main m_self = null;
    
    /**
     * Maps a data source alias to the value SetupDatabase.createSchema returned for it. An alias
     * whose lookup failed has no entry; the capacity of 4 fits the four aliases tried in start().
     */
    private Map<String, Boolean> databaseSchemaCreated = new HashMap<String, Boolean>(4);

    /**
     * Returns the singleton instance, creating it on first use.
     */
    public synchronized static Main getInstance() {
        // The method is synchronized, so concurrent first calls still create a single instance.
        if (null == m_self) {
            m_self = new Main();
        }
        return m_self;
    }

    /**
     * Starts all IAM framework services and environments.
     */
    public void start(ServletContext sc) throws Exception {
        try {
            servletContext = sc;

            // Logging is initialised before anything else, so every message below reaches the
            // configured log system.
            Debug.initLoggingSystem();

            // Print the version information
            VersionInfo vinfo = VersionInfo.getInstance();

            _logMain.logInfo("Acme IAM Framework Server");
            _logMain.logInfo("Copyright 2000 - 2013 Acme. All Rights Reserved");

            // The provisioning banner prints only when VersionInfo reports that product; the
            // following banner prints on every start.
            if (vinfo.isProvisioning()) {
                _logMain.logInfo("################################################");
                _logMain.logInfo("# " + vinfo.getPEProductName() + " " + vinfo.getPEVersionString());
                _logMain.logInfo("################################################");
            }

            _logMain.logInfo("################################################");
            _logMain.logInfo("# " + vinfo.getWEProductName() + " " + vinfo.getWEVersionString());
            _logMain.logInfo("################################################");

            // A missing product version is only logged; startup continues.
            if (vinfo.isProdVersionAvailable()) {
                _logMain.logInfo("################################################");
                _logMain.logInfo("# " + vinfo.getProductName() + " " + vinfo.getProdVersionString());
                _logMain.logInfo("################################################");
            }
            else {
                _logMain.logInfo("Acme Product specific version not found. This should not happen.");
            }

            // Records the context class loader of the thread running start() in an inherited
            // field.
            consoleClassLoader = Thread.currentThread().getContextClassLoader();
            // Numbers the step log lines and grows only when a step runs, so optional steps below
            // shift the numbers of the steps after them.
            int step = 0;

            _logMain.logInfo( "---- Acme IAM FW Startup Sequence Initiated. ----");            

            // FIPS mode is read here but only logged after the environments have started.
            boolean isFIPSMode = IAMCrypto.isFIPSMode();
            boolean haveUnlimitedStrength = IAMCrypto.doUnlimitedStrengthPolicyPresent();

            // Without the unlimited strength policy, startup stops before any service exists. The
            // catch below still calls stop(), which finds every service field null and skips those
            // shutdowns.
            if( !haveUnlimitedStrength ){
                _logMain.logInfo( "############################################################################");
                _logMain.logInfo( "JCE Unlimited Strength Policy Files Not Present, Cannot Procced with Startup");
                _logMain.logInfo( "############################################################################");
                throw new RuntimeException( "Unlimited Strength Policy Files Not Present" );
            }

            // Initialize the ServiceLocator to lookup for the configurations from the application servers.
            _logMain.logInfo( "* Startup Step " + ++step + " : Attempting to start ServiceLocator. ");
            // The locator starts first because the data source lookups and schema creation below
            // depend on it.
            serviceLocator = ServiceLocator.getInstance();
            serviceLocator.startUp();

            // Both objects are created now but started later: SecretKeyStore after
            // EnvironmentService, and the integration service only when enabled.
            secretKeyStore = new SecretKeyStore();
            nimsmIntegrationService = new NIMSMIntegrationService();

            // This lookup has no NameNotFoundException handler, so a missing primary data source
            // aborts startup, unlike the three optional aliases below.
            DataSource ds = (DataSource) serviceLocator.lookup("alias_tp_ds");
            // The default data source is set before any service that uses JDBC managed objects
            // starts.
            JDBCManagedObjectProvider.setDefaultDataSource(ds);
            
            // Checked before createSchema runs, so the flag reflects the schema as found at
            // startup; it later decides whether the password policy regex migration runs.
            boolean needPasswordPolicyMigration = !SetupDatabase.isTPSchemaCurrent();

            // Create the database schemas if needed
            databaseSchemaCreated.put("alias_tp_ds", new Boolean(SetupDatabase.createSchema("alias_tp_ds")));
            // Each optional alias is tried on its own, so a missing one logs an error, leaves no
            // map entry, and does not stop the later aliases from being tried.
            try{
                databaseSchemaCreated.put("alias_archive_ds", SetupDatabase.createSchema("alias_archive_ds"));
            }
            catch (NameNotFoundException e) {
                _logMain.logError("alias_archive_ds is not defined.");
            }
            try{
                databaseSchemaCreated.put("alias_audit_ds", SetupDatabase.createSchema("alias_audit_ds"));
            }
            catch (NameNotFoundException e) {
                _logMain.logError("alias_audit_ds is not defined.");
            }
            try{
                databaseSchemaCreated.put("alias_report_ds", SetupDatabase.createSchema("alias_report_ds"));
            }
            catch (NameNotFoundException e) {
                _logMain.logError("alias_report_ds is not defined.");
            }

            // The policy server connection opens before the environment services; its IMS API
            // later supplies the list of environments.
            _logMain.logInfo( "* Startup Step " + ++step + " : Attempting to start PolicyServerService");
            policyServerService = new PSServiceNISConnectionImpl();
            policyServerService.startUp();
            // The session is set only after startUp has returned.
            policyServerService.setSMSession();
            
            _logMain.logInfo( "* Startup Step " + ++step + " : Attempting to start ServerCommandService");
            serverCommandService = new ServerCommandServiceImpl();
            serverCommandService.startUp();

            // Only the service starts here; the environments themselves start near the end, after
            // every service and the scheduler.
            _logMain.logInfo( "* Startup Step " + ++step + " : Attempting to start EnvironmentService");
            environmentService = new IMSEnvironmentServiceImpl();
            environmentService.startUp();

            _logMain.logInfo( "* Startup Step " + ++step + " : Attempting to start SecretKeyStore");
            secretKeyStore.startUp();

            _logMain.logInfo( "* Startup Step " + ++step + " : Attempting to start CacheManagerService");
            cacheManagerService = new CacheManager();
            cacheManagerService.startUp();

            // Load the global plugins.
            _logMain.logInfo( "* Startup Step " + ++step + " : Attempting to load global plugins. ");
            // Called only for its side effect, which the step log names as loading global plugins;
            // the returned manager is discarded.
            ImsApiFactory.getPluginManager();

            // Start the global services.
            _logMain.logInfo( "* Startup Step " + ++step + " : Attempting to start AdaptersConfigService");
            adaptersConfigService = new AdaptersConfigServiceImpl();
            adaptersConfigService.startUp();

            _logMain.logInfo( "* Startup Step " + ++step + " : Attempting to start EmailProviderService");
            emailProviderService = new EmailProviderServiceImpl();
            emailProviderService.startUp();

            _logMain.logInfo( "* Startup Step " + ++step + " : Attempting to start AuditProviderService");
            auditProviderService = new AuditProviderServiceImpl();
            auditProviderService.startUp();

            _logMain.logInfo( "* Startup Step " + ++step + " : Attempting to start RuntimeStatusDetailService");
            rsdService = new RuntimeStatusDetailService();
            rsdService.startUp();

            _logMain.logInfo( "* Startup Step " + ++step + " : Attempting to start PasswordService");
            passwordService = new PasswordServiceImpl();
            passwordService.startUp();

            _logMain.logInfo( "* Startup Step " + ++step + " : Attempting to start LogicalAttributeService");
            logicalAttributeService = new LogicalAttributeServiceImpl();
            logicalAttributeService.startUp();

            _logMain.logInfo( "* Startup Step " + ++step + " : Attempting to start BLTHService");
            hBLTHService = new BLTHServiceImpl();
            hBLTHService.startUp();

            _logMain.logInfo( "* Startup Step " + ++step + " : Attempting to start ParticipantResolverService");
            participantResolverService = new ParticipantResolverServiceImpl();
            participantResolverService.startUp();

            _logMain.logInfo( "* Startup Step " + ++step + " : Attempting to start NotificationRuleService");
            notificationRuleService = new NotificationRuleServiceImpl();
            notificationRuleService.startUp();

            _logMain.logInfo( "* Startup Step " + ++step + " : Attempting to start EventAdapterService");
            eventAdapterService = new EventAdapterServiceImpl();
            eventAdapterService.startUp();
            
            _logMain.logInfo( "* Startup Step " + ++step + " : Attempting to start TaskService");
            taskService = new TaskServiceImpl();
            ((TaskServiceImpl)taskService).startUp();

            _logMain.logInfo( "* Startup Step " + ++step + " : Attempting to start WorkflowCallbackService");
            workflowCallbackService = new WorkflowCallbackServiceImpl();
            ((WorkflowCallbackServiceImpl)workflowCallbackService).startUp();

            _logMain.logInfo( "* Startup Step " + ++step + " : Attempting to start WorkflowService");
            workflowService = new WorkflowServiceImpl();
            ((WorkflowServiceImpl)workflowService).startUp();

            _logMain.logInfo( "* Startup Step " + ++step + " : Attempting to start TaskStatusNotifyService");
            taskStatusNotifyService = new TaskStatusNotifyService();
            taskStatusNotifyService.startUp();

            _logMain.logInfo( "* Startup Step " + ++step + " : Attempting to start EventService");
            eventService = new EventServiceImpl();
            eventService.startUp();
           
            // Start Admin Service and other internal Services

            _logMain.logInfo( "* Startup Step " + ++step + " : Attempting to start AdminService");
            // AdminService is only constructed; no startUp call is made, and stop() has no
            // shutdown step for it.
            adminService = new AdminService();

            _logMain.logInfo( "* Startup Step " + ++step + " : Attempting to start GeneralMonitorAdmin");
            // does not require explicit startup call
            generalMonitorAdmin = new GeneralMonitorAdmin();

            _logMain.logInfo( "* Startup Step " + ++step + " : Attempting to start StatusNotificationService");
            snService = new StatusNotificationService();
            snService.startUp();
            
            _logMain.logInfo("* Startup Step " + ++step + " : Attempting to start GlobalInitializer plug-ins");
            for (ImsPlugin imsPlugin : ImsApiFactory.getPluginManager()
                    .getPlugins("GlobalInitializer")) {
                // Plugins already started are left alone; every other GlobalInitializer plugin
                // starts here.
                if (!imsPlugin.isStarted()
                        && !(imsPlugin instanceof SampleEnvironmentInitializerPlugin)) {
                    //  skip initialization of the sample environment initializer plugin.
                    imsPlugin.start();
                }
            }
            
            // Start the scheduler service.
            _logMain.logInfo( "* Startup Step " + ++step + " : Attempting to start SchedulerService");
            // The scheduler starts only after every service and the GlobalInitializer plug-ins,
            // and stop() shuts it down first.
            schedulerService = new SchedulerServiceImpl();
            schedulerService.startUp();

            // This step is logged and counted only when the integration service is enabled.
            if (nimsmIntegrationService.isEnabled()) {
                _logMain.logInfo( "* Startup Step " + ++step + " : Attempting to start NIMSMIntegrationService");
                nimsmIntegrationService.startUp();
            }
            // Workflow data migration runs once for each environment the IMS API lists, before any
            // environment is started.
            if( SetupDatabase.isMigrationForWorkflow() ) {
                _logMain.logInfo( "* Startup Step " + ++step + " : Attempting to migrate data for new Workpoint version");
                for( ImsEnvironment env : policyServerService.getImsApi().getImsEnvironments() ) {
                    SetupDatabase.doMigrationForWorkflow( env.getUniqueName() );
                }
            }
            
            _logMain.logInfo( "* Startup Step " + ++step + " : Attempting to start environments");
            // Notification stays off while environments start. If startEnvironment throws, it
            // remains off until stop() switches it off and on again.
            environmentService.setNotification( false );
            // Migrate AD server authentication settings.
            environmentService.migrateADAuthenticationSettings();
            for( ImsEnvironment env : policyServerService.getImsApi().getImsEnvironments() ) {
                environmentService.startEnvironment( env );
            }
            environmentService.setNotification( true );
            
            _logMain.logInfo("** FIPS mode enabled : " + isFIPSMode );        

            // Runs on every start, after all environments are up.
            MultipleEarMigrationHelper.getInstance().doMigratin();
            
            // Runs only when the schema was not current before createSchema ran.
            if (needPasswordPolicyMigration) {
                PasswordPolicyRegExMigrationHelper.getInstance().doMigration();
            }

            // Reused across iterations; each environment's lookup overwrites it.
            TaskResubmissionPolicy taskResubmissionPolicy = null;
            for( ImsEnvironment env : policyServerService.getImsApi().getImsEnvironments() ) {
                // The cast requires each environment's provider for this type to be a
                // TaskResubmissionPolicyProviderImpl, or a ClassCastException aborts startup.
                TaskResubmissionPolicyProviderImpl taskResubmissionPolicyProviderImpl = (TaskResubmissionPolicyProviderImpl)env.getManagedObjectProvider( TaskResubmissionPolicy.TASK_RESUBMISSION_POLICY );
                try{
                    // An environment without a policy under this name throws NoSuchObjectException
                    // and is skipped without a log line.
                    taskResubmissionPolicy = taskResubmissionPolicyProviderImpl.findManagedObject( "task resubmission policy" );
                    if( taskResubmissionPolicy.isAutoResubmit() ) {
                        _logMain.logInfo( "* Startup Step " + ++step + " : Attempting to recover unprocessed events and runtime status details for environment '" + env.getFriendlyName() + "'");
                        ((EventServiceImpl) eventService).postLostEvents( taskResubmissionPolicy, env.getUniqueName() );                    
                        // postLostRSD takes no environment argument, so it runs once for each
                        // environment that has auto-resubmit on.
                        rsdService.postLostRSD();
                    }
                }
                catch(NoSuchObjectException nsoe) {
                    // skip this env
                }
            }
            
            // ApplicationContextInitializer plugins start last, after environments and recovery;
            // already-started ones are skipped.
            _logMain.logInfo( "* Startup Step " + ++step + " : Attempting to start ApplicationContextInitializer plug-ins");
            for (ImsPlugin plugin : ImsApiFactory.getPluginManager().getPlugins("ApplicationContextInitializer")) {
                if( !plugin.isStarted() ) {
                    plugin.start();
                }
            }
            
            // Apply the global proxy settings.
            SetGlobalProxy.set();
            
            _logMain.logInfo("---- Acme IAM FW Startup Sequence Complete. ----" );
        }
        catch (Exception e) {
            _logMain.logExceptionStack("The IAM FW Startup was not successful", e);
            // Incase of exception try to Clean up the whole FW Code.
            stop();
            // The original exception is rethrown after cleanup; stop() catches its own failures,
            // so they cannot replace it.
            throw e;
        }
    }
    
    /**
     * stops the IAM Environment
     */
    public void stop() {
        // The whole shutdown runs inside one try, so the first failing step is logged and every
        // later step is skipped.
        try{
        _logMain.logInfo("---- Acme IAM Server shutdown Initiated. ---- ");

        // stop LongRunningEvent
        AbstractLongRunningEvent.stopLRE();
        
        // shutdown plugins
		for (ImsPlugin plugin : ImsApiFactory.getPluginManager().getPlugins("ApplicationContextInitializer")) {
		    // ApplicationContextInitializer plugins are cleaned up first, the reverse of starting
		    // them last, and only those that report started.
		    if( plugin.isStarted() ) {
	                plugin.cleanup();
		    }
		}
		
		//Stop Scheduler service.
        if (schedulerService != null) schedulerService.shutdown();
        // The enabled check matches start(), which started this service only when enabled.
        if (nimsmIntegrationService != null && nimsmIntegrationService.isEnabled()) nimsmIntegrationService.shutdown();
        if (environmentService != null) {
        environmentService.setNotification( false );        
        // The environments are copied into an array first, so the loop never iterates the
        // service's map while environments are being stopped.
        ImsEnvironment[] envs = new ArrayList<ImsEnvironment>(environmentService.getIMSEnvironments().values()).toArray(new ImsEnvironment[0]);
        for( ImsEnvironment env : envs ) {
            environmentService.stopEnvironment( env );
        }
        environmentService.setNotification( true );        
        }
        
        // shutdown services
        for (ImsPlugin plugin : ImsApiFactory.getPluginManager().getPlugins("GlobalInitializer")) {
            // Every started GlobalInitializer plugin is cleaned up after the environments stop and
            // before the services they ran beside.
            if( plugin.isStarted() ) {
                plugin.cleanup();
            }
        }
        // Services shut down roughly in reverse of their start order, and null checks skip any
        // that a failed start never created.
        if (snService != null) snService.shutdown();
        if (eventService != null) eventService.shutdown();
        if (taskStatusNotifyService != null) taskStatusNotifyService.shutdown();
        if (emailProviderService != null) emailProviderService.shutdown();
        if (auditProviderService != null) auditProviderService.shutdown();
        if (rsdService != null) rsdService.shutdown();
        if (passwordService != null) passwordService.shutdown();
        if (logicalAttributeService != null) logicalAttributeService.shutdown();
        if (hBLTHService != null) hBLTHService.shutdown();
        if (participantResolverService != null) participantResolverService.shutdown();
        if (notificationRuleService != null) notificationRuleService.shutdown();
        if (eventAdapterService != null) eventAdapterService.shutdown();
        
        // The same casts as in start() reach the concrete shutdown methods.
        if (taskService != null) ((TaskServiceImpl)taskService).shutdown();
        if (workflowCallbackService != null) ((WorkflowCallbackServiceImpl)workflowCallbackService).shutdown();
        if (workflowService != null) ((WorkflowServiceImpl)workflowService).shutdown();

        //  Shut down the IMS API.
        ImsApiFactory.shutdown();

        // The cache, key store, environment service and policy server close after the IMS API
        // shuts down, the reverse of their early start.
        if (cacheManagerService != null) cacheManagerService.shutdown();
        if (secretKeyStore != null) secretKeyStore.shutdown();
        // Stop IMS Environment related services
        if (environmentService != null) environmentService.shutdown();
        if (policyServerService != null) policyServerService.shutdown();

        // The locator closes near the end because start() brought it up first and the other
        // services used it.
        if (serviceLocator != null) serviceLocator.shutdown();
        // Stop service command service if this Install has it
        if (serverCommandService != null) {
            serverCommandService.shutdown();
        }
        _logMain.logInfo("---- Acme IAM Server shutdown Completed. ---- ");
        }
        catch(Exception ie){
            // Failures are logged and swallowed, so stop() never throws, including when start()
            // calls it during error handling.
            _logMain.logExceptionStack("---- The IAM FW Shutdown was not successful. ---- ", ie);
        }
	}

    public boolean isDatabaseSchemaCreated(String dsAlias){
        // Throws NullPointerException for an alias with no entry, meaning one never tried or whose
        // lookup failed, and for any alias before start() has recorded it.
        return databaseSchemaCreated.get(dsAlias).booleanValue();
    }    

}
