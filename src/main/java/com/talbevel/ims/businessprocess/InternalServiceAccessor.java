package com.talbevel.ims.businessprocess;

import com.talbevel.idmutils.ApplicationInfoHelper;
import com.talbevel.ims.admin.IAdminService;
import com.talbevel.ims.bootstrap.AdaptersConfigService;
import com.talbevel.ims.bootstrap.EventService;
import com.talbevel.ims.bootstrap.NIMSMIntegrationService;
import com.talbevel.ims.bootstrap.PolicyServerService;
import com.talbevel.ims.bootstrap.SecretKeyStore;
import com.talbevel.ims.bootstrap.ServerCommandService;
import com.talbevel.ims.bootstrap.TaskStatusNotifyService;
import com.talbevel.ims.j2ee.ServiceLocator;
import com.talbevel.ims.schedule.SchedulerService;
import com.talbevel.ims.schedule.SchedulerServiceImpl;
import com.talbevel.ims.statusDetail.RuntimeStatusDetailService;
import com.talbevel.ims.statusnotification.StatusNotificationService;
import com.talbevel.ims.util.CacheManager;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.abstractinterface.BaseObjectList;
import com.talbevel.llsdk6.imsapi.provider.AccessControlProvider;
import com.talbevel.llsdk6.imsapi.provider.AccessRoleProvider;
import com.talbevel.llsdk6.imsapi.provider.AccessTaskProvider;
import com.talbevel.llsdk6.imsapi.provider.AdminRoleProvider;
import com.talbevel.llsdk6.imsapi.provider.AdminTaskProvider;
import com.talbevel.llsdk6.imsapi.provider.BusinessPolicySetProvider;
import com.talbevel.llsdk6.imsapi.provider.CertificationPolicyProvider;
import com.talbevel.llsdk6.imsapi.provider.GroupProvider;
import com.talbevel.llsdk6.imsapi.provider.ManagedObjectProvider;
import com.talbevel.llsdk6.imsapi.provider.OrganizationProvider;
import com.talbevel.llsdk6.imsapi.provider.PasswordPolicyProvider;
import com.talbevel.llsdk6.imsapi.provider.ProvisioningRoleProvider;
import com.talbevel.llsdk6.imsapi.provider.ScreenDefinitionProvider;
import com.talbevel.llsdk6.imsapi.provider.ScreenProvider;
import com.talbevel.llsdk6.imsapi.provider.SecurityProvider;
import com.talbevel.llsdk6.imsapi.provider.SynchronizationProvider;
import com.talbevel.llsdk6.imsapi.provider.TabDefinitionProvider;
import com.talbevel.llsdk6.imsapi.provider.UserProvider;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsimpl.BaseObject;
import com.talbevel.ra.workflow.IGeneralMonitorAdmin;
import com.talbevel.sdk.apiutil.SmApiException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

/**
 * This object is used by recess task actions and participant resolvers to get access to internal
 * services.
 */

public class InternalServiceAccessor
{
    protected static ServletContext         servletContext                = null;
    protected static ServiceLocator         serviceLocator                = null;
    protected static IMSEnvironmentService   environmentService         = null;
    protected static CacheManager           cacheManagerService       = null;
    protected static AdaptersConfigService  adaptersConfigService       = null;
    protected static EventService           eventService                = null;
    protected static PolicyServerService    policyServerService         = null;
    protected static AuditProviderService   auditProviderService        = null;
    protected static EventAdapterService    eventAdapterService           = null;
    protected static TaskService            taskService                 = null;
    protected static TaskStatusNotifyService taskStatusNotifyService     = null;
    protected static PasswordService        passwordService             = null;
    protected static LogicalAttributeService logicalAttributeService      = null;
    protected static ParticipantResolverService participantResolverService   = null;
    protected static BLTHService            hBLTHService                = null;
    protected static EmailProviderService   emailProviderService          = null;
    protected static NotificationRuleService notificationRuleService       = null;
    protected static WorkflowCallbackService workflowCallbackService       = null;
    protected static WorkflowService        workflowService                 = null;
    protected static IAdminService          adminService                    = null;
    protected static IGeneralMonitorAdmin   generalMonitorAdmin             = null;
    protected static SchedulerServiceImpl   schedulerService                = null;
    protected static ServerCommandService   serverCommandService            = null;
    protected static RuntimeStatusDetailService rsdService                  = null;
    protected static ClassLoader            consoleClassLoader              = null;
    protected static HashMap                auxDataServices                 = new HashMap();
    protected static StatusNotificationService snService                    = null;
    protected static SecretKeyStore         secretKeyStore                  = null;
    protected static NIMSMIntegrationService nimsmIntegrationService        = null;


