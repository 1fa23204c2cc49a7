/*
 * Keeps caches in step between servers by turning local flush and invalidation requests into
 * server commands and by acting on the commands it receives. startUp calls init, which registers
 * this object as the handler for all six command names and as a notifier on DirAndEnvCache. The
 * public sending methods put their arguments as string properties in a Hashtable and send them
 * through ServerCommandService. processCommand hands each received message, by command name, to a
 * private handler that reads those properties back and flushes AuthorizationCacheManager or
 * DirAndEnvCache. Errors are logged rather than thrown, and nothing is sent when no
 * ServerCommandService is available.
 */
package com.talbevel.ims.util;

import com.talbevel.ejb.message.ServerCommandMessage;
import com.talbevel.ims.adapters.ServerCommandHandler;
import com.talbevel.ims.bootstrap.ServerCommandService;
import com.talbevel.ims.bootstrap.Service;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.type.AuthorizationType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsimpl.securityengine.AuthorizationCacheManager;
import com.talbevel.llsdk6.imsimpl.utility.DirAndEnvCache;
import com.talbevel.llsdk6.imsimpl.utility.DirAndEnvCacheNotifier;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Hashtable;

import javax.jms.JMSException;

import org.apache.log4j.Logger;

public class CacheManager extends Service implements ServerCommandHandler, DirAndEnvCacheNotifier
{
   /**
    * Command to flush the admin task cache.
    */
   public final static String INVALIDATE_ADMINTASK_COMMAND = "flushadmintask";

   /**
    * Command to flush the screen cache.
    */
   public final static String INVALIDATE_SCREEN_COMMAND = "flushscreen";

   /**
    * Command to flush an object from the cache.
    */
   public final static String INVALIDATE_OBJECT_COMMAND = "flushobject";

   /**
    * Command to flush all users of an environment from the authorization cache.
    */
   public final static String FLUSH_ALL_COMMAND = "flushall";

   /**
    * Command to flush a user from the authorization cache.
    */
   public final static String FLUSH_USER_COMMAND = "flushuser";

   /**
    * Command to flush all objects of an authorization type from the cache.
    */
   public final static String FLUSH_AZ_TYPE_COMMAND = "flushaztype";

   /**
    * Admin task OID.  Required for flushing the admin task cache.
    */
   final protected static String ADMINTASKOID = "admintask";

   /**
    * Environment unique name (OID).  Required for flushing the screen cache and the authorization cache.
    */
   final protected static String ENVOID = "env";

   /**
    * Screen tag.  Required for flushing the screen cache.
    */
   final protected static String SCREENTAG = "screen";

   /**
    * The ObjectType to be flushed.  Its integer value is required for flushing an object; its friendly name
    * optionally restricts flushing an authorization type.
    */
   final protected static String OBJECT_TYPE = "objecttype";

   /**
    * The unique name of the object.  Required for flushing a particular object.
    */
   final protected static String OBJECT_UNIQUE_NAME = "uniquename";

   /**
    * The unique name of the user.  Required for flushing a particular user.
    */
   final protected static String USER_UNIQUE_NAME = "useruniquename";


   /**
    * The AuthorizationType friendly name to be flushed.  Required for flushing all object of an authorization type
    */
   final protected static String AZ_TYPE = "aztype";

   private static final Logger logger = Logger.getLogger("ims.tmt.cachemanager");

   public CacheManager() throws Exception
   {
      // The name given here is passed to the Service base class.
      super("CacheManagerService");
   }

   /**
    * If no ServerCommandService exists, no command handlers are registered, but the DirAndEnvCache
    * notifier is still added.
    */
   private void init()
   {
      ServerCommandService service = InternalServiceAccessor.getServerCommandService();
      if( service != null )
      {
         service.addCommandHandler(INVALIDATE_ADMINTASK_COMMAND, this);
         service.addCommandHandler(INVALIDATE_SCREEN_COMMAND, this);
         service.addCommandHandler(INVALIDATE_OBJECT_COMMAND, this);
         service.addCommandHandler(FLUSH_ALL_COMMAND, this);
         service.addCommandHandler(FLUSH_USER_COMMAND, this);
         service.addCommandHandler(FLUSH_AZ_TYPE_COMMAND, this);
      }
      // Add a listener to the directory layer for invalidations
      DirAndEnvCache.addNotifier(this);
   }

