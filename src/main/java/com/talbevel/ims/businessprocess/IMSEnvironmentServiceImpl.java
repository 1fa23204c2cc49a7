/*
 * Manages the lifecycle of environments on this node, and deploys or upgrades directory and
 * environment definitions packaged under META-INF. Starting an environment initialises its cache
 * entry, plugins and validation engine, then records it in four tables: imsEnvObjs is keyed by
 * unique name, and the friendly name, alias and public alias tables each map to that unique name.
 * The getters resolve through these tables and then fetch a fresh copy from DirAndEnvCache. The
 * public start, stop and restart methods run private internal versions and, on success, send a
 * command through ServerCommandService; processCommand receives such commands and runs only the
 * internal versions, so handling a command sends nothing further. startUp must run for this object
 * to receive those commands, and shutdown makes later start and restart calls return false.
 */
package com.talbevel.ims.businessprocess;

import com.talbevel.crypto.IAMCrypto;
import com.talbevel.ejb.message.ServerCommandMessage;
import com.talbevel.idmutils.LoggerOutputStream;
import com.talbevel.imapi.InboundNotificationFilterHelper;
import com.talbevel.ims.AbstractLongRunningEvent;
import com.talbevel.ims.adapters.ServerCommandHandler;
import com.talbevel.ims.bootstrap.ServerCommandService;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.ims.monitor.impl.ImsMonitorProviderImpl;
import com.talbevel.ims.persistence.PersistenceProvider;
import com.talbevel.ims.persistence.PersistenceProviderFactory;
import com.talbevel.ims.plugin.RoleDefPlugin;
import com.talbevel.ims.util.ConnectionUtil;
import com.talbevel.ims.util.ImsWebAppParserFactory;
import com.talbevel.ims.util.TaskSessionSequence;
import com.talbevel.ims.util.UtilMethods;
import com.talbevel.imsconfig.ImsConfig;
import com.talbevel.imsconfig.model.ObjectModelManager;
import com.talbevel.imsconfig.model.directory.DirectoryObjectModel;
import com.talbevel.imsconfig.model.environment.EnvironmentObjectModel;
import com.talbevel.imsconfig.model.environment.TemplateObjectModel;
import com.talbevel.imsconfig.model.environment.settings.EnvironmentSettingsObjectModel;
import com.talbevel.llsdk6.imsapi.ImsDirectory;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.SerializationSettings;
import com.talbevel.llsdk6.imsapi.ValidationEngine;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.metadata.AuthModulePropertiesDefinition;
import com.talbevel.llsdk6.imsapi.metadata.UserConsoleDefinition;
import com.talbevel.llsdk6.imsapi.plugin.ImsPlugin;
import com.talbevel.llsdk6.imsapi.provider.EnvironmentSettingsProvider;
import com.talbevel.llsdk6.imsapi.type.LoginAuthenticationModule;
import com.talbevel.llsdk6.imsapi.utility.ActiveDirectoryAuthenticationProperties;
import com.talbevel.llsdk6.imsapi.utility.EncTicket;
import com.talbevel.llsdk6.imsapi.utility.VersionInfo;
import com.talbevel.llsdk6.imsimpl.DynamicKey;
import com.talbevel.llsdk6.imsimpl.ImsApiImpl;
import com.talbevel.llsdk6.imsimpl.connectionmgr.ConnectionManagedObjectUtil;
import com.talbevel.llsdk6.imsimpl.jdbcmanagedobject.JDBCManagedObjectProvider;
import com.talbevel.llsdk6.imsimpl.provider.DynamicKeysProviderImpl;
import com.talbevel.llsdk6.imsimpl.provider.PasswordsProviderImpl;
import com.talbevel.llsdk6.imsimpl.utility.DirAndEnvCache;
import com.talbevel.llsdk6.imsimpl.utility.log.Log;
import com.talbevel.llsdk6.imsimpl.utility.log.LogFactory;
import com.talbevel.sdk.apiutil.SmApiException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.jms.JMSException;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Registered by startUp as the ServerCommandHandler for the three environment commands below, so
 * the same object both sends and handles them.
 */