    /**
     *  protected constructor
     */
    protected InternalServiceAccessor()
    {
    }

    /**
     * servletContext getter.
     *
     * @return the servlet context
     */
    public static ServletContext getServletContext()
    {
        return servletContext;
    }


    /**
     * Convenience method for returning the name of the UserConsole's context path.
     *
     * @return the user console context path
     */
    public static String getContextPath() 
    {
    	return ApplicationInfoHelper.getInstance().getUserContext();
    }


    //
    // Location of resource that will only exist on the User Console side, such as the NIMS demo..
    // This URL is just a resource point,  It is not necessarily valid unless accessed in the
    // User Console's class loader.
    //
    public static URL getUserConsoleResource(String resourcePath)
    {
      try {
        String absolutePath = servletContext.getRealPath(resourcePath);
        return new File(absolutePath).toURL();
      } catch (MalformedURLException e) {
        return null;
      }
    }


    //
    // Location of resource, as above, for the Management Console
    //
    public static URL getManagementConsoleResource(String resourcePath)
    {
      try {
        String absolutePath = servletContext.getRealPath(resourcePath);
        if (absolutePath.contains("user_console.war"))
            absolutePath = absolutePath.replaceFirst("user_console.war", "management_console.war");
        else
            absolutePath = absolutePath.replaceFirst("user_console_war", "management_console_war");

        return new File(absolutePath).toURL();
      } catch (MalformedURLException e) {
        return null;
      }
    }


    /**
     * serviceLocator getter.
     *
     * @return the service locator
     */
    public static ServiceLocator getServiceLocator()
    {
        return serviceLocator;
    }

    /**
     * environmentService (NIMS) getter.
     *
     * @return the environment service
     */
    public static IMSEnvironmentService getEnvironmentService()
    {
        return environmentService;
    }

    /**
     *   getter method for cache manager service.
     *
     * @return the cache manager
     */
    public static CacheManager getCacheManagerService()
    {
        return cacheManagerService;
    }

    /**
     * adaptersConfigService getter.
     *
     * @return the adapters config service
     */
    public static AdaptersConfigService getAdaptersConfigService()
    {
        return adaptersConfigService;
    }

    /**
     *
     * getter method for event service.
     * @return event service
     */
    public static EventService getEventService()
    {
        return eventService;
    }

    /**
     *
     * policyServerService getter
     * @return the PolicyServerService
     */
    public static PolicyServerService getPolicyServerService()
    {
        return policyServerService;
    }

    /**
     *
     * auditProviderService getter
     * @return the AuditProviderService
     */
    public static AuditProviderService getAuditProviderService()
    {
        return auditProviderService;
    }

    /**
     *
     * eventAdapterService getter
     * @return the EventAdapterService
     */
    public static EventAdapterService getEventAdapterService()
    {
        return eventAdapterService;
    }


    /**
     *
     * imsEnvironment getter
     * @param imsOID
     * @return the ImsEnvironment
     * @throws Exception
     */
    public static ImsEnvironment getImsEnvironment(String imsOID)
      throws Exception
    {
        return environmentService.getIMSEnvironmentObject(imsOID);
    }


    /**
     *  Returns the {@link UserProvider} for the specified environment.
     */
    public static UserProvider getUserProvider(String envOID)
      throws Exception
    {
      ImsEnvironment imsEnv = environmentService.getIMSEnvironmentObject( envOID );
      return imsEnv.getImsDirectory().getUserProvider();
    }


    /**
     *  Returns the {@link GroupProvider} for the specified environment.
     */
    public static GroupProvider getGroupProvider(String envOID)
      throws Exception
    {
      ImsEnvironment imsEnv = environmentService.getIMSEnvironmentObject( envOID );
      return imsEnv.getImsDirectory().getGroupProvider();
    }


    /**
     *  Returns the {@link ScreenProvider} for the specified environment.
     */
    public static ScreenProvider getScreenProvider(String envOID)
      throws Exception
    {
      ImsEnvironment imsEnv = environmentService.getIMSEnvironmentObject( envOID );
      return imsEnv.getScreenProvider();
    }

    /**
     *  Returns the {@link TabDefinitionProvider} for the specified environment.
     */
    public static TabDefinitionProvider getTabDefinitionProvider(String envOID)
      throws Exception
    {
      ImsEnvironment imsEnv = environmentService.getIMSEnvironmentObject( envOID );
      return imsEnv.getTabDefinitionProvider();
    }

    /**
     *  Returns the {@link ScreenDefinitionProvider} for the specified environment.
     */
    public static ScreenDefinitionProvider getScreenDefinitionProvider(String envOID)
      throws Exception
    {
      ImsEnvironment imsEnv = environmentService.getIMSEnvironmentObject( envOID );
      return imsEnv.getScreenDefinitionProvider();
    }