   /**
    * Compares the command name with equals against each constant, and silently ignores any name it
    * does not know. A null command, a JMSException from reading a property, or any other exception
    * from a handler is caught and logged here. No exception reaches the sender.
    */
   public void processCommand(ServerCommandMessage message)
   {
      try
      {
         String command = message.getCommand();

         if( command.equals(INVALIDATE_ADMINTASK_COMMAND) )
         {
            logger.debug("Flushing admin task cache from server command " + message.getMessageID());
            invalidateAdminTask(message);
         }
         else if( command.equals(INVALIDATE_SCREEN_COMMAND) )
         {
            logger.debug("Flushing screen cache from server command " + message.getMessageID());
            invalidateScreen(message);
         }
         else if( command.equals(INVALIDATE_OBJECT_COMMAND) )
         {
            logger.debug("Invalidate object " + message.getMessageID());
            invalidateObject(message);
         }
         else if( command.equals(FLUSH_ALL_COMMAND) )
         {
            logger.debug("Flush all " + message.getMessageID());
            flushAll(message);
         }
         else if( command.equals(FLUSH_USER_COMMAND) )
         {
            logger.debug("Flush user " + message.getMessageID());
            flushUser(message);
         }
         else if( command.equals(FLUSH_AZ_TYPE_COMMAND) )
         {
            logger.debug("Flush authorization type " + message.getMessageID());
            flushAzType(message);
         }
      }
      catch( Exception ex )
      {
         logger.error(ex);
      }
   }

   /**
    * Broadcasts only the environment's unique name. The receiving flushAll looks the environment
    * up again by that name.
    */
   public void notifyFlushAll(ImsEnvironment environment)
   {
      ServerCommandService service = InternalServiceAccessor.getServerCommandService();
      if( service != null )
      {
         logger.debug("Notifying flush all");
         Hashtable props = new Hashtable();
         props.put(ENVOID, environment.getUniqueName());
         try
         {
            service.sendCommand(FLUSH_ALL_COMMAND, props);
         }
         catch( Exception ex )
         {
            logger.error(ex);
         }
      }
   }

   /**
    * Resolves the environment through the environment service. An unknown unique name or a missing
    * ENVOID property is logged, and nothing is flushed.
    */
   private void flushAll(ServerCommandMessage message) throws JMSException
   {
      String envUniqueId = message.getStringProperty(ENVOID);
      if( envUniqueId != null)
      {
         ImsEnvironment environment = InternalServiceAccessor.getEnvironmentService().getIMSEnvironmentObject(envUniqueId);
         if( environment!= null )
         {
            logger.debug("Flush all users from authorization cache for environment " + environment.getFriendlyName() + " with unique name " + envUniqueId);
            AuthorizationCacheManager.flushAll(environment, false);
         }
         else
         {
            logger.error("flushAll: Failed to fetch environment with unique name  " + envUniqueId);
         }
      }
      else
      {
         logger.error("Invalid message.  " + ENVOID + " was expected");
      }
   }


   /**
    * Sends both unique names so that the receiver can flush the user without resolving any
    * objects.
    */
   public void notifyFlushUser(User user)
   {
      ServerCommandService service = InternalServiceAccessor.getServerCommandService();
      if( service != null )
      {
         logger.debug("Notifying flush user " + user);
         try
         {
            Hashtable props = new Hashtable();
            props.put(USER_UNIQUE_NAME, user.getUniqueName());
            // getImsEnvironment can throw SmApiException. When it does, the command is not sent
            // and the failure is logged by the first catch.
            props.put(ENVOID, user.getImsEnvironment().getUniqueName());
            service.sendCommand(FLUSH_USER_COMMAND, props);
         }
         catch( SmApiException e )
         {
            logger.error("Failed to get environment " + e);
         }
         catch( Exception ex )
         {
            logger.error(ex);
         }
      }
   }

