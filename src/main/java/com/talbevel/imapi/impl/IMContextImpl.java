/*
 * Abstract base that gives custom task code one context object over a single task session. It
 * reads task, administrator, environment and subject details from the stored TaskSession, and
 * passes searches, lookups, password checks, encryption, messages and session attributes on to
 * providers and services. Directory results are handed to the logical attribute service, so
 * callers see logical rather than physical attribute names. Many getters catch every exception,
 * log it through TheContainer and return null, false or a default instead of throwing. Callers
 * therefore have to check for null rather than wait for an error.
 */
package com.talbevel.imapi.impl;

import com.talbevel.imapi.AuditEvent;
import com.talbevel.imapi.IMContext;
import com.talbevel.ims.ResultSet;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.auxdata.AuxDataElement;
import com.talbevel.ims.businessprocess.AuxDataService;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.ims.exception.NoSubjectException;
import com.talbevel.ims.exception.SubjectNotSetException;
import com.talbevel.ims.persistence.PersistenceProvider;
import com.talbevel.ims.persistence.PersistenceProviderFactory;
import com.talbevel.ims.statusDetail.RuntimeStatusDetail;
import com.talbevel.ims.statusDetail.RuntimeStatusDetailService;
import com.talbevel.ims.tabhandlers.ErrorLevel;
import com.talbevel.ims.tabhandlers.ProcessStep;
import com.talbevel.ims.task.ResultSetImpl;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.Localizer;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.exception.PasswordPolicyException;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.managedobject.Group;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.metadata.AttributeRight;
import com.talbevel.llsdk6.imsapi.provider.AccessRoleProvider;
import com.talbevel.llsdk6.imsapi.provider.AccessTaskProvider;
import com.talbevel.llsdk6.imsapi.provider.AdminRoleProvider;
import com.talbevel.llsdk6.imsapi.provider.AdminTaskProvider;
import com.talbevel.llsdk6.imsapi.provider.GroupProvider;
import com.talbevel.llsdk6.imsapi.provider.OrganizationProvider;
import com.talbevel.llsdk6.imsapi.provider.UserProvider;
import com.talbevel.llsdk6.imsapi.search.RoleObjectQuery;
import com.talbevel.llsdk6.imsapi.search.TaskObjectQuery;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.ConjunctionType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.PermissionType;
import com.talbevel.llsdk6.imsapi.type.SearchDepthType;
import com.talbevel.llsdk6.imsapi.utility.PasswordCondition;
import com.talbevel.llsdk6.imsapi.utility.TSContext;
import com.talbevel.rtl.jce.JSafeTools;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * Declared abstract, so it is only used through a concrete subclass; the get...Provider methods
 * called throughout come from ProviderAccessorImpl.
 */