    /**
     *  Returns the {@link OrganizationProvider} for the specified environment.
     */
    public static OrganizationProvider getOrgProvider(String envOID)
      throws Exception
    {
      ImsEnvironment imsEnv = environmentService.getIMSEnvironmentObject( envOID );
      return imsEnv.getImsDirectory().getOrganizationProvider();
    }

    public static SecurityProvider getSecurityProvider(String envOID)
    {
    	final ImsEnvironment imsEnv = environmentService.getIMSEnvironmentObject( envOID );
    	return imsEnv.getSecurityProvider();
    }

    public static AccessRoleProvider getAccessRoleProvider(String envOID)
    {
    	final ImsEnvironment imsEnv = environmentService.getIMSEnvironmentObject( envOID );
    	return imsEnv.getAccessRoleProvider();
    }

    public static AdminRoleProvider getAdminRoleProvider(String envOID)
    {
    	final ImsEnvironment imsEnv = environmentService.getIMSEnvironmentObject( envOID );
    	return imsEnv.getAdminRoleProvider();
    }

    public static AccessTaskProvider getAccessTaskProvider(String envOID)
    {
    	final ImsEnvironment imsEnv = environmentService.getIMSEnvironmentObject( envOID );
    	return imsEnv.getAccessTaskProvider();
    }

    public static ProvisioningRoleProvider getProvisioningRoleProvider(String envOID) throws SmApiException
    {
    	final ImsEnvironment imsEnv = environmentService.getIMSEnvironmentObject( envOID );
    	return imsEnv.getProvisioningRoleProvider();
    }

    public static AdminTaskProvider getAdminTaskProvider(String envOID)
    {
    	final ImsEnvironment imsEnv = environmentService.getIMSEnvironmentObject( envOID );
        return imsEnv.getAdminTaskProvider();
    }

    public static PasswordPolicyProvider getPasswordPolicyProvider(String envOID)
    {
    	final ImsEnvironment imsEnv = environmentService.getIMSEnvironmentObject( envOID );
        return imsEnv.getPasswordPolicyProvider();
    }

	public static CertificationPolicyProvider getCertificationPolicyProvider(String envOID) {
		final ImsEnvironment imsEnv = environmentService.getIMSEnvironmentObject( envOID );
		return imsEnv.getCertificationPolicyProvider();
	}

    public static AccessControlProvider getAccessControlProvider()
    {
      return policyServerService.getImsApi().getAccessControlProvider();
    }


    /**
     *
     * taskService getter
     * @return the TaskService
     */
    public static TaskService getTaskService()
    {
        return taskService;
    }


    public static TaskStatusNotifyService getTaskStatusNotifyService()
    {
      return taskStatusNotifyService;
    }

    /**
     *
     * passwordService getter
     * @return the PasswordService
     */
    public static PasswordService getPasswordService()
    {
        return passwordService;
    }

    /**
     *
     * participant resolver service
     * @return the participant resolver service
     */
    public static ParticipantResolverService getParticipantResolverService()
    {
        return participantResolverService;
    }

    /**
     *
     * logicalAttributeService
     * @return the logicalAttributeService
     */
    public static LogicalAttributeService getLogicalAttributeService()
    {
        return logicalAttributeService;
    }

    /**
     *
     * bLTHService
     * @return the BLTHService
     */
    public static BLTHService getBLTHService()
    {
        return hBLTHService;
    }

    /**
     *
     * emailProviderService getter
     * @return the EmailProviderService
     */
    public static EmailProviderService getEmailProviderService()
    {
        return emailProviderService;
    }

    /**
     *
     * @return the NotificationRuleService
     */
    public static NotificationRuleService getNotificationRuleService()
    {
        return notificationRuleService;
    }

    /**
     *
     * @return workflowCallbackService getter
     *
     */
    public static WorkflowCallbackService getWorkflowCallbackService()
    {
      return workflowCallbackService;
    }

    /**
     *
     * @return the WorkflowService
     */
    public static WorkflowService getWorkflowService()
    {
        return workflowService;
    }

    /**
     * Returns the {@link BusinessPolicySetProvider} for the specified environment.
     * @param imsOID
     * @return the business policy set provider
     * @throws Exception
     */
    public static BusinessPolicySetProvider getBusinessPolicySetProvider(String imsOID)
      throws Exception
    {
        ImsEnvironment imsEnv = environmentService.getIMSEnvironmentObject( imsOID );
        return imsEnv.getBusinessPolicySetProvider();
    }