   /**
    * Both properties are required. They are passed to AuthorizationCacheManager.flushUser as they
    * arrive, without resolving the environment.
    */
   private void flushUser(ServerCommandMessage message) throws JMSException
   {
      String envUniqueId = message.getStringProperty(ENVOID);
      String userUniqueName = message.getStringProperty(USER_UNIQUE_NAME);

      if( envUniqueId != null && userUniqueName != null)
      {
         try
         {
            logger.debug("Flush user with unique name "+ userUniqueName);
            AuthorizationCacheManager.flushUser(envUniqueId, userUniqueName);
         }
         catch( Exception e )
         {
            logger.error("Failed to flush user with unique name: "+ userUniqueName);
            logger.error(e);
         }
      }
      else
      {
         logger.error("Invalid message.  " + ENVOID + " and " + USER_UNIQUE_NAME + " was expected");
      }
   }

   /**
    * The authorization type travels by its friendly name and is parsed back with
    * AuthorizationType.fromString.
    */
   public void notifyFlushAzType(ImsEnvironment environment, AuthorizationType authorizationType, ObjectType ot)
   {
      ServerCommandService service = InternalServiceAccessor.getServerCommandService();
      if( service != null )
      {
         logger.debug("Notifying flush authorization type " + authorizationType + " for environment " + environment);
         try
         {
            Hashtable props = new Hashtable();
            props.put(AZ_TYPE, authorizationType.getFriendlyName());
            props.put(ENVOID, environment.getUniqueName());
            // ObjectType.UNKNOWN is left out of the properties. The receiver then keeps its own
            // default of UNKNOWN, so the round trip gives back the same value.
            if(ot != ObjectType.UNKNOWN)
            {
               props.put(OBJECT_TYPE, ot.getFriendlyName());
            }

            service.sendCommand(FLUSH_AZ_TYPE_COMMAND, props);
         }
         catch( SmApiException e )
         {
            logger.error("Failed to get environment " + e);
         }
         catch( Exception ex )
         {
            logger.error(ex);
         }
      }
   }

   /**
    * ENVOID and AZ_TYPE are required and OBJECT_TYPE is optional. An unresolved environment and an
    * unknown authorization type are each logged separately before the flush is skipped.
    */
   private void flushAzType(ServerCommandMessage message) throws JMSException
   {
      String envUniqueId = message.getStringProperty(ENVOID);
      String azTypeStr = message.getStringProperty(AZ_TYPE);
      String objectType  = message.getStringProperty(OBJECT_TYPE);

      if( envUniqueId != null && azTypeStr != null)
      {
         AuthorizationType authorizationType = AuthorizationType.fromString(azTypeStr);
         ImsEnvironment environment = InternalServiceAccessor.getEnvironmentService().getIMSEnvironmentObject(envUniqueId);
         ObjectType ot = ObjectType.UNKNOWN;
         if(objectType != null)
         {
            ot = ObjectType.fromString(objectType);
         }

         if(environment == null)
         {
            logger.error("flushAzType: Failed to find environment with unique name  " + envUniqueId);
         }
         if(authorizationType == null)
         {
            logger.error("flushAzType: Failed to find authorization type " + azTypeStr);
         }

         if( environment != null && authorizationType != null )
         {
            logger.debug("Flush authorization type " + authorizationType + " of object type " + ot.getFriendlyName() + " under environment "+ environment.getFriendlyName() +" with unique name " + envUniqueId);
            AuthorizationCacheManager.flushType(environment, authorizationType, ot, false);
         }
      }
      else
      {
         logger.error("Invalid message.  " + ENVOID + ", " + AZ_TYPE + " and " + OBJECT_TYPE + " was expected");
      }
   }