public abstract class IMContextImpl extends ProviderAccessorImpl implements IMContext
   {
   private static final long serialVersionUID = 5004240837339177829L;

   /**
    * Session that every query reads from. It stays null when the no-argument constructor is used;
    * then getSessionCreateTime and the task getters return null, and methods that use it without a
    * guard throw NullPointerException.
    */
   protected TaskSession ts = null;

   public IMContextImpl() { }
   
   public IMContextImpl(TaskSession ts) throws Exception
      {
      // The superclass is built from the session's environment name, so the providers it hands out
      // belong to the same environment as ts. A null ts throws here before the field is assigned.
      super(ts.getIMSEnvironment());
      this.ts = ts;
      }
   
   public TaskSession getTaskSession()
      {
      return(ts);
      }
   
   public void addErrorObject (String nls_key,Object[] parms, String strErrorField)
      throws Exception
      {
      TaskErrorObject teo = null;
         // Errors added here always use ProcessStep.DATAVALIDATE, ErrorLevel.ERROR and an empty
         // third argument; only the message key, its parameters and the offending field name vary
         // per call.
         teo = new TaskErrorObject(nls_key, parms,
            "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, strErrorField);
      ts.addErrorObject(teo);
      }


   /**
    * All four log methods write to the same "tasktrack.custom" category and differ only in
    * severity; buildMessage decides whether the admin and session prefix is added.
    */
   public void logDebugMessage(String str, boolean invokeaddDetail)
      {
      TheContainer.logDebugMessage(buildMessage(str, invokeaddDetail), "tasktrack.custom");
      }

   public void logInfoMessage(String str, boolean invokeaddDetail)
      {
      TheContainer.logInfoMessage(buildMessage(str, invokeaddDetail), "tasktrack.custom");
      }
   
   public void logWarningMessage(String str, boolean invokeaddDetail)
      {
      TheContainer.logWarningMessage(buildMessage(str, invokeaddDetail), "tasktrack.custom");
      }
   
   public void logErrorMessage(String str, boolean invokeaddDetail)
      {
      TheContainer.logErrorMessage(buildMessage(str, invokeaddDetail), "tasktrack.custom");
      }
   
   /**
    * With invokeaddDetail false the text is returned unchanged. With true it becomes, for example,
    * "Admin X Task Creation Time <date> Message: hello". Either value prints as "null" when the
    * session or administrator is unavailable, because both getters swallow their errors instead of
    * throwing.
    */
   private String buildMessage(String str, boolean invokeaddDetail)
      {
      StringBuffer msg = null; 
      if (invokeaddDetail)
          {
          msg = new StringBuffer("Admin ").append(getAdminUniqueName()); 
          msg.append(" Task Creation Time ").append(getSessionCreateTime());
          msg.append(" Message: ");
          
          }
      else
          return(str);
      msg.append(str);
      return(msg.toString());
      }
   
   /**
    * Always searches the whole tree under the environment's root organization at depth N, and
    * combines the search attributes with AND, so every one of them has to match. The vector is
    * handed to the logical attribute service before it is returned.
    */
   public Vector getGroups (Vector searchAttribs) throws Exception
      {
      
      // First get the group provider
      GroupProvider gp = getGroupProvider();
      // Now get the org for root
      Organization org = InternalServiceAccessor.getEnvironmentService().getIMSEnvironmentObject(ts.getIMSEnvironment()).getImsDirectory().getRootOrganization();
      Vector groups = gp.searchOrgForGroups (org, searchAttribs, 
                                ConjunctionType.AND,SearchDepthType.N,null);
      // since we dont have attributes to select, we will pass in null
      InternalServiceAccessor.getLogicalAttributeService().convertPhysicalToLogical(groups, ts);
      return(groups);
      }

   public Vector getGroupMembers(Group group,ObjectType objectType,Enumeration attributes) throws Exception
      {
      AdminTask t = ts.getTask();
      // The session's current task and administrator are passed to the group together with the
      // requested attributes; getGroupAdmins below passes neither.
      User u = ts.getAdministrator();
      Vector v = group.getMembers(objectType, attributes,t,u);
      InternalServiceAccessor.getLogicalAttributeService().convertPhysicalToLogical(v, ts);
      return(v);
      }

   public Vector getGroupAdmins(Group g,Enumeration attributes) throws Exception
      {
      Vector v = g.getAdmins(attributes);
      InternalServiceAccessor.getLogicalAttributeService().convertPhysicalToLogical(v, ts);
      return(v);
      }

   public Vector getOrgMembers(Organization org,ObjectType objectType,
                               SearchDepthType depth, Enumeration attributes) throws Exception
      {
      // Currently we are ignoring the depth and always searching with SearchDepthType.N.
      Vector v = org.getMembers(objectType,SearchDepthType.N,attributes);
      InternalServiceAccessor.getLogicalAttributeService().convertPhysicalToLogical(v, ts);
      return(v);
      }
   
   public ResultSet getManagedObjects(Organization org, ObjectType objectType,
                                      Vector searchAttribs, Enumeration attributes) throws Exception
      {
      // Convenience overload that fixes the depth to SearchDepthType.N.
      return(getManagedObjects(org, objectType, SearchDepthType.N, searchAttribs, attributes));
      }

   /**
    * Dispatches on objectType to the matching provider. For users, groups and organizations a null
    * or empty searchAttribs lists everything in org at the given depth; otherwise the attributes
    * are combined with AND. The four task and role types ignore org, depth and attributes, and use
    * only a query object taken from searchAttribs. Any other objectType leaves rs null.
    */
   public ResultSet getManagedObjects(Organization org, ObjectType objectType,
                                      SearchDepthType depth, Vector searchAttribs, Enumeration attributes) throws Exception
      {
      // check to see what type of object we are looking for.
      // depending on the type of object we will get the provider and make
      // the call.
      ResultSet rs = null;
      Organization buildOrg = org;
      AdminTask task = null;
      User admin = null;
      // This runs before the try, so a null org throws NullPointerException to the caller instead
      // of producing the error result set from the catch below.
      logInfoMessage("GetManagedObjects in org " + buildOrg.getUniqueName(), true);
      try
          {
          ResultSetImpl resSet;
          if (objectType == ObjectType.USER)
              {
              // Only the user branch passes a task and an administrator to the provider; both are
              // logged first and print as "null" when absent.
              task = ts.getTask();
              logInfoMessage ("Get Users for task " + ((task != null)? task.getFriendlyName() : "null"), true);
              admin = ts.getAdministrator();
              logInfoMessage ("Get Users for admin " + ((admin != null)? admin.getFriendlyName() : "null"), true);
              UserProvider up = getUserProvider();
              // A null list and an empty list are treated the same: a plain listing of the
              // organization rather than an attribute search.
              if ((searchAttribs == null) || (searchAttribs.size() == 0))
                  resSet = new ResultSetImpl(up.getUsersInOrg(org, depth, attributes, task, admin));
              else
                  resSet = new ResultSetImpl(up.searchOrgForUsers(org, searchAttribs,
                                              ConjunctionType.AND, depth, attributes, task, admin));
              rs = resSet;
              }
          else if (objectType == ObjectType.GROUP)
              {
              GroupProvider gp = getGroupProvider();
            
              // Now check to see if user has provided attribute filters to
              // do additional search based on these attributes
              if ((searchAttribs == null) || (searchAttribs.size() == 0))
                  resSet = new ResultSetImpl(gp.getGroupsInOrg(org, depth, attributes));
              else
                  resSet = new ResultSetImpl(
                     gp.searchOrgForGroups(org, searchAttribs, ConjunctionType.AND,
                     depth, attributes));
              rs = resSet;
              }
          else if (objectType == ObjectType.ORG)
              {
              OrganizationProvider op = getOrganizationProvider();
              // Now check to see if user has provided attribute filters to
              // search based on these attributes
              if ((searchAttribs == null) || (searchAttribs.size() == 0))
                  resSet = new ResultSetImpl(op.getOrgsInOrg(org, depth, attributes));
              else
                  resSet = new ResultSetImpl(op.searchOrgForOrgs(org,
                     searchAttribs, ConjunctionType.AND, depth, attributes));
              rs = resSet;
              }
          else if (objectType == ObjectType.ADMIN_TASK)
              {
              AdminTaskProvider atp = getAdminTaskProvider();
              // Get admin tasks
              if ((searchAttribs == null) || (searchAttribs.size() == 0))
                  resSet = new ResultSetImpl(atp.getAdminTasks());
              else
                  resSet = new ResultSetImpl(atp.searchAdminTasks((TaskObjectQuery)searchAttribs.elementAt(0)));
              rs = resSet;
              }
          else if (objectType == ObjectType.ADMIN_ROLE)
              {
              AdminRoleProvider arp = getAdminRoleProvider();
              // Get admin roles
              if ((searchAttribs == null) || (searchAttribs.size() == 0))
                  resSet = new ResultSetImpl(arp.getAdminRoles());
              else
                  resSet = new ResultSetImpl(arp.searchAdminRoles((RoleObjectQuery)searchAttribs.elementAt(0)));
              rs = resSet;
              }
          else if (objectType == ObjectType.ACCESS_TASK)
              {
              AccessTaskProvider atp = getAccessTaskProvider();
              // Get access tasks
              if ((searchAttribs == null) || (searchAttribs.size() == 0))
                  resSet = new ResultSetImpl(atp.getAccessTasks());
              else
                  resSet = new ResultSetImpl(atp.searchAccessTasks((TaskObjectQuery)searchAttribs.elementAt(0)));
              rs = resSet;
              }
          else if (objectType == ObjectType.ACCESS_ROLE)
              {
              AccessRoleProvider arp = getAccessRoleProvider();
              // Get access roles
              if ((searchAttribs == null) || (searchAttribs.size() == 0))
                  resSet = new ResultSetImpl(arp.getAccessRoles());
              else
                  resSet = new ResultSetImpl(arp.searchAccessRoles((RoleObjectQuery)searchAttribs.elementAt(0)));
              rs = resSet;
              }
          }
      catch (Exception ex)
          {
          logErrorMessage("Exception on getting managed objects: " + ex.toString(),true);
          // Callers receive this ResultSetImpl(true) instead of an exception, so a failed lookup
          // never propagates past this method; the failure is only logged, with the admin prefix.
          ResultSetImpl resSet = new ResultSetImpl(true);
          rs = resSet;
          }
      return (rs);
      }


   public ManagedObject getManagedObject(String objectId, ObjectType objectType,
                                         Enumeration attributes) throws Exception
      {
      // Providers here come from InternalServiceAccessor for this environment's unique name, not
      // from the superclass getters used by getManagedObjects. A missing object is rethrown as a
      // plain Exception whose message starts with "NoSuchObjectException :", so callers can only
      // recognise it by that text. Any type other than user, group or organization throws before a
      // lookup happens.
      ManagedObject managedObject;
      if (objectType==ObjectType.USER)
          {
          UserProvider up = InternalServiceAccessor.getUserProvider(getEnvironmentUniqueName());
          try
             {
             managedObject = up.findUser(objectId,attributes);
             }
          catch (NoSuchObjectException nse)
             {
             throw new Exception("NoSuchObjectException :" + nse.toString());
             }
          }
      else if (objectType==ObjectType.GROUP)
          {
          GroupProvider gp = InternalServiceAccessor.getGroupProvider(getEnvironmentUniqueName());
          try
             {
             managedObject = gp.findGroup(objectId,attributes);
             }
          catch (NoSuchObjectException nse)
             {
             throw new Exception("NoSuchObjectException :" + nse.toString());
             }
          }
      else if (objectType==ObjectType.ORG)
          {
          OrganizationProvider op= InternalServiceAccessor.getOrgProvider(getEnvironmentUniqueName());
          try
             {
             managedObject = op.findOrg(objectId,attributes);
             }
          catch (NoSuchObjectException nse)
             {
             throw new Exception("NoSuchObjectException :" + nse.toString());
             }
          }
      else
          {
          // Illegal object type specified here.
          throw new Exception("IMContext:getManagedObject:Invalid Object Type");
          }
      // Conversion runs only after a successful lookup, so the caller always receives a converted
      // object or an exception, never an unconverted object.
      InternalServiceAccessor.getLogicalAttributeService().convertPhysicalToLogical(managedObject, ts);
      return(managedObject);
      }


   public void convertLogicalToPhysical (Vector searchAttributes) throws Exception
      {
      // The service receives null as its first argument; only the search attribute vector and the
      // session are supplied.
      InternalServiceAccessor.getLogicalAttributeService().convertLogicalToPhysical(null, searchAttributes, ts);
      }

   public void convertPhysicalToLogical (Vector attributes) throws Exception
      {
      InternalServiceAccessor.getLogicalAttributeService().convertPhysicalToLogical(attributes, ts);
      }

   public boolean canUserAdministerGroup (User admin, Group group)
      throws Exception
      {
      return(getSecurityProvider().canUserAdministerGroup(admin, group));
      }
   
   public Vector getGroupsAdminCanAdminister(User admin,Organization org,
                                             SearchDepthType depth,Enumeration attributes)
                                             throws Exception
      {
      // The group provider is asked with the session's TSContext. When attributes is null no
      // rights collection is sent. Otherwise each enumerated name, which must be a String, becomes
      // a READONLY AttributeRight; for example, the names a and b yield a collection of two
      // read-only rights.
      Vector groups = null;
      if (attributes == null)
         {
         groups = getGroupProvider().getGroupsAdminCanAssign(ts.getTSContext(), org, 
                             depth,null);
         }
      else
          {
          AttributeRightsCollection arc = new AttributeRightsCollection();
          // This loop consumes the caller's enumeration, so it cannot be read again afterwards.
          while(attributes.hasMoreElements())
              {
              AttributeRight attr = new AttributeRight ((String)attributes.nextElement(),
                                                        PermissionType.READONLY);
              arc.addEntry(attr);
              }
          groups = getGroupProvider().getGroupsAdminCanAssign(
                 ts.getTSContext(), org, depth,arc);
          }
      return(groups);
      }

   public boolean isPasswordValid (User u, PasswordCondition pc) throws Exception
      {
      // Returns true when the password service accepts the user. On PasswordPolicyException the
      // violated condition's message and arguments are copied into pc and false is returned; pc
      // must then be non-null. Other exceptions propagate, and the service's String result is
      // discarded.
      try
          {
          InternalServiceAccessor.getPasswordService().validatePassword(u);
          return(true);
          }
      catch (PasswordPolicyException pwdex)
          {
          pc.setMessage(pwdex.getPasswordCondition().getMessage());
          // Arguments are copied by index from 0 to getArgumentCount()-1; for example, a count of
          // 2 sets arguments 0 and 1 on pc. The condition is fetched again from the exception on
          // each pass.
          for (int i=0; i < pwdex.getPasswordCondition().getArgumentCount(); i++)
               {
               pc.setArgument(i, pwdex.getPasswordCondition().getArgument(i));
               }
          }
      return(false);
      }

   public boolean isPasswordValid(User u, String password, PasswordCondition pc) throws Exception
     {
     // Same contract as the single-argument form, but the explicitly supplied password is
     // validated for u.
     try
         {
         InternalServiceAccessor.getPasswordService().validatePassword(u, password);
         return(true);
         }
     catch (PasswordPolicyException pwdex)
         {
         pc.setMessage(pwdex.getPasswordCondition().getMessage());
         for (int i=0; i < pwdex.getPasswordCondition().getArgumentCount(); i++)
              {
              pc.setArgument(i, pwdex.getPasswordCondition().getArgument(i));
              }
         }
     return(false);
     }

   public String validatePassword(User u, String password) throws Exception
      {
      // Unlike isPasswordValid, these two return the service's String result directly and let
      // PasswordPolicyException reach the caller.
      return( InternalServiceAccessor.getPasswordService().validatePassword(u, password) );
      }
   
   public String validatePassword (User u) throws Exception
      {
      return(InternalServiceAccessor.getPasswordService().validatePassword(u));
      }

   
   public String getTempPassword(User u) throws Exception
      {
      // Passes the User straight to the password service; getTemporaryPassword below does the same
      // after first looking the user up by id.
      return( InternalServiceAccessor.getPasswordService().getTempPassword(u) );
      }

   // Not implemented; always returns false.
   public boolean isTopMostOrgWhichTaskIsBoundTo (Organization org, AdminTask task)  throws Exception
      {
          return( false );
            
      }
   
   /***
      Method added to return back all the access roles that are assigned to 
      the user.
   ***/
   public Vector getAllUsersAccessRoles(User user)  throws Exception
      {
      // Returned as the user object gives it, without conversion by the logical attribute service.
      return(user.getAccessRolesMember());
      }

   /***
      Method added to retrun back all the immediate sub orgs of this 
      organization based on the attributes passed in. 
   ***/
   public Vector getSubOrgs (Organization org, Enumeration attributes )  throws Exception
      {
      // Get the organization provider.
      OrganizationProvider op = getOrganizationProvider();
      // The organizations are returned as the provider gives them, without logical attribute
      // conversion, unlike getGroups or getOrgMembers.
      return( op.getOrgsInOrg(org, SearchDepthType.BASE, attributes) );
      }
   
   /***
      Method to return back the organization to which the passed in
      object belongs to. 
   ***/
   public Organization getOrg(ManagedObject mobj)  throws Exception
      {
      return (mobj.getOrg(null));
      }

  
   /**************************  Task Session interface implementation ************************/
   /***
      Method to return back an AdminTask Object if found.
   ***/
   public AdminTask findAdminTask(String strAdminTaskName)  throws Exception
      {
      // A missing task is logged and null is returned instead of throwing. Other exceptions from
      // the provider, including failure to get the provider, still propagate.
      AdminTask t = null;
      try
          {
          t = getAdminTaskProvider().findAdminTask(strAdminTaskName);
          }
      catch (NoSuchObjectException ex)
          {
          TheContainer.logErrorMessage ("In IMContextImpl:findAdminTask - unabe to find task: " + strAdminTaskName);
          }
      return (t);
      }
  
   /***
      Method to return back the creation time of the task session in which
      this custom extensbility context is executing
   ***/
   public java.util.Date getSessionCreateTime()
      {
      // Returns null both when there is no session and when reading the time fails. It never
      // throws, which lets buildMessage call it freely.
      Date d = null;
      try
          {
          if (ts != null)
              d = ts.getCreationTime();
          }
      catch (Exception ex)
          {
          TheContainer.logErrorMessage ("IMContextImpl:getSessionCreateTime: Unable to get task session creation time");
          }
      return (d);
      }

   /***
      Method to return back the full name of the task
   ***/
   public String getTaskFriendlyName()
      {
      // Each task getter returns null when there is no session, when there is no task, or when
      // reading fails (the failure is logged). Callers cannot tell these cases apart. ts.getTask()
      // is called twice, once to test and once to read.
      String str;
      try
          {
          str = (ts == null || ts.getTask() == null) ? null : ts.getTask().getFriendlyName();
          }
      catch (Exception ex)
          {
          str = null;
          TheContainer.logErrorMessage ("IMContextImpl:getTaskFriendlyName Unable to get task ");
          }
      return (str);
      }

   /***
      Method to return back the unique name of the task
   ***/
   public String getTaskUniqueName()
      {
      String str;
      try
          {
          str = (ts == null || ts.getTask() == null) ? null : ts.getTask().getUniqueName();
          }
      catch (Exception ex)
          {
          str = null;
          TheContainer.logErrorMessage ("IMContextImpl:getTaskUniqueName Unable to get task uniqueName");
          }
      return (str);
      }
   
   /***
      Method to return back the application name of the task
   ***/
   public String getTaskApplication()
      {
      String str;
      try
          {
          str = (ts == null || ts.getTask() == null) ? null : ts.getTask().getApplication();
          }
      catch (Exception ex)
          {
          str = null;
          TheContainer.logErrorMessage ("ImContextImpl:getTaskApplication unable to get task application");
          }
      return (str);
      }

   /***
      Method to return back the categroy of the task
   ***/
      
   public String getTaskCategory()
      {
      String str;
      try
          {
          str = (ts == null || ts.getTask() == null) ? null : ts.getTask().getTaskCategory();
          }
      catch (Exception ex)
          {
          str = null;
          TheContainer.logErrorMessage ("ImContextImpl:getTaskApplication unable to get task category");
          } 
      return (str);
      }

   /***
      Method to return back the tag of the task
   ***/
   public String getTaskTag()
      {
      String str;
      try
          {
          str = (ts == null || ts.getTask() == null) ? null : ts.getTask().getTaskTag();
          }
      catch (Exception ex)
          {
          str = null;
          TheContainer.logErrorMessage ("ImContextImpl:getTaskApplication unable to get task tag");
          }
      return (str);
      }
   
   /***
      Method to get the sequence id of the task session
   ***/
   public String getTaskNumber ()
      {
      // Looks up the sequence id for this session's id in the environment's persistence provider.
      // The result is null when there is no session or task, or when the lookup throws. The task
      // is only checked, not used for the lookup itself.
      String str, seqID = null;
      PersistenceProvider pp = null;
      
      try
          {
          if (ts == null || ts.getTask() == null)
              str = null;
          else
              {
              pp = PersistenceProviderFactory.getPersistenceProvider(ts.getIMSEnvironment());
              seqID = pp.getSeqId( ts.getTaskSessionId().toString() );
              str = seqID;
              }
          }
      catch (Exception ex)
          {
          str = null;
          TheContainer.logErrorMessage ("ImContextImpl:getTaskApplication unable to get task tag");
          }
      return (str);
      }
   
   /***
      Tasks are never reported as read-only
   ***/
   public boolean isTaskReadOnly()
      {
      return (false);
      }

   /***
      Method to get the unique name of the admin who created the session
   ***/
   public String getAdminUniqueName()
      {
      // The administrator comes from the session's TSContext, not from ts.getAdministrator() as
      // getManagedObjects uses. Each link of the chain is null-checked, so a missing session,
      // context or administrator yields null.
      String str;
      try
          {
          str = (ts == null || ts.getTSContext() == null || ts.getTSContext().getAdministrator() == null) ? null : ts.getTSContext().getAdministrator().getUniqueName() ;
          }
      catch (Exception ex)
          {
          TheContainer.logErrorMessage ("In IMCONTEXTIMPL:getAdminUniqueName exception " + ex.getMessage());
          str = null;
          }
      return (str);
      }

   /***
      Method to get the friendly name of the admin who created the session
   ***/
   public String getAdminFriendlyName()
      {
      String str;
      try
          {
          str = (ts == null || ts.getTSContext() == null || ts.getTSContext().getAdministrator() == null) ? null : ts.getTSContext().getAdministrator().getFriendlyName();
          }
      catch (Exception ex)
          {
          TheContainer.logErrorMessage ("In IMCONTEXTIMPL:getAdminFriendlyName exception " + ex.getMessage());
          str = null;
          }
      return (str);
      }

   /***
      Method to get the friendly name of the environment of the session
   ***/
   public String getEnvironmentFriendlyName()
      {
      String str;
      try
         {
         // Not null-checked: with no session the NullPointerException is caught and logged, and
         // null is returned.
         str = ts.getIMSEnvironmentFriendlyName();
         }
      catch (Exception ex)
         {
         TheContainer.logErrorMessage ("In IMCONTEXTIMPL:getEnvironmentFriendlyName exception: " + ex.getMessage());
         str = null;
         }
      return (str);
      }

   public AuxDataElement getAuxDataRoot()
      {
      AuxDataElement elem = null;
      try
          {
          // Get the containers root
          AuxDataService auxService = InternalServiceAccessor.getAuxDataService(ts.getIMSEnvironment());
          // Any failure reaching the environment's aux data service is logged with its throwable,
          // and elem stays null.
          elem = auxService.getRootElement();
          }
      catch(Exception e)
          {
          TheContainer.logErrorThrowable("Couldn't retrieve task session environment", e);
          }
      return (elem == null) ? null : elem;
      }

   /***
   Method to get the the environment unique name from the TS object.
   ***/
   public String getEnvironmentUniqueName   ()
      {
      String str;
      try
          {
          // getManagedObject passes this name to InternalServiceAccessor to fetch providers, so a
          // null returned here feeds into those lookups.
          str = ts.getIMSEnvironment();
          }
      catch (Exception ex)
          {
          TheContainer.logErrorMessage ("In IMCONTEXTIMPL:getEnvironmentFriendlyName exception: " + ex.getMessage());
          str = null;
          }
      return (str);
      }
   
   public String getSiteMinderTransactionId()
      {
      String str_sm_transactionid = "sm_transactionid";
      String str_smdashtransactionid = "sm-transactionid";
      String str_smtransactionid = "smtransactionid";
      String retVal = null;
      // Six header spellings are tried in a fixed order: underscore form, its upper case, dash
      // form, its upper case, joined form, its upper case. The first non-null value wins, and null
      // means none were present. Each hit calls getSMHeader twice, once to test and once to read.
      if ((getSMHeader(str_sm_transactionid) != null)) {
         retVal = getSMHeader(str_sm_transactionid);
      }
      else if ((getSMHeader(str_sm_transactionid.toUpperCase()) != null)) {
         retVal = getSMHeader(str_sm_transactionid.toUpperCase());
      }
      else if ((getSMHeader(str_smdashtransactionid) != null)) {
         retVal = getSMHeader(str_smdashtransactionid);
      }
      else if ((getSMHeader(str_smdashtransactionid.toUpperCase()) != null)) {
         retVal = getSMHeader(str_smdashtransactionid.toUpperCase());
      }
      else if ((getSMHeader(str_smtransactionid) != null)) {
         retVal = getSMHeader(str_smtransactionid);
      }
      else if ((getSMHeader(str_smtransactionid.toUpperCase()) != null)) {
         retVal = getSMHeader(str_smtransactionid.toUpperCase());
      }
      

      return retVal;
      }
   
   
   public String getSiteMinderSessionId ()
      {
      String str_sm_sessionid = "sm_serversessionid";
      String str_smdashsessionid = "sm-serversessionid";
      String str_smsessionid = "smserversessionid";
      String retVal = null;
      // Same six-spelling order as getSiteMinderTransactionId, with the serversessionid names.
      if ((getSMHeader(str_sm_sessionid) != null)) {
         retVal = getSMHeader(str_sm_sessionid);
      }
      else if ((getSMHeader(str_sm_sessionid.toUpperCase()) != null)) {
         retVal = getSMHeader(str_sm_sessionid.toUpperCase());
      }
      else if ((getSMHeader(str_smdashsessionid) != null)) {
         retVal = getSMHeader(str_smdashsessionid);
      }
      else if ((getSMHeader(str_smdashsessionid.toUpperCase()) != null)) {
         retVal = getSMHeader(str_smdashsessionid.toUpperCase());
      }
      else if ((getSMHeader(str_smsessionid) != null)) {
         retVal = getSMHeader(str_smsessionid);
      }
      else if ((getSMHeader(str_smsessionid.toUpperCase()) != null)) {
         retVal = getSMHeader(str_smsessionid.toUpperCase());
      }
      
      return retVal;
      }
   
   public String getSiteMinderSessionSpec ()
      {
      String str_sm_sessionspec = "sm_serversessionspec";
      String str_smdashsessionspec = "sm-serversessionspec";
      String str_smsessionspec = "smserversessionspec";
      String retVal = null;
      // Same six-spelling order, with the serversessionspec names.
      if ((getSMHeader(str_sm_sessionspec) != null)) {
         retVal = getSMHeader(str_sm_sessionspec);
      }
      else if ((getSMHeader(str_sm_sessionspec.toUpperCase()) != null)) {
         retVal = getSMHeader(str_sm_sessionspec.toUpperCase());
      }
      else if ((getSMHeader(str_smdashsessionspec) != null)) {
         retVal = getSMHeader(str_smdashsessionspec);
      }
      else if ((getSMHeader(str_smdashsessionspec.toUpperCase()) != null)) {
         retVal = getSMHeader(str_smdashsessionspec.toUpperCase());
      }
      else if ((getSMHeader(str_smsessionspec) != null)) {
         retVal = getSMHeader(str_smsessionspec);
      }
      else if ((getSMHeader(str_smsessionspec.toUpperCase()) != null)) {
         retVal = getSMHeader(str_smsessionspec.toUpperCase());
      }

      return retVal;
      }
   
   public String getAuthDirFriendlyName ()
      {
      String str_sm_authdirname = "sm_authdirname";
      String str_smdashauthdirname = "sm-authdirname";
      String str_smauthdirname = "smauthdirname";
      String retVal = null;
      // Same six-spelling order, with the authdirname names.
      if ((getSMHeader(str_sm_authdirname) != null)) {
         retVal = getSMHeader(str_sm_authdirname);
      }
      else if ((getSMHeader(str_sm_authdirname.toUpperCase()) != null)) {
         retVal = getSMHeader(str_sm_authdirname.toUpperCase());
      }
      else if ((getSMHeader(str_smdashauthdirname) != null)) {
         retVal = getSMHeader(str_smdashauthdirname);
      }
      else if ((getSMHeader(str_smdashauthdirname.toUpperCase()) != null)) {
         retVal = getSMHeader(str_smdashauthdirname.toUpperCase());
      }
      else if ((getSMHeader(str_smauthdirname) != null)) {
         retVal = getSMHeader(str_smauthdirname);
      }
      else if ((getSMHeader(str_smauthdirname.toUpperCase()) != null)) {
         retVal = getSMHeader(str_smauthdirname.toUpperCase());
      }
           
      return retVal;
      }
   
   public String getAuthDirUniqueName ()
      {
      String str_sm_authdirname = "sm_authdirname";
      String str_smdashauthdirname = "sm-authdirname";
      String str_smauthdirname = "smauthdirname";
      String retVal = null;
      // Reads exactly the same three names in the same order as getAuthDirFriendlyName, so both
      // methods return the same header value.
      if ((getSMHeader(str_sm_authdirname) != null)) {
         retVal = getSMHeader(str_sm_authdirname);
      }
      else if ((getSMHeader(str_sm_authdirname.toUpperCase()) != null)) {
         retVal = getSMHeader(str_sm_authdirname.toUpperCase());
      }
      else if ((getSMHeader(str_smdashauthdirname) != null)) {
         retVal = getSMHeader(str_smdashauthdirname);
      }
      else if ((getSMHeader(str_smdashauthdirname.toUpperCase()) != null)) {
         retVal = getSMHeader(str_smdashauthdirname.toUpperCase());
      }
      else if ((getSMHeader(str_smauthdirname) != null)) {
         retVal = getSMHeader(str_smauthdirname);
      }
      else if ((getSMHeader(str_smauthdirname.toUpperCase()) != null)) {
         retVal = getSMHeader(str_smauthdirname.toUpperCase());
      }
      
      return retVal;
      }
   
   public Organization getObjectOrganization()
      {
      // Finds the organization the task's subject belongs to. With no subject, or a subject that
      // is not a user, group or organization, the environment's root organization is returned. An
      // organization subject is returned as itself. For users and groups, the membership attribute
      // value is used as an organization id, and any failure in that lookup returns null.
      ManagedObject mObj = null;
      try 
         {
         mObj = ts.getSubject();
       
         if(mObj == null || ( mObj.getObjectType() != ObjectType.USER && 
               mObj.getObjectType() != ObjectType.GROUP && mObj.getObjectType() != ObjectType.ORG))
             {
            try 
               {
               return( (InternalServiceAccessor.getEnvironmentService().
                  getIMSEnvironmentObject(ts.getIMSEnvironment())).
                  getImsDirectory().getRootOrganization() );
               }
            catch(Exception ex)
               {
               TheContainer.logErrorMessage(
                  "ImContextImpl:getCurrentOrganization - Unable to get root organization - returning null");
               }
             }
         else if ( mObj.getObjectType() == ObjectType.ORG )
            {
            return( (Organization) mObj);
            }
         }
      catch (Exception ex)
         {
         // Both subject exceptions, and any other exception raised while reading the subject, fall
         // back to the root organization; only the two named ones get their own log line.
         if(ex instanceof NoSubjectException )
            TheContainer.logErrorMessage("There is no subject for the task.  Returning root organization");
         if(ex instanceof SubjectNotSetException)
            TheContainer.logErrorMessage("The subject is not set for the task.  Returning root organization");
         // If this root lookup also fails, control falls through to the membership code below.
         // There a null mObj throws, and the final catch returns null.
         try
            {
            return( (InternalServiceAccessor.getEnvironmentService().getIMSEnvironmentObject(ts.getIMSEnvironment()) ).
               getImsDirectory().getRootOrganization() );
            }
         catch(Exception ex2)
            {
            TheContainer.logErrorMessage("ImContextImpl:getCurrentOrganization - Unable to get root organization - returning null");
            }
         }
      // Only the organization name attribute is requested for the organization that is returned.
      Vector userAttribs = new Vector();
      userAttribs.add( new String("%ORG_NAME%") );
      try
         {
         String orgmembership = null;
         // A user subject may not have the membership attribute loaded. A persisted user is then
         // fetched again with that attribute requested; an unpersisted one is read as it is, so
         // its value may be null.
         if (mObj.getObjectType() == ObjectType.USER)
            {
            boolean attrExist;
            User user = (User) mObj;
            attrExist = user.containsAttribute("%ORG_MEMBERSHIP%");
            if (!attrExist && mObj.persisted())
               {
               Vector attrs = new Vector();
               attrs.add("%ORG_MEMBERSHIP%");
               // The user is fetched again by friendly name, which is passed to findUser as the
               // id.
               user =getUserProvider().findUser(((User) mObj).getFriendlyName(), attrs.elements());
               }
            orgmembership = user.getAttribute("%ORG_MEMBERSHIP%");
            }
         else if ( mObj.getObjectType() == ObjectType.GROUP )
            {
            // For groups, if reading %ORG_MEMBERSHIP% throws, %ORG_MEMBERSHIP_NAME% is tried
            // instead. An exception from that second read goes to the outer catch and yields null.
            try
               {
               orgmembership = mObj.getAttribute("%ORG_MEMBERSHIP%");
               }
            catch(Exception e)
               {
               TheContainer.logErrorMessage("Error when fetching %ORG_MEMBERSHIP% property try %ORG_MEMBERSHIP_NAME%");
               orgmembership = mObj.getAttribute("%ORG_MEMBERSHIP_NAME%");
               }
            }
         OrganizationProvider op = getOrganizationProvider();
         // Reached for user and group subjects. A lookup miss is logged and returns null, and
         // every other exception silently returns null.
         return( op.findOrg(orgmembership, userAttribs.elements()) );
         }
      catch(NoSuchObjectException noe)
         {
         TheContainer.logErrorMessage("Could not find the org  ");
         return(null);
         }
      catch(Exception ex)
         {
         return(null);
         }
      }
   
   
   public String getObjectOrganizationFriendlyName ()
      {
      // getObjectOrganization returns null when the membership lookup fails (e.g. a user that a
      // failed task never created); the name is then null too.
      Organization org = getObjectOrganization();
      return( org == null ? null : org.getFriendlyName() );
      }
   
   public String getSessionId ()
      {
      String str;
      try
         {
         // The session id is returned as given; getTaskNumber calls toString on the same value
         // before passing it to the persistence provider.
         str = ts.getTaskSessionId();
         }
      catch (Exception ex)
         {
         TheContainer.logErrorMessage("In IMCONTEXTIMPL:getSessionId - exception: " + ex.getMessage() );
         str = null;
         }
      return (str);
      }
   
   /* Looks up the user by id and returns a temporary password generated
    *  by the password service.
    */
   public String getTemporaryPassword( String user_id ) throws Exception
      {
      // Finds the user by id with no attributes requested. Null is returned if the result is not a
      // User. A missing user is logged with the admin prefix and rethrown as an IMSException
      // carrying user message "3001" with one empty parameter, so callers never see
      // NoSuchObjectException itself.
      String newTmpPwd = null;
      try
         {
         ManagedObject mo = getUserProvider().findUser(user_id, new Vector().elements());
         if ((mo!=null)&&(mo instanceof User))
             {
             newTmpPwd = InternalServiceAccessor.getPasswordService().getTempPassword((User)mo);
             }
         return( newTmpPwd );
         }
      catch( NoSuchObjectException e )
         {
         logErrorMessage( "IMContext.setTemporaryPassword - unable to find " + user_id, true );
         IMSException imsx = new IMSException();
         Object[] params = {""};
         imsx.addUserMessage( "3001", params );
         throw imsx;
         }
      }
   
   // The following are encryption implementations using the environment key or a supplied key
   public String encryptString (String text) throws Exception
      {
      // The environment-keyed pair depends on ts; with no session they throw NullPointerException.
      return( JSafeTools.encryptText( ts.getIMSEnvironment(), text) );
      }
   
   public String decryptString (String text) throws Exception
      {
      return( JSafeTools.decryptText( ts.getIMSEnvironment(), text) );
      }
   
   public String encryptString (String key, String text) throws Exception
      {
      // The key string is turned into a char array before use, so a null key throws
      // NullPointerException before any encryption happens.
      return( JSafeTools.encryptText( key.toCharArray(), text) );
      }
   
   public String decryptString (String key, String text) throws Exception
      {
      return( JSafeTools.decryptText( key.toCharArray(), text) );
      }
   
   public Locale getUserLocale() 
      {
      // Falls back to the JVM default locale whenever the session cannot supply one, including
      // when ts is null.
      Locale locale = null;
      try
         {
         locale = ts.getLocale();
         }
      catch (Exception e)
         {
         TheContainer.logErrorMessage ("Exception in IMContext " + e) ;
         locale = Locale.getDefault();
         }   
      return locale;
      }

    public boolean isWorkflowTask()
      {
      // Any failure, including a missing task or session, reports false instead of throwing;
      // isAuditableTask below behaves the same way.
      try
         {
         return ts.getTask().isWorkflowTask();
         }
      catch (Exception ex)
         {
         TheContainer.logErrorMessage ("Exception in IMContext " + ex) ;
         return false;
         }
      }

    public boolean isAuditableTask()
      {
      try
         {
         return ts.getTask().isAuditable();
         }
      catch (Exception ex)
         {
         TheContainer.logErrorMessage ("Exception in IMContext " + ex) ;
         return false;
         }
      }
    
   /***
    *Methods to provide meta data about the environment an how the task session is interacting with it.
    ***/
   public Organization getRootOrg() throws Exception
     {
     // Unlike getGroups, this takes the root organization from the task's directory. Nothing is
     // caught here, so a null task throws to the caller, as do the two support checks below.
     return ts.getTask().getImsDirectory().getRootOrganization();
     }

   public boolean doesSupportOrganization() throws Exception
     {
     return ts.getTask().getImsDirectory().doesSupportOrganizations();
     }
   
   public boolean doesSupportGroup() throws Exception
     {
    return ts.getTask().getImsDirectory().doesSupportGroups();
     }
   
   public User getAdministrator()  throws Exception
     {
     // Returns ts.getAdministrator(), which getManagedObjects also uses. The admin name getters
     // read the administrator from the TSContext instead.
     return ts.getAdministrator();
     }
   
   
   /**
    * Implemented to provide access to the Java API HTTP Header information into task code
    * 
    * @param headerName String containing the name of the header to retrieve.
    * 
    * @return String The value of the Header or null if not found.
    */
   public String getSMHeader( String headerName )
      {
      // Reads the session's header table with an exact-key lookup, so case and punctuation matter;
      // that is why the getters above try several spellings. A missing header gives null, and a
      // non-String value would throw ClassCastException.
      Hashtable allSMData = ts.getAllSiteMinderData();
      return( (String) allSMData.get( headerName ) );
      }
   
   /**
    * Implemented to provide access to the native TaskSession addMessageObject method
    */
   public void addMessageObject(String message, String submittedEis, ProcessStep processStep, ErrorLevel errorLevel)
      throws Exception
      {
      ts.addMessageObject(message, submittedEis, processStep, errorLevel);
      }
      
   /**
    * Implemented to provide access to the native TaskSession addMessageObject method
    */
   public void addMessageObject(IMSException imsException, String submittedEis, ProcessStep processStep, ErrorLevel errorLevel)
      throws Exception 
      {
      ts.addMessageObject(imsException, submittedEis, processStep, errorLevel);
      }
   
   /**
    * Implemented to provide access to the native TaskSession getTSContext method 
    */
   public TSContext getTSContext() throws Exception
      {
      return ts.getTSContext();
      }
   
   /**
    * Implemented to provide access to the native TaskSession auditEvent method
    */
   public void sendAuditEvent(AuditEvent event) throws Exception
      {
      ts.auditEvent(event);
      }
   
   public void setSessionAttribute(String key, Object val) throws Exception
      {
      // Values are written through ts.setAttribute, while getSessionAttribute and
      // removeSessionAttribute work on the table returned by ts.getAttributes.
      ts.setAttribute(key, val);
      }
   
   public Object getSessionAttribute(String key) throws Exception
      {
      Hashtable sessionAttributes = ts.getAttributes();
      // A key that is not present returns null; a null session throws NullPointerException to the
      // caller.
      return sessionAttributes.get(key);
      }
      
   public void removeSessionAttribute(String key)
      {
      // exceptions are ignored here
      try
         {
         Hashtable sessionAttributes = ts.getAttributes();
         sessionAttributes.remove(key);
         }
      catch(Exception e)
         {
         }
      }   
   
   /*
    * Implemented to add an attribute of a given name to a ManagedObject with
    *   read/write permissions.
    */
   public ManagedObject addAttributeToManagedObject(ManagedObject obj, String attributeName)
      throws Exception
      {
      // The attribute is added with READWRITE rights to the object passed in, and that same object
      // is returned so calls can be chained.
      AttributeRightsCollection coll = new AttributeRightsCollection();
      coll.addEntry(new AttributeRight(attributeName, PermissionType.READWRITE));
      obj.addAttributes(coll);
      return obj;
      }
   
   public void addStatusDetail(RuntimeStatusDetail detail) throws Exception
      {
      InternalServiceAccessor.getRuntimeStatusDetailService().addStatusDetail(detail);
      }
   
   public RuntimeStatusDetail createRuntimeStatusDetail()
      {
      // Builds a detail from this context through the service's static factory; addStatusDetail
      // above is the separate step that submits a detail to the service.
      return RuntimeStatusDetailService.createRuntimeStatusDetail(this);
      }
   
   public AdminTask getAdminTask() {
       return ts.getTask();
   }


   public ActionType getActionType()
      {
      // getAdminTask returns null when the session has no task, but getActionType then throws
      // NullPointerException, because neither checks the task.
      return ts.getTask().getActionType();
      }
   
   public ManagedObject getSubject()
      {
      return ts.getSubject();
      }
   
   public Vector getSubjects()
      {
      return ts.getSubjects();
      }
   
   public Localizer getLocalizer()
      {
      // The no-argument form returns the default Localizer instance; the overload below selects
      // one by base bundle name.
      return Localizer.getInstance();
      }
   
   public Localizer getLocalizer(String basebundleName)
      {
      return Localizer.getInstance(basebundleName);
      }
   }