    /**
     * Returns the {@link SynchronizationProvider} for the specified environment.
     * @param imsOID
     * @return the synchronization provider
     * @throws Exception
     */
    public static SynchronizationProvider getSynchronizationProvider(String imsOID)
      throws Exception
    {
        ImsEnvironment imsEnv = environmentService.getIMSEnvironmentObject( imsOID );
        return imsEnv.getSynchronizationProvider();
    }

    /**
     *  Returns the {@link ManagedObjectProvider} for the specified resource type.
     *
     * @param envOID  object id of the environment
     * @param objectType  type of object
     * @return the managed object provider
     * @throws Exception
     */
    public static ManagedObjectProvider getManagedObjectProvider(String envOID,  ObjectType objectType)
      throws Exception
    {
      ImsEnvironment imsEnv = environmentService.getIMSEnvironmentObject( envOID );
      return imsEnv.getManagedObjectProvider( objectType );
    }



    public static IAdminService getAdminService()
    {
      return adminService;
    }

    public static IGeneralMonitorAdmin getGeneralMonitorAdmin()
    {
      return generalMonitorAdmin;
    }

    public static SchedulerService getSchedulerService()
    {
        return schedulerService;
    }

    public static ServerCommandService getServerCommandService()
    {
       return serverCommandService;
    }

    public static RuntimeStatusDetailService getRuntimeStatusDetailService()
    {
       return rsdService;
    }

    public static StatusNotificationService getStatusNotificationService()
    {
       return snService;
    }

    public static SecretKeyStore getSecretKeyStore()
    {
        return secretKeyStore;
    }

    public static NIMSMIntegrationService getNimsmIntegrationService()
    {
        return nimsmIntegrationService;
    }

    /**
     * 
     * @param envoid id of the environment, you want an auxiliary data service for
     * @return the auxiliary data service for the environment
     */
    public static AuxDataService getAuxDataService(String envoid) {
        synchronized (auxDataServices)
        {
            AuxDataService result = (AuxDataService) auxDataServices.get(envoid);
            if (result == null)
            {
                result = new AuxDataServiceImpl(envoid);
                auxDataServices.put(envoid, result);
            }
            return result;
        }
    }

    public static ClassLoader getConsoleClassLoader()
    {
        return consoleClassLoader;
    }

    
    public static void setServerCommandService(ServerCommandService s)
    {
        serverCommandService = s;
    }

    /** 
     * method for reading objects while resolving class name
     * 
     * @param bIn byte array input stream
     * @param logger the logger of the calling class
     * @return an object
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public static Object readObjectWithContextClassloader(InputStream bIn, Logger logger) 
        throws IOException, ClassNotFoundException
    {
        ObjectInputStream in = new ObjectInputStream(bIn) {
            protected Class resolveClass(ObjectStreamClass osc) throws IOException, ClassNotFoundException
            {
              Class theClass = null;
              // -- first try the console class loader
              // -- then fall back to the default resolution
              try
              {
                theClass = Class.forName(osc.getName(), true, consoleClassLoader);
              }
              catch (Exception e)
              {
                if ( logger != null ) {
                  logger.error( "Unable to resolve class: " + osc.getName(), e);
                }
              }
              if (theClass == null)
              {
                theClass = super.resolveClass(osc);
                return theClass;
              }
              else
                return theClass;
            }
        };
        return in.readObject();
    }

    /** method for reading object while constructing the list of BaseObjects
     * 
     * @param bIn
     * @param list
     * @param logger
     * @return the object read
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public static Object readObjectWithContextClassloader(InputStream bIn, final List<BaseObject> list, final Logger logger) 
        throws IOException, ClassNotFoundException
    {
        class BaseObjectListInputStream extends ObjectInputStream implements BaseObjectList {
            
            private List<BaseObject> objects = null;
            
            public BaseObjectListInputStream(InputStream in, List<BaseObject> bolist) throws IOException {
                super(in);
                objects = bolist;
            }

            public void addBaseObject(BaseObject bo) {
                if (objects != null)
                    objects.add(bo);
            }

            @Override
            protected Class resolveClass(ObjectStreamClass osc) throws IOException, ClassNotFoundException
            {
              Class theClass = null;
              // -- first try the console class loader
              // -- then fall back to the default resolution
              try
              {
                theClass = Class.forName(osc.getName(), true, consoleClassLoader);
              }
              catch (Exception e)
              {
                if ( logger != null ) {
                  logger.error( "Unable to resolve class: " + osc.getName(), e);
                }
              }
              if (theClass == null)
              {
                theClass = super.resolveClass(osc);
                return theClass;
              }
              else
                return theClass;
            }
        };
        
        BaseObjectListInputStream in;
        Object obj;
        in = new BaseObjectListInputStream(bIn, list);
        obj = in.readObject();
        in.close();
        return obj;
    }

}