   /**
    * OBJECT_TYPE here is the integer marshalling code as text. For example, the code 12 is sent as
    * "12" and turned back by ObjectType.unmarshall(12). A non-numeric value logs a parse error and
    * leaves objectType null, so "Failed to find object type" is also logged.
    */
   private void invalidateObject(ServerCommandMessage message) throws JMSException
   {
      String objectTypeStr = message.getStringProperty(OBJECT_TYPE);
      String uniqueName = message.getStringProperty(OBJECT_UNIQUE_NAME);
      if( objectTypeStr != null && uniqueName != null )
      {
         ObjectType objectType = null;
         try
         {
            objectType = ObjectType.unmarshall(Integer.parseInt(objectTypeStr));
         }
         catch( NumberFormatException nfe )
         {
            logger.error("invalidateObject: Invalid object type " + objectTypeStr);
         }

         if( objectType != null )
         {
            logger.debug("Invalidate object for object type " + objectType + " with unique name " + uniqueName);
            try
            {
               // The SmApiException from DirAndEnvCache is caught and logged here, so one failed
               // invalidation does not reach processCommand's generic handler.
               DirAndEnvCache.invalidateObject(objectType, uniqueName);
            }
            catch (SmApiException e)
            {
               logger.error("Failed to invalidate object type " + objectTypeStr + " with unique name " + uniqueName);
               logger.error(e);
            }
         }
         else
         {
            logger.error("Failed to find object type " + objectTypeStr);
         }
      }
      else
      {
         logger.error("Invalid message.  " + OBJECT_TYPE + " and " + OBJECT_UNIQUE_NAME + " was expected");
      }
   }


   /**
    * The type is sent as its marshalling code rather than its friendly name, because
    * invalidateObject parses this property with Integer.parseInt.
    */
   public void notifyInvalidateObject(ObjectType type, String uniqueName)
   {
      ServerCommandService service = InternalServiceAccessor.getServerCommandService();
      if( service != null )
      {
         logger.debug("Notifying invalidate object for object type " + type + " with unique name " + uniqueName);
         Hashtable props = new Hashtable();
         props.put(OBJECT_TYPE, String.valueOf(type.getMarshallingCode()));
         props.put( OBJECT_UNIQUE_NAME, uniqueName);
         try
         {
            service.sendCommand(INVALIDATE_OBJECT_COMMAND, props);
         }
         catch( Exception ex )
         {
            logger.error(ex);
         }
      }
   }

   private void invalidateAdminTask(ServerCommandMessage message) throws JMSException
   {
      String adminTaskOID = message.getStringProperty(ADMINTASKOID);
      if( adminTaskOID == null )
      {
         logger.error("Invalid message.  " + ADMINTASKOID + " was expected");
      }
   }


   /**
    * Both ENVOID and SCREENTAG must be present. If either is missing, only an error is logged.
    */
   private void invalidateScreen(ServerCommandMessage message) throws JMSException
   {
      String envOID = message.getStringProperty(ENVOID);
      String tag = message.getStringProperty(SCREENTAG);
      if( envOID != null && tag != null )
      {
         DirAndEnvCache.invalidateScreen(envOID, tag, this);
      }
      else
      {
         logger.error("Invalid message.  " + ENVOID + " and " + SCREENTAG + " were expected");
      }
   }

   /**
    * admintaskOID must not be null. Hashtable rejects null values, and this put sits outside the
    * try, so the NullPointerException would reach the caller.
    */
   public void invalidateAdminTask(String admintaskOID)
   {
      ServerCommandService service = InternalServiceAccessor.getServerCommandService();
      if( service != null )
      {
         Hashtable props = new Hashtable();
         props.put(ADMINTASKOID, admintaskOID);
         try
         {
            service.sendCommand(INVALIDATE_ADMINTASK_COMMAND, props);
         }
         catch( Exception ex )
         {
            logger.error(ex);
         }
      }
   }

   public void invalidateScreen(String envOID, String tag)
   {
      ServerCommandService service = InternalServiceAccessor.getServerCommandService();
      if( service != null )
      {
         Hashtable props = new Hashtable();
         // Null arguments are skipped because Hashtable rejects null values. A command sent
         // without either property reaches the receiving invalidateScreen, which then only logs
         // "Invalid message".
         if( envOID != null ) props.put(ENVOID, envOID);
         if( tag != null ) props.put(SCREENTAG, tag);
         try
         {
            service.sendCommand(INVALIDATE_SCREEN_COMMAND, props);
         }
         catch( Exception ex )
         {
            logger.error(ex);
         }
      }
   }


   public void shutdown() throws Exception
   {

   }

   /**
    * Registration happens here rather than in the constructor, so commands are handled only after
    * the service has been started.
    */
   public void startUp() throws Exception
   {
      init();
   }
}