public class IMSEnvironmentServiceImpl
    extends IMSEnvironmentService
    implements ServerCommandHandler {
   /**
    * Command names serve both as the handler registration keys in startUp and as the values
    * compared in processCommand, so a sender and a receiver must agree on these exact strings.
    */
   public static final String RESTARTENV_COMMAND  = "restartenv";
   public static final String STARTENV_COMMAND    = "startenv";
   public static final String STOPENV_COMMAND     = "stopenv";

   /**
    * Message property that carries the environment's unique name; the start, stop and restart
    * methods set it, and getEnvironment reads it back on the receiving side.
    */
   public static final String ENVIRONMENT_PROPERTY = "env";
   /**
    * Suffixes appended to an environment's friendly name to name the backup zip entries and the
    * META-INF files read during an upgrade; for an environment named "Sample" the roles file is
    * "Sample_environment_roles.xml".
    */
   public static final String EXPORT_ENVIRONMENT_SUFFIX = "_environment.xml";
   public static final String EXPORT_ENVIRONMENT_SETTINGS_SUFFIX = "_environment_settings.xml";
   public static final String EXPORT_ENVIRONMENT_ROLES_SUFFIX = "_environment_roles.xml";
   public static final String EXPORT_ENVIRONMENT_KEYS_SUFFIX = "_environment_keys.dat";
   public static final String EXPORT_ENVIRONMENT_PARAMS_SUFFIX = "_environment_params.properties";

   /**
    * ADSETTINGS is the bundle base name that readADAuthenticationSettings loads; ADSETTINGS_PATH
    * is the same file's location relative to the folder that contains user_console.war, and it is
    * used only to delete the file after migration.
    */
   private static final String ADSETTINGS = "ad_auth_settings";
   private static final String ADSETTINGS_PATH = "config/ad_auth_settings.properties";
   private static final String WEBINF = "/WEB-INF/";
   private static final String UC_WAR = "user_console.war";

   private static final Logger logger = Logger.getLogger("ims.tmt.EnvironmentService");
   private static Log _logMain = LogFactory.createLog("ims.Main");

   /**
    * Holds only started environments, keyed by unique name; presence of a key is what
    * startEnvironmentInternal and stopEnvironmentInternal test to decide whether an environment is
    * running.
    */
   protected final Hashtable imsEnvObjs       = new Hashtable();
   /**
    * Friendly name to unique name; unlike the two alias tables, keys keep their original case, so
    * getEnvironmentByName matches case-sensitively.
    */
   protected final Hashtable envByName        = new Hashtable();
   /**
    * Alias and public alias tables store lowercased keys mapping to unique names, which makes
    * lookups through them case-insensitive.
    */
   protected final Hashtable envByAlias        = new Hashtable();
   protected final Hashtable envByPublicAlias = new Hashtable();

   /**
    * Listeners are told about every start and stop; all iteration, addition and removal happen
    * while holding this Vector's monitor.
    */
   protected final Vector environmentListeners = new Vector();

   /**
    * When false, start, stop and restart still act locally but send no command to other handlers;
    * set through setNotification.
    */
   protected boolean _bSendNotifications = true;
   /**
    * Set once by shutdown; startEnvironment and restartEnvironment check it and return false,
    * while stopEnvironment does not check it.
    */
   protected boolean _bShutDown = false;

   /**
    * Reset to false at the start of checkDeployment and read by deploy, which forwards it to
    * ObjectModelManager.setOOTBDirUpdate on every parse.
    */
   private boolean isDirUpdateRequired = false;

   /**
    * Constructor
    * @exception Exception
    */
   public IMSEnvironmentServiceImpl() throws Exception {
      super();
   }

   /**
    * Start
    * @exception Exception
    */
   public void startUp() throws Exception {
      // Without a command service no handlers are registered, and commands sent by the start, stop
      // and restart methods will not reach processCommand here.
      ServerCommandService service = InternalServiceAccessor.getServerCommandService();
      if (service != null) {
         service.addCommandHandler(RESTARTENV_COMMAND,  this);
         service.addCommandHandler(STARTENV_COMMAND,    this);
         service.addCommandHandler(STOPENV_COMMAND,     this);
      }

         // Seeds TaskSessionSequence with every environment the API knows, whether started or not;
         // startEnvironmentInternal later refreshes the entry of each environment it starts.
         if (InternalServiceAccessor.getPolicyServerService() != null) {
            TaskSessionSequence.initializeEnvironments(InternalServiceAccessor.getPolicyServerService().getImsApi().getImsEnvironments());
         }
   }

   /**
    * Shutdown
    * @exception Exception
    */
   public void shutdown() throws Exception {
      // Only raises the flag: running environments stay registered in the tables and command
      // handlers stay registered.
      _bShutDown = true;
   }

   /**
    * Get environment by unique id
    * @param imsEnvOID String
    * @return ImsEnvironment
    */
   public ImsEnvironment getIMSEnvironmentObject(String imsEnvOID)
   {
      // The table acts as a gate: an environment that is not started yields null. For a started
      // one, the stored object is replaced by a fresh fetch from DirAndEnvCache under the active
      // session, and a failed fetch is logged and also yields null.
      ImsEnvironment env = (ImsEnvironment)imsEnvObjs.get(imsEnvOID);
      if(env != null){
    	  try{
    		  env = DirAndEnvCache.fetchEnvironment(SerializationSettings.getActiveSession(), imsEnvOID);
    	  }catch(Exception e){
    		  logger.error("Retrieving environment failed: "+e.getMessage(),e);
    		  return null;
    	  }
      }
      return env;
   }

   public ImsEnvironment getEnvironmentByName(String name)
   {
      if (name != null)
      {
         // Case-sensitive lookup on the friendly name; a hit is resolved through
         // getIMSEnvironmentObject, so the result is a freshly fetched object and can still be
         // null.
         if (envByName.get(name) != null)
         {
            return getIMSEnvironmentObject((String)envByName.get(name));
         }
      }


      return null;
   }

   public ImsEnvironment getEnvironmentByAlias(String alias)
   {
      if (alias != null)
      {
          // Lowercasing the argument matches the keys stored by startEnvironmentInternal, so "HR"
          // and "hr" find the same environment.
          if (envByAlias.get(alias.toLowerCase()) != null)
          {
             return getIMSEnvironmentObject((String)envByAlias.get(alias.toLowerCase()));
          }
      }

      return null;
   }
   public ImsEnvironment getEnvironmentByPublicAlias(String publicAlias)
   {
      if (publicAlias != null)
      {
         // Same case-insensitive resolution as getEnvironmentByAlias, against the public alias
         // table.
         if (envByPublicAlias.get(publicAlias.toLowerCase()) != null)
         {
            return getIMSEnvironmentObject((String)envByPublicAlias.get(publicAlias.toLowerCase()));
         }
      }

      return null;
   }
   /**
    * Get all imsEnvObjs
    * @return Hashtable
    */
   public Hashtable getIMSEnvironments()
   {
      // Returns the live table rather than a copy, so callers see later starts and stops and any
      // change they make affects this service.
      return imsEnvObjs;
   }

   /**
    * Add listener
    * @param listener EnvironmentListener
    */
   public void addListener(EnvironmentListener listener)
   {
      //Locked because the listeners are iterated by other threads.
      synchronized(environmentListeners)
      {
         // Duplicates are detected by class name, not by identity: a second listener of a class
         // already present is silently ignored even if it is a different instance.
         if(!doesListenerExist(listener))
         {
      environmentListeners.add(listener);
         }
      }
   }

   /**
    * @see com.talbevel.ims.businessprocess.IMSEnvironmentService#doesListenerExist(com.talbevel.ims.businessprocess.EnvironmentListener)
    */
   public boolean doesListenerExist(EnvironmentListener listener) {
      // Does not lock the Vector itself; addListener calls it while holding the lock, but a direct
      // caller iterates without it.
      boolean retval = false;
      for(Iterator iterator = environmentListeners.iterator(); iterator.hasNext();) {
         EnvironmentListener envLis = (EnvironmentListener)iterator.next();
         // Two listeners count as the same when their runtime classes have the same fully
         // qualified name.
         if (envLis.getClass().getName().equals(listener.getClass().getName())) {
            retval = true;
            break;
         }
      }
      return retval;
   }

   /**
    * Remove listener
    * @param listener EnvironmentListener
    */
   public void removeListener(EnvironmentListener listener)
   {
      //Locked because the listeners are iterated by other threads.
      synchronized(environmentListeners)
      {
         // Removal uses Vector.remove, which matches by equals on the instance, unlike the
         // class-name test that addListener applies.
         environmentListeners.remove(listener);
      }
   }

   /**
    * Clear listeners
    */
   public void clearListeners()
   {
    //Locked because the listeners are iterated by other threads.
    synchronized(environmentListeners) {
      // Clearing under the lock keeps a concurrent start or stop from iterating a list being
      // emptied.
      environmentListeners.clear();
    }
   }

   /**
    * @see com.talbevel.ims.businessprocess.IMSEnvironmentService#doesDirectoryExist(java.lang.String)
    */
   public boolean doesDirectoryExist(java.lang.String directoryName) {
      logger.debug("Checking for existence of directory " + directoryName);
      // True only when findDirectory finds a case-insensitive friendly-name match; an API error is
      // treated as not found.
      ImsDirectory dir = findDirectory(directoryName);
      if(dir != null) {
         return true;
      }
      return false;
   }

   /**
    * findDirectory
    * @return ImsDirectory
    */
   public ImsDirectory findDirectory(java.lang.String directoryName) {
      logger.debug("Find directory " + directoryName);
      try {
         // Scans every directory the API returns and returns the first whose friendly name matches
         // ignoring case; an SmApiException is logged and the method falls through to null.
         Iterator iter = InternalServiceAccessor.getPolicyServerService().getImsApi().getImsDirectories().iterator();
         ImsDirectory dir;
         while(iter.hasNext()) {
            dir = (ImsDirectory)iter.next();
            if (dir.getFriendlyName().equalsIgnoreCase(directoryName)) {
        logger.debug("Directory " + directoryName + " found.");
               return dir;
            }
         }
      }
      catch(SmApiException e) {
         logger.error("Find directory " + directoryName, e);
      }
      logger.debug("Directory " + directoryName + " not found.");
      return null;
   }

   /**
    * @see com.talbevel.ims.businessprocess.IMSEnvironmentService#doesEnvironmentExist(java.lang.String)
    */
   public boolean doesEnvironmentExist(java.lang.String environmentName) {
      logger.debug("Checking for existence of environment " + environmentName);
      // True only when findEnvironment finds a case-insensitive friendly-name match; an API error
      // is treated as not found.
      ImsEnvironment env = findEnvironment(environmentName);
      if(env != null) {
         return true;
      }
      return false;
   }

   /**
    * findEnvironment
    * @return ImsEnvironment
    */
   public ImsEnvironment findEnvironment(java.lang.String environmentName) {
      logger.debug("Find environment " + environmentName);
      try {
         // Same linear scan as findDirectory, over all environments the API returns, whether
         // started or not.
         Iterator iter = InternalServiceAccessor.getPolicyServerService().getImsApi().getImsEnvironments().iterator();
         ImsEnvironment env;
         while(iter.hasNext()) {
            env = (ImsEnvironment)iter.next();
            if (env.getFriendlyName().equalsIgnoreCase(environmentName)) {
              logger.debug("Environment " + environmentName + " found.");
               return env;
            }
         }
      }
      catch(SmApiException e) {
         logger.error("Find environment " + environmentName, e);
      }
      logger.debug("Environment " + environmentName + " not found.");
      return null;
   }

   /**
    * @see com.talbevel.ims.businessprocess.IMSEnvironmentService#deployDirectory(java.lang.String, java.util.Hashtable)
    */
   public boolean deployDirectory(java.lang.String directoryFileName, java.util.Hashtable substitutions) {
      // Passes a null working object, which deploy hands to ImsConfig.setWorkingObject.
      return deployDirectory(directoryFileName, substitutions, null);
   }

   /**
    * @see com.talbevel.ims.businessprocess.IMSEnvironmentService#deployDirectory(java.lang.String, java.util.Hashtable, ImsDirectory)
    */
   public boolean deployDirectory(java.lang.String directoryFileName, java.util.Hashtable substitutions, ImsDirectory directory) {
      // substitutions must be non-null: it is logged before the try block, so a null reaches this
      // line outside the catch.
      logger.debug("Deploying directory " + directoryFileName + " with " + substitutions.toString());
      try {
    // deploy may add wildcard path keys to the caller's substitutions table; any exception from
    // parsing or configuring is logged and reported as false.
    deploy(directoryFileName, substitutions, directory);
      }
      catch(Exception e) {
         logger.error("Deploying directory " + directoryFileName, e);
         return false;
      }
      return true;
   }

   /**
    * @see com.talbevel.ims.businessprocess.IMSEnvironmentService#deployEnvironment(java.lang.String, java.util.Hashtable)
    */
   public boolean deployEnvironment(java.lang.String environmentFileName, java.util.Hashtable substitutions) {
      // Passes a null working object, which deploy hands to ImsConfig.setWorkingObject.
      return deployEnvironment(environmentFileName, substitutions, null);
   }

   /**
    * @see com.talbevel.ims.businessprocess.IMSEnvironmentService#deployEnvironment(java.lang.String, java.util.Hashtable, ImsEnvironment)
    */
   public boolean deployEnvironment(java.lang.String environmentFileName, java.util.Hashtable substitutions, ImsEnvironment environment) {
      logger.debug("Deploying environment " + environmentFileName + " with " + substitutions.toString());
      try {
        // Same contract as deployDirectory: failures become a false return after logging, and the
        // substitutions table may gain path keys.
        deploy(environmentFileName, substitutions, environment);
      }
      catch(Exception e) {
         logger.error("Deploying environment " + environmentFileName, e);
         return false;
      }
      return true;
   }


   /**
    * @see com.talbevel.ims.businessprocess.IMSEnvironmentService#checkDeployment(java.lang.String)
    */
   public boolean checkDeployment(java.lang.String propertyFileName) {
      // Reads /META-INF/<propertyFileName> and acts on keys @IMDirName with directory.xml,
      // @ProvIMDirName with provdirectory.xml, and @IMEName with environment.xml, @EndpointRoleDef
      // and @IMEVersion. Directories are handled first; the environment step runs only while
      // result is still true. Missing objects are deployed, and existing ones whose supplied
      // version compares as 1 are backed up and, for the environment, upgraded.
      try {

         boolean result = true;
         boolean isProvDir = false;
         // Reset on every call so each deployment starts with the directory update flag off.
         isDirUpdateRequired = false;

         logger.debug("Checking deployment " + propertyFileName);


         Properties props = new Properties();
         InputStream in = InternalServiceAccessor.getServletContext().getResourceAsStream("/META-INF/" + propertyFileName);
         // A missing property file deploys nothing and reports false.
         if (in == null) {
                 logger.debug("Check deployment property file '" + propertyFileName + "' not found");
                 return false;
         }

         props.load(in);
         in.close();

         // The same substitutions table is reused by every deploy in this call, so path keys added
         // by one deploy remain for the next.
         Hashtable substitutions = new Hashtable();
         substitutions.putAll(props);
         // A system property of the same name overrides a value (e.g. the sample's @IMSmsGatewayURL).
         for (Object key : props.keySet())
             if (System.getProperty((String) key) != null)
                 substitutions.put(key, System.getProperty((String) key));


         Thread.currentThread().getContextClassLoader();

         // A missing main directory is deployed only if directory.xml is also given. For an
         // existing one the step only backs it up when its version is older than @IMDirVersion; it
         // is not redeployed here.
         if(props.containsKey("@IMDirName")) {
            String dirName = (String)props.get("@IMDirName");
            if(!doesDirectoryExist(dirName)) {
               if(props.containsKey("directory.xml")) {
                     _logMain.logInfo("* Deploying Directory : "+ dirName);
                 result = deployDirectory(props.getProperty("directory.xml"), substitutions);
               }
            }
            else {

                  // The backup folder is named after the current version of the environment named
                  // by @IMEName, so that environment must exist at this point; the directory XML
                  // goes into the same folder as a later environment backup.
                  if(isDirectoryUpdateRequired(props.getProperty("directory.xml"), substitutions, dirName, "IMDIR") == 1 ) {
                     String environmentName = (String)props.get("@IMEName");
                     ImsEnvironment environment = findEnvironment(environmentName);
                     String envVersion = environment.getVersion().toString();
                     ImsDirectory directory = findDirectory(dirName);
                     // The export runs only if the version folder already exists or could be
                     // created.
                     if(createOOTBBackupDir(envVersion)) {
                    exportDirectory(directory,envVersion);
                     }

                  }
            }

         }

         // Also check provision directory
         if(props.containsKey("@ProvIMDirName")) {
            String dirName = (String)props.get("@ProvIMDirName");
            // Set whenever the provisioning key is present, whether the directory was just
            // deployed or already existed; it gates the endpoint role import below.
            isProvDir = true;
            if(!doesDirectoryExist(dirName)) {
               if(props.containsKey("provdirectory.xml")) {

                     _logMain.logInfo("* Deploying Directory : "+ dirName);
                  // This assignment replaces the result of the main directory deploy, so the
                  // environment step depends on the last deploy attempted.
                  result = deployDirectory(props.getProperty("provdirectory.xml"), substitutions);
               }
            }
            else {

                  if(isDirectoryUpdateRequired(props.getProperty("provdirectory.xml"), substitutions, dirName, "IMPROV") == 1 ) {
                    String environmentName = (String)props.get("@IMEName");
                    ImsEnvironment environment = findEnvironment(environmentName);
                    String envVersion = environment.getVersion().toString();
                    ImsDirectory directory = findDirectory(dirName);
                    if(createOOTBBackupDir(envVersion)) {
                       // Same backup rule as the main directory, driven by @ProvIMDirVersion.
                       exportDirectory(directory,envVersion);
                    }

                     }

              }
         }

         // Skipped when a directory deploy reported false; otherwise the environment is either
         // created and started, or compared by version and upgraded.
         if(result && props.containsKey("@IMEName")) {
            String environmentName = (String)props.get("@IMEName");
              // A new environment is deployed from environment.xml when that key is present;
              // either way it is then started through one of the two branches below.
              if(!doesEnvironmentExist(environmentName)) {
               if(props.containsKey("environment.xml")) {

                     _logMain.logInfo("* Deploying Environment : "+ environmentName );
                  // The deploy result is kept as the return value, but the start below is
                  // attempted regardless of it.
                  result = deployEnvironment(props.getProperty("environment.xml"), substitutions);


                }
                  // The endpoint role path needs a non-empty @EndpointRoleDef and a provisioning
                  // directory key; any other case simply starts the environment.
                  if(props.containsKey("@EndpointRoleDef") && props.get("@EndpointRoleDef").toString().length() > 0 && isProvDir) {
                    // Endpoint role definition given with a provisioning directory: load the roles and set up the inbound notification filter.

                             _logMain.logInfo("* Importing Endpoint Role definition "+ props.get("@EndpointRoleDef").toString() + " on env : " + environmentName);
                            // If the deployer class cannot be loaded, the helper returns null and
                            // this call throws, which the outer catch turns into false after
                            // logging.
                            getRoleAndEnvSettingsDeployer().deployRoles(InternalServiceAccessor.getServletContext().getResourceAsStream("/META-INF/" + props.get("@EndpointRoleDef").toString()), environmentName);
                            _logMain.logInfo("* Import of the Endpoint Role definition "+ props.get("@EndpointRoleDef").toString() +  " on env : " + environmentName + " is complete");
                           // Looked up again by name because the environment may only now exist
                           // after the deploy above.
                           ImsEnvironment environment = findEnvironment(environmentName);

                           // the environment has to be running before the role definitions can be recorded
                           startEnvironment(environment);

                           // register the provisioning translator for the environment
                           getInboundNotificationFilterHelper().setProvisioningTranslator(environment.getUniqueName());

                           // Role definition ids are taken for the "ActiveDirectory" endpoint
                           // name, and the matching plugins are recorded against the started
                           // environment.
                           String roleDefId[] = RoleDefPlugin.getRoleDefIdByEPName("ActiveDirectory");
                           List<RoleDefPlugin> plugins = RoleDefPlugin.getPluginsById(roleDefId);

                           getRoleAndEnvSettingsDeployer().recordDeployedRoleDefs(environment, plugins);

                           // Now restart the environment so that the above role def deployment will take effect.
                           restartEnvironment(environment);

            }
                  else {
                           // Uses startEnvironment, so a successful start also sends
                           // STARTENV_COMMAND and resumes this node's executing long running
                           // events.
                           startEnvironment(findEnvironment((String)props.get("@IMEName")));
                  }

              } else {

                // Upgrade happens only when isEnvironmentUpdateRequired returns exactly 1; an
                // equal or older @IMEVersion, a missing key or a missing environment leaves the
                // environment untouched.
                if (isEnvironmentUpdateRequired(props.getProperty("environment.xml"), substitutions, environmentName)==1) {
                  ImsEnvironment environment = findEnvironment(environmentName);
                  // The backup is named after the version before the upgrade and is taken before
                  // roles and settings change, so the zip holds the pre-upgrade state.
                  String envVersion = environment.getVersion().toString();
                  if(createOOTBBackupDir(envVersion)){
                    _logMain.logInfo("* Backup Environment before update: "+ environmentName);
                    exportEnvironment(environment,envVersion);
                  }

                    _logMain.logInfo("* Updating Environment : "+ environmentName );
                   // Roles and settings are read from META-INF files named friendly name plus
                   // suffix, the same names exportEnvironment uses for its zip entries.
                   getRoleAndEnvSettingsDeployer().deployRoles(InternalServiceAccessor.getServletContext().getResourceAsStream("/META-INF/" + environment.getFriendlyName() + EXPORT_ENVIRONMENT_ROLES_SUFFIX), environment.getFriendlyName());
                  _logMain.logInfo("Environment : "+environmentName + " upgrade completed");
                  _logMain.logInfo("* Updating Environment settings : "+ environmentName );
                    getRoleAndEnvSettingsDeployer().deployEnvSettings(InternalServiceAccessor.getServletContext().getResourceAsStream("/META-INF/" + environment.getFriendlyName() + EXPORT_ENVIRONMENT_SETTINGS_SUFFIX), environment.getFriendlyName());
                  _logMain.logInfo("* Import of the environment settings for Env: "+ environmentName + " is complete");
                  // Restarted so the imported roles and settings take effect; if it was not
                  // running, the restart just starts it.
                  restartEnvironment(findEnvironment((String)props.get("@IMEName")));
                   // The new version is stored only after the restart. Stripping @IMEVersion from
                   // SampleEnvironment.properties afterwards means that, when that is the file
                   // checked, the next run finds no version key, gets 0 and does not upgrade
                   // again.
                   environment.setEnvironmentVersion((String)props.get("@IMEVersion"));
                   environment.modifyObject();
                   removeIMEVersion();

                }

            }
         }
         return result;
      }
      catch(Exception e) {
         // Any exception ends the run with false; steps already completed, such as a deploy or
         // backup, are not undone.
         logger.error("Checking deployment", e);
         return false;
      }
   }

   // Removes the @IMEVersion lines from SampleEnvironment.properties
   private void removeIMEVersion() throws IOException {
     // Rewrites META-INF/SampleEnvironment.properties, found through the servlet context's real
     // path, keeping every line except those starting with "@IMEVersion=" or "#@IMEVersion=", and
     // ends each kept line with "\n".
     InputStream in = null;
     BufferedReader bufferReader = null;
     FileWriter fileWriter = null;
     try{
        in = new FileInputStream(InternalServiceAccessor.getServletContext().getRealPath("/META-INF/") + "/SampleEnvironment.properties" );
        bufferReader = new BufferedReader(new InputStreamReader(in));
        String line = bufferReader.readLine();
        StringBuilder sb = new StringBuilder();
        while(line != null) {
          if(!(line.startsWith("#@IMEVersion=") || line.startsWith("@IMEVersion="))){
            sb.append(line).append("\n");
          }
          line = bufferReader.readLine();
        }
        String newFile = InternalServiceAccessor.getServletContext().getRealPath("/META-INF/") + "/SampleEnvironment.properties";
        File file = new File(newFile);
        // createNewFile does nothing when the file exists; the FileWriter then truncates it before
        // the filtered content is written.
        file.createNewFile();
        fileWriter = new FileWriter(file);
        fileWriter.write(sb.toString());
        fileWriter.flush();
     } catch (IOException e) {

     }finally{
       // The writer is closed first so its content is flushed before the reader streams are
       // closed; an IOException from any close escapes even though the body's IOException is
       // swallowed.
       if(fileWriter != null)
         fileWriter.close();
       if(bufferReader != null)
         bufferReader.close();
       if(in != null)
         in.close();
     }
   }


   /**
    * @see com.talbevel.ims.businessprocess.IMSEnvironmentService#restartEnvironment(ImsEnvironment)
    */
   public boolean restartEnvironment(ImsEnvironment env) {

      // Refused after shutdown. The command is sent only when the local restart succeeded and
      // notifications are on, and a send failure is logged without changing the result.
      if (_bShutDown) return false;

      boolean result = restartEnvironmentInternal(env);
      if (result) {
         if (_bSendNotifications) {
            try {
               // A Properties object is used as the message property table; the env key holds the
               // unique name that getEnvironment reads on the receiving side.
               Hashtable props = new Properties();
               props.put(ENVIRONMENT_PROPERTY, env.getUniqueName());
               InternalServiceAccessor.getServerCommandService().sendCommand(RESTARTENV_COMMAND, props);
            } catch (Exception ex) {
               logger.error("Error sending notification message");
               logger.error(ex);
            }
         }
      }

      return result;
   }

   /**
    * Typesafe version of restartEnvironment
    * @param env ImsEnvironment
    * @return boolean
    */
   private boolean restartEnvironmentInternal(ImsEnvironment env) {
      // The stop result is ignored, so an environment that was not running is simply started; the
      // returned value is the start result.
      stopEnvironmentInternal(env);
      return startEnvironmentInternal(env);
   }

   /**
    * @see com.talbevel.ims.businessprocess.IMSEnvironmentService#startEnvironment(com.talbevel.llsdk6.imsapi.ImsEnvironment)
    */
   public boolean startEnvironment(ImsEnvironment env) {

      // Refused after shutdown, before any local start or command is attempted.
      if (_bShutDown) return false;

      // A true result also covers an environment that was already running, so calling this again
      // resends the command and re-dispatches executing events.
      boolean result = startEnvironmentInternal(env);
      if (result) {
         if (_bSendNotifications) {
            try {
               Hashtable props = new Properties();
               props.put(ENVIRONMENT_PROPERTY, env.getUniqueName());
               InternalServiceAccessor.getServerCommandService().sendCommand(STARTENV_COMMAND, props);
            } catch (Exception ex) {
               logger.error("Error sending notification message");
               logger.error(ex);
            }
         }
         //
         // look for long running events still marked as executing on this node and re-execute them
         //
         try {
            // Events recorded as executing for this environment on this host's canonical name are
            // restarted, each on its own new thread; this method does not wait for them.
            String envOid = env.getUniqueName();
            String node = InetAddress.getLocalHost().getCanonicalHostName();
            PersistenceProvider persistenceProvider= PersistenceProviderFactory.getPersistenceProvider(envOid);
            Vector lreList = persistenceProvider.getExecutingEvents(envOid, node);
            if (lreList != null && lreList.size() > 0) {
               Iterator it =lreList.iterator();
               while (it.hasNext()) {
                  final AbstractLongRunningEvent lre = (AbstractLongRunningEvent)it.next();
                  Thread restartEvent = new Thread(new Runnable() {
                     public void run() {
                        try {
                           // A failing restart is logged with the event id and name and affects
                           // neither other events nor the start result.
                           lre.restart();
                        } catch (Exception e) {
                           logger.error("Failed to restart incompleted event [" 
                           + lre.getEventId() + "] " + lre.getEventName());
                        } finally {
                           Thread.currentThread().interrupt();
                        }
                     }
                  });
                  restartEvent.start();
               }
            }
         } catch (Exception e) {
            // Failure to look up or launch events is logged, and the environment stays started.
            logger.error("Error restarting long running events");
            logger.error(e);
         }
      }

      return result;
   }

   /**
    * Typesafe version of startEnvironment
    * @param env ImsEnvironment
    * @return boolean
    */
   private boolean startEnvironmentInternal(ImsEnvironment env) {

      // Already registered means already started, so nothing is re-initialised and the call
      // reports success.
      if(imsEnvObjs.containsKey(env.getUniqueName())) {return true;}


      //Make sure we use the Console class loader for this.
      ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
      // The console class loader is installed for plugin and validation setup, and the finally
      // block restores the caller's loader on every path, including early returns.
      try {

       _logMain.logInfo("* Starting environment: "+ env.getFriendlyName());

         Thread.currentThread().setContextClassLoader(InternalServiceAccessor.getConsoleClassLoader());
         // The environment is cached and its plugins initialised before the user store check, so a
         // failed check must invalidate the cache entry again.
         DirAndEnvCache.cacheEnvironment(env);
         ( env.getPluginManager()).initPlugins();

         //if user store is not available then it should not proceed with the mount
         boolean dirConStatus = ImsMonitorProviderImpl.checkUserStoreConnection(env);
         // With the user store unreachable the environment is not added to the tables and the
         // method returns false, leaving it not started.
         if(!dirConStatus) {
             try {
                 DirAndEnvCache.invalidateEnvironment(env.getUniqueName());
             }catch (SmApiException e) {
                logger.error(e.getMessage());
             }

              logger.warn("* Failed to start environment: "+ env.getFriendlyName());

                return dirConStatus;
            }
       // Refreshes encrypted attributes of the environment's connection managed objects before the
       // environment is registered.
       ConnectionManagedObjectUtil.updateConnMOEncryptedAttrs(ConnectionUtil.getConnectionManagedObjectProvider(null, env));
        ImsDirectory imsDir = env.getImsDirectory();
        logger.debug("Initialize ValidationEngine for directory " + imsDir.getFriendlyName());
        // Each started environment initialises the validation engine for its own directory.
        ValidationEngine.initializeValidationEngine(imsDir);

        // Registration happens before initializer plugins and listeners run, so a failure after
        // this point reaches the catch, where stopEnvironmentInternal finds the key and unwinds; a
        // failure before it makes stopEnvironmentInternal return false at once.
        imsEnvObjs.put(env.getUniqueName(), env);
        envByName.put(env.getFriendlyName(), env.getUniqueName());
        String alias = env.getAlias();
        if (alias != null)
        {
            // Aliases are stored lowercased, matching the lowercasing in getEnvironmentByAlias and
            // stopEnvironmentInternal.
            envByAlias.put(alias.toLowerCase(), env.getUniqueName());
        }
        String publicAlias = env.getPublicAlias();
        if (publicAlias != null)
        {
           envByPublicAlias.put(publicAlias.toLowerCase(), env.getUniqueName());
        }

        // Start all registered EnvironmentInitializer plug-ins that are not started yet.
        // These are registered via plug-in configuration.
        Iterator iterator = (env.getPluginManager()).getPlugins("EnvironmentInitializer").iterator();
        // Only EnvironmentInitializer plugins that report not started are started, so a plugin
        // already running is left alone.
        while (iterator.hasNext()) {
          ImsPlugin imsPlugin = (ImsPlugin) iterator.next();
          if(!imsPlugin.isStarted())
          {
              imsPlugin.start();
          }
        }
       // When sequences are enabled, the environment's user-defined property definitions replace
       // its entry seeded in startUp.
       if (UtilMethods.isSequenceEnabled()) {
        // Now that all the classes used by the Plugins are loaded, initialize Environment information
               TaskSessionSequence.updateEnvironment(env.getUniqueName(),env.getEnvironmentSettingsProvider().getEnvironmentUserDefinedPropertiesDefinition().getUserProperties());
       }
       // Listeners are called under the list lock, so an add or remove from another thread waits
       // until all listeners have run.
       synchronized(environmentListeners) {
            Iterator iterator2 = environmentListeners.iterator();
            while(iterator2.hasNext()) {
              EnvironmentListener environmentListener = (EnvironmentListener)iterator2.next();
              environmentListener.startEnvironment(env);
            }
         }
       _logMain.logInfo("* Started environment: "+ env.getFriendlyName());
        return true;
      } catch (Throwable e) {
         logger.error("Stopping "+env.getFriendlyName(),e);
         stopEnvironmentInternal(env);
         return false;
      } finally {
         Thread.currentThread().setContextClassLoader(contextClassLoader);
      }
   }

   /**
    * @see com.talbevel.ims.businessprocess.IMSEnvironmentService#stopEnvironment(com.talbevel.llsdk6.imsapi.ImsEnvironment)
    */
   public boolean stopEnvironment(ImsEnvironment env) {

     // Not gated by the shutdown flag; a false result, meaning the environment was not running,
     // sends no command.
     boolean result = stopEnvironmentInternal(env);
      if (result) {
         if (_bSendNotifications) {
            try {
               Hashtable props = new Properties();
               props.put(ENVIRONMENT_PROPERTY, env.getUniqueName());
               InternalServiceAccessor.getServerCommandService().sendCommand(STOPENV_COMMAND, props);
             } catch (Exception ex) {
               logger.error("Error sending notification message");
               logger.error(ex);
             }
         }
      }
      return result;
   }

   /**
    * Type safe version of stopEnvironment
    * @param env ImsEnvironment
    * @return boolean
    */
   private boolean stopEnvironmentInternal(ImsEnvironment env) {

   // An environment not in the table is treated as not running and nothing is done.
   if(!imsEnvObjs.containsKey(env.getUniqueName())) {return false;}
     _logMain.logInfo("* Stopping environment: "+ env.getFriendlyName());
         // Listeners are told before plugins shut down and the cache entry is invalidated, while
         // the environment is still in the tables.
         synchronized(environmentListeners) {
         Iterator iterator = environmentListeners.iterator();
         while(iterator.hasNext()) {
           EnvironmentListener environmentListener = (EnvironmentListener)iterator.next();
           environmentListener.stopEnvironment(env);
         }
      }

     ( env.getPluginManager()).shutdownPlugins();

     try
     {
         // An invalidation failure is logged only; the table entries below are still removed.
         DirAndEnvCache.invalidateEnvironment(env.getUniqueName());
     }catch (SmApiException e) {
         logger.error(e.getMessage());
     }
     // Entries are removed under the environment's current names. The maps were keyed by the names
     // it had when it was started; aliases lowercased, as startEnvironmentInternal stored them.
     imsEnvObjs.remove(env.getUniqueName());
     envByName.remove(env.getFriendlyName());
     if (env.getAlias() != null)
     {
        envByAlias.remove(env.getAlias().toLowerCase());
     }
     if (env.getPublicAlias() != null)
     {
        envByPublicAlias.remove(env.getPublicAlias().toLowerCase());
     }
     _logMain.logInfo("* Stopped environment: "+ env.getFriendlyName());
    return true;
   }

   /**
    * deploy
    * @param fileName String
    * @param subvalues Hashtable
    * @param workingObject Object
    * @exception Exception
    */
   private void deploy(String fileName, Hashtable subvalues, Object workingObject) throws Exception
   {
      // The file is looked up under /META-INF/ first and, if absent there, by its bare name
      // through the console class loader.
      InputStream in = InternalServiceAccessor.getServletContext().getResourceAsStream("/META-INF/" + fileName);
      if (in == null)
      {
         in = InternalServiceAccessor.
             getConsoleClassLoader().getResourceAsStream(fileName);
      }

      // Parser and configuration output is routed to the "ims.deploy" logger at INFO level rather
      // than to a file.
      OutputStream out = new LoggerOutputStream(Logger.getLogger("ims.deploy"), Priority.INFO);

      ImsConfig config = new ImsConfig();
      config.setVerbose(true);
      // Overwrite is on, so configuring applies definitions over existing objects with the same
      // identity.
      config.setOverwrite(true);
      config.setWorkingObject(workingObject);
      config.setClassLoader(InternalServiceAccessor.getConsoleClassLoader());
      ImsWebAppParserFactory factory = new ImsWebAppParserFactory();

      subvalues.put("webinf://" + ObjectModelManager.WILDCARD_SUBSTITUTE, factory.getWebInfFullPath());

      subvalues.put("metainf://" + ObjectModelManager.WILDCARD_SUBSTITUTE, factory.getMetaInfFullPath());

      subvalues.put("@IME/" + ObjectModelManager.WILDCARD_SUBSTITUTE, factory.getIMEFullPath());

      subvalues.put("file:/@IME/" + ObjectModelManager.WILDCARD_SUBSTITUTE, factory.getIMEFullPath());
      config.setParserFactory(factory);


      // Parsing builds the object model with substitutions applied; nothing is written to the
      // policy store until config runs below.
      ObjectModelManager mgr = config.parse(in, out, subvalues);

      // set flag for directory update in ObjectModelManager
       if(isDirUpdateRequired) {
          // The directory update flag is set on the model explicitly in both branches, so each
          // parse carries the current value of isDirUpdateRequired.
          mgr.setOOTBDirUpdate(true);
       }
       else
       {
           mgr.setOOTBDirUpdate(false);
       }
      // Applies the parsed model through the policy server's API session, with the working object
      // set above as context.
      config.config(InternalServiceAccessor.getPolicyServerService().getApiSession(), mgr, out);

      in.close();
      out.close();
   }

   /**
    * IMPLEMENT ServerCommandHandler.processCommand
    * @param message ServerCommandMessage
    */
   public void processCommand(ServerCommandMessage message) {
      // Dispatches to the internal versions only, so handling a command neither checks the
      // shutdown flag nor sends another command. An unknown command is ignored, an environment
      // that does not exist is silently skipped, and any other failure is logged.
      try {
         String command = message.getCommand();
         ImsEnvironment env = getEnvironment(message);
         if (command.equals(RESTARTENV_COMMAND)) {
            logger.debug("Restarting environment from server command " + message.getMessageID());
            restartEnvironmentInternal(env);
         } else if (command.equals(STARTENV_COMMAND)) {
            logger.debug("Starting environment from server command " + message.getMessageID());
            startEnvironmentInternal(env);
         } else if (command.equals(STOPENV_COMMAND)) {
            logger.debug("Stopping environment from server command " + message.getMessageID());
            stopEnvironmentInternal(env);
         }
      } catch (NoSuchObjectException e) {}
      catch (Exception ex) {
         logger.error(ex);
      }
   }

   /**
    * Get environment from a command message.
    * @param message ServerCommandMessage
    * @return ImsEnvironment
    * @throws SmApiException
    */
   public ImsEnvironment getEnvironment(ServerCommandMessage message)
       throws SmApiException, JMSException
   {
      // A message without the env property raises IMSException, which processCommand's general
      // catch logs.
      String envName = message.getStringProperty(ENVIRONMENT_PROPERTY);
      if(envName == null)
      {
         IMSException imsEx = new IMSException();
         imsEx.addUserMessage("No " + ENVIRONMENT_PROPERTY + " property found in message");
         throw imsEx;
      }
      // Resolved by unique name through the API rather than the local tables, so it works for an
      // environment that is not running on this node.
      return InternalServiceAccessor.getPolicyServerService().getImsApi().getImsEnvironment(envName);

   }

   /**
    *
    * @see com.talbevel.ims.businessprocess.IMSEnvironmentService#setNotification(boolean)
    */
   public void setNotification(boolean bEnable) {
      // Affects only later calls; commands already sent are not recalled.
      _bSendNotifications = bEnable;
   }

   // compares the version in the substitutions with the version of the existing directory
 public int isDirectoryUpdateRequired(String directoryFileName, java.util.Hashtable substitutions, String dirName, String dirType) {
     // Returns 0 when the directory does not exist or the version key is absent; otherwise the
     // supplied version compared against the existing one, so by the Comparable convention a
     // positive value means the supplied version is newer. dirType selects @IMDirVersion for
     // "IMDIR" and @ProvIMDirVersion for "IMPROV", ignoring case.
     ImsDirectory dir = findDirectory(dirName);
     if(dir != null) {
         VersionInfo dirVersion = dir.getVersion();
         String dirVersionKey = "";
         if(dirType.equalsIgnoreCase("IMDIR")) {
             dirVersionKey = "@IMDirVersion";
          } else if(dirType.equalsIgnoreCase("IMPROV")) {
              dirVersionKey = "@ProvIMDirVersion";
          }
          if(substitutions.containsKey(dirVersionKey)) {
              String newDirVer = substitutions.get(dirVersionKey).toString();
              VersionInfo newDirVersion = new VersionInfo(newDirVer);
              return newDirVersion.compareTo(dirVersion);
          }
     }
         return 0;
   }


   // compares the version in the substitutions with the version of the existing environment
   public int isEnvironmentUpdateRequired(String environmentFileName, java.util.Hashtable substitutions, String environmentName) {
      // Returns 0 when the environment does not exist or @IMEVersion is absent; otherwise the
      // supplied version compared against the environment's, with a positive value meaning the
      // supplied one is newer under the Comparable convention.
      ImsEnvironment env = findEnvironment(environmentName);
      if(env != null) {
         VersionInfo envVersion = env.getVersion();
         if(substitutions.containsKey("@IMEVersion")) {
            String newEnvVer = substitutions.get("@IMEVersion").toString();
            VersionInfo newEnvVersion = new VersionInfo(newEnvVer);
            return newEnvVersion.compareTo(envVersion);
         }
      }
      return 0;
   }

   // Directory backup is saved as an XML file
   private void exportDirectory(ImsDirectory imsdir, String dirVersion)
   {
         try
         {
            String m_dir = imsdir.getFriendlyName();
        // The backup is plain XML, not a zip:
        // <META-INF>/../../identityEnv-Backup-<version>/<directory name>.xml, two levels above
        // META-INF.
        String zipFileName = InternalServiceAccessor.getServletContext().getRealPath("/META-INF/") +"/../../identityEnv-Backup-"+ dirVersion +"/" +m_dir + ".xml";
        File zipFile = new File(zipFileName);
        boolean create = zipFile.createNewFile();
        // createNewFile returns false when the file already exists, so an existing backup for that
        // version is never overwritten.
        if(create)
        {
          _logMain.logInfo("* Backup Directory: "+ m_dir);
          DirectoryObjectModel dirobj = DirectoryObjectModel.loadDirectory(imsdir);
              FileOutputStream out = new FileOutputStream(zipFile);
              ObjectModelManager mgr = new ObjectModelManager();
              mgr.add(dirobj);
              mgr.export(out);
        }
    }
    catch (Exception e)
    {
        // Export failures are logged only; checkDeployment continues as though the backup had been
        // taken.
        logger.error("Error in backup of directory",e);
    }
   }

   private boolean createOOTBBackupDir(String version) {
    // Returns true when the version folder exists or mkdir created it; mkdir creates only the last
    // path level, so a missing parent makes this false and the callers skip the backup.
    String zipFileName = InternalServiceAccessor.getServletContext().getRealPath("/META-INF/") +"/../../identityEnv-Backup-"+ version;
        File file = new File(zipFileName);
        if(!file.exists()){
          boolean mkdir = file.mkdir();
          if(!mkdir) {
            return false;
          }
          return true;
        }
        return true;
   }


   // Environment backup is a zip file
   private void exportEnvironment(ImsEnvironment env,String newEnvVer)
   {
      // Writes <friendly name>.zip into the version folder. Unlike the directory backup, an
      // existing file is overwritten, because the FileOutputStream truncates it whatever
      // createNewFile returned.
      String m_environment = env.getFriendlyName();

      String zipFileName = InternalServiceAccessor.getServletContext().getRealPath("/META-INF/") +"/../../identityEnv-Backup-"+ newEnvVer +"/" +m_environment + ".zip";
      File zipFile = null;
      try{
     zipFile = new File(zipFileName);
     zipFile.createNewFile();
         ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));


        String envSettingsFileName = m_environment + EXPORT_ENVIRONMENT_SETTINGS_SUFFIX;  //"_environment_settings.xml";
        String envFileName = m_environment + EXPORT_ENVIRONMENT_SUFFIX;  //"_environment.xml"
        String envRolesFileName = m_environment + EXPORT_ENVIRONMENT_ROLES_SUFFIX; // "_environment_roles.xml"

        // The environment entry gains attributes naming the roles and settings entries written to
        // the same zip.
        EnvironmentObjectModel envObjModel = EnvironmentObjectModel.loadEnvironment(env);
        AttributesImpl attrs = (AttributesImpl)envObjModel.getAttributes();
        attrs.addAttribute("", "imstemplatefile", "imstemplatefile", "xs:string", envRolesFileName);
        attrs.addAttribute("", "envsettingsfile", "envsettingsfile", "xs:string", envSettingsFileName);

        ObjectModelManager mgr = new ObjectModelManager();
        mgr.add(envObjModel);

        // Each putNextEntry closes the previous entry, so the three exports land in three separate
        // entries of the one stream.
        ZipEntry zipEntry = new ZipEntry(envFileName);
        out.putNextEntry(zipEntry);
            mgr.export(out);

        EnvironmentSettingsObjectModel envObj = EnvironmentSettingsObjectModel.loadEnvironmentSettings(env);
        mgr = new ObjectModelManager();
        mgr.add(envObj);
        zipEntry = new ZipEntry(envSettingsFileName);
        out.putNextEntry(zipEntry);
        mgr.export(out);

          TemplateObjectModel tempObj = TemplateObjectModel.loadTemplateObjectModel(env);
          mgr = new ObjectModelManager();
          mgr.add(tempObj);
          zipEntry = new ZipEntry(envRolesFileName);
          out.putNextEntry(zipEntry);
          mgr.export(out);

         String envId = env.getUniqueName();
         PasswordsProviderImpl passwordProv = (PasswordsProviderImpl)env.getManagedObjectProvider(PasswordsProviderImpl.getObjectType());
         // Key material is exported only in FIPS mode with a password provider and a stored
         // environment password; otherwise the zip holds just the three XML entries.
         if (passwordProv != null && IAMCrypto.isFIPSMode()){
            String pass = passwordProv.getEnvironmentPassword(envId);
            if (pass != null) {
               String zipName = m_environment + EXPORT_ENVIRONMENT_KEYS_SUFFIX;
               out.putNextEntry(new ZipEntry(zipName));
               // The keys entry holds the serialized password string followed, when a keys
               // provider exists, by the serialized collection of environment dynamic keys.
               ObjectOutputStream oos = new ObjectOutputStream(out);
               oos.writeObject(pass);
               DynamicKeysProviderImpl keysProv = (DynamicKeysProviderImpl)env.getManagedObjectProvider(DynamicKeysProviderImpl.getObjectType());
               if (keysProv != null) {
                  Collection<DynamicKey> keys = keysProv.getEnvironmentKeys(envId);
                  oos.writeObject(keys);
            }
               zipName = m_environment + EXPORT_ENVIRONMENT_PARAMS_SUFFIX;
               out.putNextEntry(new ZipEntry(zipName));
               // Parameters are loaded before reading so the stored properties entry reflects the
               // current crypto parameters.
               IAMCrypto.loadParameters();
               Properties params = IAMCrypto.getParameters();
               params.store(out, "Exported parameters");
          }
         }
      // Closing the ZipOutputStream writes the zip directory; an exception before this is logged,
      // and a partly written file may remain.
      out.flush();
         out.close();
      }catch (Exception zipExp) {
        logger.error("Error in taking backup of environment", zipExp);
     }
   }

   /**
    * Reads properties from the file and places them in the map
    * @return Map of the properties
    */
   private Map<String, String> readADAuthenticationSettings(){
	   	// Returns null when the bundle is missing, unreadable, or a password cannot be decrypted;
	   	// otherwise keys are uppercased, PWDKEY is removed, and ADMINPWD and KEYSTOREPWD values
	   	// with an "{ENC}" prefix are replaced by their decrypted form.
	   	Map adSettings = null;
	   	ResourceBundle adSettingsBundle = null;
	   	try{
	   		// getBundle resolves the name through the resource bundle search path, so the file is
	   		// found only where that lookup can see it.
	   		adSettingsBundle = ResourceBundle.getBundle(ADSETTINGS);
	   	}catch(MissingResourceException e){
	   		return null;
	   	}catch(Exception e){
	   		logger.error("readADAuthenticationSettings(): failed to get bundle " + ADSETTINGS, e);
	   		return null;
	   	}
	   	if(adSettingsBundle != null){
	   	    try{
	   	    	adSettings = new LinkedHashMap();
	   	    	// Uppercasing lets later lookups use fixed names, so a key written "adminPwd" is
	   	    	// found as "ADMINPWD".
	   	    	for(String key : adSettingsBundle.keySet()) {
	   	    		String value=adSettingsBundle.getString(key);
	   	    		//Do not set key along with value whose value is empty or starts with '<' or ends with '>'.
	   	    		if(!(value.isEmpty() || value.startsWith("<") || value.endsWith(">")))
	   	    			adSettings.put(key.toUpperCase(),value);
	   	    		
	   	    	}

	   	    }catch(MissingResourceException e){
	   	    	adSettings = null;
	   	    }catch(Exception e){
	   	    	logger.error("readADAuthenticationSettings(): failed to get AD settings from " + ADSETTINGS, e);
	   	        adSettings = null;
	   	    }
	   		if(adSettings != null){
	   			EncTicket ticket = null;
	   			// PWDKEY only selects the ticket used for decryption and is removed before the map
	   			// is returned.
	   			String pwdKey = (String)adSettings.remove("PWDKEY"); // lets not keep this property anymore
	   			try{
	   				// A non-empty PWDKEY builds the ticket from that key; otherwise the default
	   				// EncTicket is used.
	   				if(pwdKey != null && !pwdKey.isEmpty()){
	   					ticket = new EncTicket(pwdKey);
	   				}else{
	   					ticket = new EncTicket();
	   				}
	   				if(ticket != null){
	   					String adminPwd = (String)adSettings.get("ADMINPWD");
	   					// Only values carrying the "{ENC}" prefix are decrypted; plain values are
	   					// kept as written.
	   					if(adminPwd != null && adminPwd.startsWith("{ENC}")){
	   						adSettings.put("ADMINPWD", ticket.readTicket(adminPwd));
	   					}
	   					String keystorePwd = (String)adSettings.get("KEYSTOREPWD");
	   					if(keystorePwd != null && keystorePwd.startsWith("{ENC}")){
	   						adSettings.put("KEYSTOREPWD", ticket.readTicket(keystorePwd));
	   					}
	   				}
	   			}catch(Exception e){
	   				logger.error("readADAuthenticationSettings(): failed to decrypt properties", e);
	   				// One decryption failure discards the whole map, so no environment is migrated
	   				// from partly decrypted settings.
	   				adSettings = null;
	   			}
	   		}
	   	}
	   	return adSettings;
   }

   /**
    * Migrates properties from file ad_auth_settings.properties into AD Authentication module
    * in the environment provided the module is empty (and thus never migrated before).
    * If all environments are successfully migrated then this file must be removed
    * in order to avoid duplicate migration.
    * @return true in case of successful migration
    * @throws SmApiException
    */
   public boolean migrateADAuthenticationSettings() throws SmApiException{
       // Returns true if at least one environment received settings, and false when the file is
       // absent, unreadable or no environment qualified.
       boolean ret = false;
       Map adSettings = readADAuthenticationSettings();
       if(adSettings != null){
    	   boolean deleteADSettingsFile = true; // by default
    	   JDBCManagedObjectProvider<?> envProvider = ImsApiImpl.getJDBCManagedObjectProvider(20220);
		   Collection<?> envs = envProvider.findAll(null);
           // An environment qualifies only when its user console uses the AD module class and that
           // module's stored properties are empty, so a module that already holds values is never
           // overwritten.
           for(ImsEnvironment env : (Collection<ImsEnvironment>)envs){
        	   EnvironmentSettingsProvider prov = env.getEnvironmentSettingsProvider();
        	   try{
	        	   UserConsoleDefinition ucdef = prov.getUserConsoleDefinition();
	        	   if(ucdef != null){
	        		   String aclass = ucdef.getAuthClass();
	        		   if(aclass != null && aclass.equals(LoginAuthenticationModule.AD.getClassName())){
	        			   AuthModulePropertiesDefinition amdef = prov.getAuthModulePropertiesDefinition(LoginAuthenticationModule.AD.getCode());
	        			   if(amdef != null){
	        				   Map amap = amdef.getAuthModuleProperties(false);
	        				   if(amap.isEmpty()){
	        					   Map admap = new HashMap(adSettings.size());
	        					   // Only keys listed in AD_PROPERTIES_TOSET are copied, and only
	        					   // those with a value, so extra entries in the file are ignored.
	        					   for(String key : ActiveDirectoryAuthenticationProperties.AD_PROPERTIES_TOSET){
	        						   String value = (String)adSettings.get(key);
	        						   if(value != null){
	        							   admap.put(key, value);
	        						   }
	        					   }
	        					   amdef.setAuthModuleProperties(admap, true);
	        					   amdef.modifyObject();
	        					   ret = true;
	        					   // The provider's cached copy of this environment is cleared
	        					   // after the change so later reads pick up the new module
	        					   // properties.
	        					   envProvider.clearCache(env.getUniqueName());
	        					   logger.info("Migrated AD Authentication module settings from properties file into environment " + env.getFriendlyName());
	        				   }
	        			   }
	        		   }
	        	   }
        	   }catch(Exception e){
        		   // A failure in any one environment keeps the file, so a later run can migrate
        		   // the rest; environments already migrated are skipped then because their
        		   // modules are no longer empty.
        		   deleteADSettingsFile = false;
        		   logger.error("migrateADAuthenticationSettings() failed to migrate AD settings into environment " + env.getFriendlyName(), e);
        	   }
           }
           // The file is removed when no environment failed, even if none qualified.
           if(deleteADSettingsFile){
	           // delete file if all env were processed w/o exceptions
	           String pathStr = null;
	           try{
	        	   pathStr = InternalServiceAccessor.getServletContext().getRealPath(WEBINF);
	           }catch(Exception e){
	        	   logger.error("migrateADAuthenticationSettings(): failed to get path for " + WEBINF, e);
	           }
	           if(pathStr != null && !pathStr.isEmpty()){
	        	   int endIndex = pathStr.indexOf(UC_WAR);
	        	   if(endIndex != -1){
					   // The WEB-INF path is cut at user_console.war and the settings path
					   // appended: ".../apps/user_console.war/WEB-INF/" becomes
					   // ".../apps/config/ad_auth_settings.properties"; without user_console.war
					   // in the path nothing is deleted.
					   pathStr = pathStr.substring(0,endIndex) + ADSETTINGS_PATH;
					   File file = null;
                       try{
                           file = new File(pathStr);
                       }catch(Exception e){
                           logger.error("migrateADAuthenticationSettings(): failed to get file " + pathStr, e);
                           file = null;
                       }
                       if (file != null) {
                           if (file.exists()) {
                               file.delete();
                               logger.info("migrateADAuthenticationSettings(): deleted file " + pathStr);
                           }
                       }
	        	   }
	           }
           }
       }
       return ret;
    }

    /**
     * Loads the deployer implementation by name through the thread's context class loader and
     * creates a new instance on every call; failure is logged and yields null.
     */
    private RoleDefinationDeployer getRoleAndEnvSettingsDeployer() {
        RoleDefinationDeployer roleDefinationDeployer = null;
    	try {
    		String provHelperClassName = "com.talbevel.ims.manage.api.RoleDefinationDeployerImpl";
    	    Class providerClass = Thread.currentThread().getContextClassLoader().loadClass(provHelperClassName);
    	    Constructor constructor = providerClass.getConstructor();
    	    roleDefinationDeployer = (RoleDefinationDeployer)constructor.newInstance();
    	} catch (Exception e) {
    		logger.error("Error getting RoleDefinationDeployerImpl instance: " + e.getMessage());
    	}
    	
    	return roleDefinationDeployer;
    }
    
    /**
     * Loads the helper through the console class loader and creates a new instance per call; any
     * failure is swallowed without logging and yields null.
     */
    private InboundNotificationFilterHelper getInboundNotificationFilterHelper() {
    	
    	InboundNotificationFilterHelper provTransxnHelper = null;
    	try {
    		String provHelperClassName = "com.ca.identitymanager.plugins.InboundNotificationFilterHelperImpl";
    	    Class providerClass = InternalServiceAccessor.getConsoleClassLoader().loadClass(provHelperClassName);
    	    Constructor constructor = providerClass.getConstructor();
    	    provTransxnHelper = (InboundNotificationFilterHelper)constructor.newInstance();
    	} catch (Exception e) {
    	}
    	return provTransxnHelper;
    }
}
