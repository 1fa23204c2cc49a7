package com.talbevel.ims.util;

import com.talbevel.idmutils.DateUtil;
import com.talbevel.idmutils.UnicenterDate;
import com.talbevel.ims.businessprocess.EnvironmentListener;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.businessprocess.LogicalAttributeDetails;
import com.talbevel.ims.businessprocess.LogicalAttributeService;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.ims.exception.ValueTypeFormatException;
import com.talbevel.ims.tabhandlers.AssignmentProperties;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.ImsDirectory;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.Account;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.metadata.AttributeDetails;
import com.talbevel.llsdk6.imsapi.metadata.ImsManagedObjectAttrDefinition;
import com.talbevel.llsdk6.imsapi.metadata.ImsManagedObjectDefinition;
import com.talbevel.llsdk6.imsapi.provider.ManagedObjectProvider;
import com.talbevel.llsdk6.imsapi.provider.UserProvider;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.AttributeBindType;
import com.talbevel.llsdk6.imsapi.type.AutoSynchType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.OperatorType;
import com.talbevel.llsdk6.imsapi.type.PermissionType;
import com.talbevel.llsdk6.imsimpl.utility.AttributeUtility;
import com.talbevel.sdk.apiutil.SmApiException;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.log4j.Logger;

public class ManagedObjectUtil {
   protected static Logger logger = Logger.getLogger("ims.tmt.util");
   private static volatile Collection manyActions = null;
   private static Hashtable adcache = new Hashtable();
   /**
    * The order here is the order of getOperators() and matches the bit order used by
    * getOperators(String). Keep the two in step when adding or moving an operator.
    */
   private static final OperatorType[] operators = {
      OperatorType.EQUALS, OperatorType.NOT_EQUAL_TO, OperatorType.GREATER_THAN, OperatorType.GREATER_THAN_OR_EQUAL,
      OperatorType.LESS_THAN, OperatorType.LESS_THAN_OR_EQUAL, OperatorType.STARTSWITH, OperatorType.CONTAINS,
      OperatorType.ENDSWITH
   };
   
   public static final String BINDING_OBJECT_CLASS     = "BINDING";

   /**
    * This function returns a Map of key-value pairs of the primary object types
    * available in the directory of the given environment.  The "key" is the
    * display name, the value is the friendly name of the object type.
    * Organizations and groups are left out if the directory does not support them.
    * 
    * @param env The environment the object types are relevant for.
    * @param includeNoneObject Whether the "none" object type is kept in the result.
    * @return A Map of key-value pairs of the display names and the friendly names.
    */
   public static Map<String,String> getManagedObjectOptions(ImsEnvironment env, boolean includeNoneObject)
   {
	   ImsDirectory dir = null;
	   try {
		   dir = env.getImsDirectory();
	   } catch (SmApiException e) {
		   logger.error("ManagedObjectUtil: could not get directory for environment.", e);
		   return new TreeMap<String,String>();
	   }
	   
	   // Get directory's ability to support organizations and groups
	   boolean doesSupportOrg = dir.doesSupportOrganizations();
	   boolean doesSupportGroup = dir.doesSupportGroups();
	    
       // Results are keyed by display name in a TreeMap, so they come back sorted by display name.
       // If two types share a display name, the later friendly name wins.
       ObjectType[] objTypes = ObjectType.getPrimaryObjectArray(dir);
       TreeMap<String,String> options = new TreeMap<String,String>();

       for (int i = 0; i < objTypes.length; i++)
       {          
           if( ( ((ObjectType.ORG).equals(objTypes[i])) && (!doesSupportOrg) ) ||
               ( ((ObjectType.GROUP).equals(objTypes[i])) && (!doesSupportGroup) ) ) {
               // skip
           }  else {
               options.put(objTypes[i].getDisplayName(),objTypes[i].getFriendlyName());
           }
       }
       
       // NONE is removed by its display name after the loop, so it is dropped even when the
       // directory lists it.
       if(!includeNoneObject)
    	   options.remove(ObjectType.NONE.getDisplayName());
       
       return options;
   }


   /**
    * This function returns a Collection of well known task actions (CREATE, MODIFY, etc.)
    * 
    * @return A Collection of action strings.
    */
   public static Collection getTaskActionList()
   {
      Localizer  localizer = Localizer.getInstance();
      Vector     options   = new Vector();
      
      // Each entry is the action's friendly name and its localized label separated by a tab.
      // Callers split on the tab, so neither part may contain one.
      options.add(ActionType.CREATE.getFriendlyName()+"\t"
                  +localizer.getLocalizedString(
                     ResourceUtil.getKeyForActionType("global.actionType",ActionType.CREATE)));
      options.add(ActionType.MODIFY.getFriendlyName()+"\t"
                  +localizer.getLocalizedString(
                     ResourceUtil.getKeyForActionType("global.actionType",ActionType.MODIFY)));
      options.add(ActionType.VIEW.getFriendlyName()+"\t"
                  +localizer.getLocalizedString(
                     ResourceUtil.getKeyForActionType("global.actionType",ActionType.VIEW)));
      options.add(ActionType.DELETE.getFriendlyName()+"\t"
                  +localizer.getLocalizedString(
                     ResourceUtil.getKeyForActionType("global.actionType",ActionType.DELETE)));
      options.add(ActionType.MULTIMODIFY.getFriendlyName()+"\t"
                  +localizer.getLocalizedString(
                     ResourceUtil.getKeyForActionType("global.actionType",ActionType.MULTIMODIFY)));
      options.add(ActionType.SELFMODIFY.getFriendlyName()+"\t"
                  +localizer.getLocalizedString(
                     ResourceUtil.getKeyForActionType("global.actionType",ActionType.SELFMODIFY)));
      options.add(ActionType.SELFVIEW.getFriendlyName()+"\t"
                  +localizer.getLocalizedString(
                     ResourceUtil.getKeyForActionType("global.actionType",ActionType.SELFVIEW)));
      options.add(ActionType.SELFCREATE.getFriendlyName()+"\t"
                  +localizer.getLocalizedString(
                   ResourceUtil.getKeyForActionType("global.actionType",ActionType.SELFCREATE)));
      options.add(ActionType.APPROVE_EVENT.getFriendlyName()+"\t"
                  +localizer.getLocalizedString(
                   ResourceUtil.getKeyForActionType("global.actionType",ActionType.APPROVE_EVENT)));
      options.add(ActionType.APPROVE_TASK.getFriendlyName()+"\t"
                  +localizer.getLocalizedString(
                   ResourceUtil.getKeyForActionType("global.actionType",ActionType.APPROVE_TASK)));
      options.add(ActionType.SEARCH.getFriendlyName()+"\t"
                  +localizer.getLocalizedString(
                   ResourceUtil.getKeyForActionType("global.actionType",ActionType.SEARCH)));
      options.add(ActionType.SELFMULTIMODIFY.getFriendlyName()+"\t"
              +localizer.getLocalizedString(
               ResourceUtil.getKeyForActionType("global.actionType",ActionType.SELFMULTIMODIFY)));
      return options;
   }
   
  
   /**
    * This function returns a Collection of Automatic Synchronization Execution Options
    * 
    * @return A Collection of option strings.
    */
   public static Collection getTaskAutoSynchList()
   {
      Localizer  localizer = Localizer.getInstance();
      Vector     options   = new Vector();
      
      // Entries use the same tab-separated form of friendly name and localized label as the action
      // list.
      options.add(AutoSynchType.OFF.getFriendlyName()+"\t"
                  +localizer.getLocalizedString(
                     ResourceUtil.getKeyForAutoSynchType("global.autoSynchType", AutoSynchType.OFF)));
      options.add(AutoSynchType.AT_END.getFriendlyName()+"\t"
                  +localizer.getLocalizedString(
                     ResourceUtil.getKeyForAutoSynchType("global.autoSynchType", AutoSynchType.AT_END)));
      options.add(AutoSynchType.EVERY_EVENT.getFriendlyName()+"\t"
                  +localizer.getLocalizedString(
                     ResourceUtil.getKeyForAutoSynchType("global.autoSynchType",AutoSynchType.EVERY_EVENT)));

      return options;
   }

   /**
    * This function returns a Collection of Automatic Account Synchronization Options
    * Off, At The End, Every Event Synchronization
    * @return A Collection of option strings.
    */
   public static Collection getTaskAutoAccountSynchList()
   {
      Localizer  localizer = Localizer.getInstance();
      Vector     options   = new Vector();
      
      // This returns the same three options as getTaskAutoSynchList, in the same order.
      options.add(AutoSynchType.OFF.getFriendlyName()+"\t"
                  +localizer.getLocalizedString(
                     ResourceUtil.getKeyForAutoSynchType("global.autoSynchType", AutoSynchType.OFF)));
      options.add(AutoSynchType.AT_END.getFriendlyName()+"\t"
                  +localizer.getLocalizedString(
                     ResourceUtil.getKeyForAutoSynchType("global.autoSynchType", AutoSynchType.AT_END)));
      options.add(AutoSynchType.EVERY_EVENT.getFriendlyName()+"\t"
                  +localizer.getLocalizedString(
                     ResourceUtil.getKeyForAutoSynchType("global.autoSynchType",AutoSynchType.EVERY_EVENT)));

      return options;
   }


   /**
    * This function returns a sorted Collection of distinct admin task categories.
    * 
    * @param env     The environment the category list is relevant for.
    * 
    * @return A Collection of category strings; empty if none could be read.
    */
   public static Collection getTaskCategoryList(ImsEnvironment env)
   {
      Vector categoryList = null; 
      
      try 
      {
         // Both a failed read and a null result give an empty Vector, so callers never receive
         // null.
         categoryList = InternalServiceAccessor.getAdminTaskProvider(env.getUniqueName()).getAdminTaskCategories();
      }
      catch (SmApiException e) 
      {
         categoryList = null;
      }
      
      if (categoryList == null) return (new Vector());
      
      // The provider's Vector is sorted in place in natural order, so its elements must be
      // mutually comparable.
      Collections.sort(categoryList);
      
      return categoryList;
   }

   /**
    * This function returns a sorted Collection of distinct application names
    * 
    * @param env     The environment the application list is relevant for.
    * 
    * @return A Collection of application name strings; empty if none could be read.
    */
   public static Collection getApplicationList(ImsEnvironment env)
   {
      Vector applicationList = null; 
      
      try 
      {
         applicationList = InternalServiceAccessor.getAccessTaskProvider(env.getUniqueName()).getAccessApplicationNames();
      }
      catch (SmApiException e) 
      {
         applicationList = null;
      }
      
      if (applicationList == null) return (new Vector());
      
      // The list is sorted in place in natural order; a failed read gives an empty Vector.
      Collections.sort(applicationList);
      
      return applicationList;
   }
   
   /**
    * This function returns true if the passed-in action type is one of the "many" action types.
    * 
    * @param actionType The action type in question.
    * 
    * @return True if this is of "many" action types.  False, otherwise.
    */
   public static boolean isActionMany(ActionType actionType)
   {
      // Membership is tested with the action types' own equality.
      return getManyActions().contains(actionType);
   }

   
   /**
    * This function returns the "Many" action types as a collection.
    * 
    * @return The collection of "many" action types.
    */
   public static Collection getManyActions()
   {
      if (manyActions == null)
      {
         synchronized(ManagedObjectUtil.class) 
         {
            if (manyActions == null) 
            {
               // The Vector is built once on first use and shared by every caller, so changes made
               // to the returned collection are seen by all later callers.
               Collection actions = new Vector();
               
               actions.add(ActionType.MULTIMODIFY);
               actions.add(ActionType.DELETE);
               actions.add(ActionType.MULTISELECT);
               actions.add(ActionType.SELFMULTIMODIFY);
               manyActions = actions;
            }
         }
      }
      
      return manyActions;
   }


   /**
    * Gets the well known set of comparison operators appropriate for search
    * and querying.
    * 
    * @return The well known set of comparison operators.
    */
   public static Fields getOperators()
   {
      Localizer localizer = Localizer.getInstance();
      Fields    fields    = new Fields();
      
      // Each operator's value is its friendly name and its display text is the localized label, in
      // array order.
      for (int i = 0; i < operators.length; i++)
      {
         String value   = operators[i].getFriendlyName();
         String display = localizer.getLocalizedString(ResourceUtil.getKeyForOperatorType("global.operator",operators[i])); 
         
         fields.addField(value,display);
      }
      
      return fields;
   }

   
   /**
    * Gets the well known set of permission types.
    * 
    * @return The well known set of permission types.
    */
   public static Fields getPermissionTypes()
   {
      Localizer localizer = Localizer.getInstance();
      // The permission types appear in this order in the returned fields.
      PermissionType[] permissionTypes = {
         PermissionType.READWRITE,
         PermissionType.READWRITEMANDATORY,
         PermissionType.READONLY,
         PermissionType.WRITEMANDATORY,
         PermissionType.WRITEONCE
      };
      Fields    fields    = new Fields();
      
      for (int i = 0; i < permissionTypes.length; i++)
      {
         String value   = permissionTypes[i].getFriendlyName();
         String display = localizer.getLocalizedString(ResourceUtil.getKeyForPermissionType("global.permissionType",permissionTypes[i])); 
         
         fields.addField(value,display);
      }
      
      return fields;
   }



   public static String getFieldDisplayName(ObjectType ot, String physicalName) {
		String displayName = physicalName;
       try {
          displayName = Localizer.getInstance().getLocalizedString(
          		ResourceUtil.getKeyForObjectAttribute(ot, physicalName) );
       } catch (IMSException e) {
          // If no localized label can be found, the physical name is shown instead.
          displayName = physicalName; // fall back to the physical name
       }
   	return displayName;   	
   }
   
 
   /**
    * Gets the set of fields exposed for general search queries upon the
    * managed object for the specified object type.
    * 
    * @param env The environment.
    * 
    * @param objectType  The type of the managed object being queried.
    * 
    * @return The set of fields exposed for general search queries upon the
    *         managed object of the specified object type.
    * 
    * @throws SmApiException If native API call fails.
    */
   public static Fields getSearchFields(ImsEnvironment env, ObjectType objectType)
      throws SmApiException
   {
      // The defaults are no filter and preferWellKnowns true.
      return getSearchFields(env, objectType, null, true);
   }

   /**
    * Gets the set of fields exposed for general search queries upon the
    * managed object for the specified object type.
    * 
    * @param env The environment.
    * 
    * @param objectType  The type of the managed object being queried.
    * 
    * @return The set of fields exposed for general search queries upon the
    *         managed object of the specified object type.
    * 
    * @throws SmApiException If native API call fails.
    */
   public static Fields getSearchFields(ImsEnvironment env, ObjectType objectType, Fields.Filter filter)
      throws SmApiException
   {
      return getSearchFields(env, objectType, filter, true);
   }

   /**
    * Gets the set of fields exposed for general search queries upon the
    * managed object for the specified object type.
    * 
    * @param env The environment.
    * 
    * @param objectType  The type of the managed object being queried.
    * 
    * @return The set of fields exposed for general search queries upon the
    *         managed object of the specified object type.
    * 
    * @throws SmApiException If native API call fails.
    */
   public static Fields getSearchFields(ImsEnvironment env, ObjectType objectType, Fields.Filter filter, boolean preferWellKnowns)
      throws SmApiException
   {
      ImsDirectory directory = env.getImsDirectory();
      Fields       fields    = new Fields();
      // Handler definitions get a fixed set of fields instead of attribute definitions.
      if (ObjectType.LAHDEFINITION.equals(objectType)) {
          fields.addField("friendlyName", getFieldDisplayName(objectType,"friendlyName"));
          fields.addField("description", getFieldDisplayName(objectType,"description"));
          fields.addField("handlerObjectType", getFieldDisplayName(objectType,"handlerObjectType"));
          fields.addField("classname", getFieldDisplayName(objectType,"classname"));
          fields.addLegacyField("Name", "friendlyName");
          fields.addLegacyField("Description", "description");
          fields.addLegacyField("HandlerObjectType", "handlerObjectType");
          fields.addLegacyField("ClassName", "classname");
      } else 
      if ((ObjectType.ORG.equals(objectType) && (!directory.doesSupportOrganizations())) || 
          (ObjectType.GROUP.equals(objectType) && (!directory.doesSupportGroups()))){
    	  // if organization & group are not supported by directory no details.
      }    else {
          // The environment's attribute details take precedence, and the directory's object
          // definition is used only when the environment returns null.
          Vector vector = env.getAttributeDetails(objectType);
          if(vector == null) {
             ImsManagedObjectDefinition objectDef = directory.findManagedObjectDefinition(objectType);
             vector = objectDef.getAttributeDefinitions();
          }
          
          Iterator i = vector.iterator();
          
          while (i.hasNext())
          {
             ImsManagedObjectAttrDefinition attr = (ImsManagedObjectAttrDefinition)i.next();
             
             // Search fields are limited to searchable attributes, while result fields take every
             // attribute that is not extended.
             if (attr.isSearchable())
             {
                fields.addField(attr, filter, preferWellKnowns);
             }
          }
      }
      
      // The legacy aliases are added after the attribute fields and depend only on the object
      // type.
      if (ObjectType.ADMIN_ROLE.equals(objectType) || ObjectType.ACCESS_ROLE.equals(objectType))
      {
         fields.addLegacyField("Name","friendlyName");
         fields.addLegacyField("Enabled","enabled");
         fields.addLegacyField("Assignable","assignable");
         fields.addLegacyField("custom01","CUSTOM01");
         fields.addLegacyField("custom02","CUSTOM02");
         fields.addLegacyField("custom03","CUSTOM03");
         fields.addLegacyField("custom04","CUSTOM04");
         fields.addLegacyField("custom05","CUSTOM05");
         fields.addLegacyField("custom06","CUSTOM06");
         fields.addLegacyField("custom07","CUSTOM07");
         fields.addLegacyField("custom08","CUSTOM08");
         fields.addLegacyField("custom09","CUSTOM09");
         fields.addLegacyField("custom10","CUSTOM10");
      }
      else
      if (ObjectType.PROVISIONING_ROLE.equals(objectType))
      {
         // aliases for legacy key values
         fields.addLegacyField("Name","friendlyName");
         fields.addLegacyField("Description","description");
         fields.addLegacyField("Comments","comments");
         fields.addLegacyField("Department","department");
         String customFieldName = null;
         // This produces customField01 through customField10; %02d pads single digits, so i=1
         // gives "customField01" and i=10 gives "customField10".
         for (int i = 1; i <= 10; i++){
        	 customFieldName = String.format("customField%02d", i);
        	 fields.addField(customFieldName, getFieldDisplayName(objectType,customFieldName));
         } 
          // sorts a copy of the field list; the fields themselves keep their order
          List l = new ArrayList(fields.getFieldList());
          Collections.sort(l);       
      }
      else
      if (ObjectType.ADMIN_TASK.equals(objectType))
      {
         fields.addLegacyField("Application","application");
         fields.addLegacyField("Category","groupingCategory");
         fields.addLegacyField("Name","friendlyName");
         fields.addLegacyField("Url","url");
         fields.addLegacyField("ActionType","actiontype");
         fields.addLegacyField("PrimaryObjectType","managedObjectType");
         fields.addLegacyField("Tag","tag");
         fields.addLegacyField("Category2","Category2Order");
         fields.addLegacyField("Category3","Category3Order");
         fields.addLegacyField("automaticExecution","autoexec");
         fields.addLegacyField("Reserved1","RESERVED1");
         fields.addLegacyField("Reserved2","RESERVED2");
         fields.addLegacyField("Reserved3","RESERVED3");
         fields.addLegacyField("Reserved4","RESERVED4");
         fields.addLegacyField("Reserved5","RESERVED5");
         fields.addLegacyField("Reserved6","RESERVED6");
         fields.addLegacyField("Reserved7","RESERVED7");
         fields.addLegacyField("Reserved8","RESERVED8");
         fields.addLegacyField("Reserved9","RESERVED9");
         fields.addLegacyField("Reserved10","RESERVED10");
      }
      else
      if (ObjectType.ACCESS_TASK.equals(objectType))
      {
         fields.addLegacyField("Name","friendlyName");
         fields.addLegacyField("Application","application");
         fields.addLegacyField("Reserved1","RESERVED1");
         fields.addLegacyField("Reserved2","RESERVED2");
         fields.addLegacyField("Reserved3","RESERVED3");
         fields.addLegacyField("Reserved4","RESERVED4");
         fields.addLegacyField("Reserved5","RESERVED5");
         fields.addLegacyField("Reserved6","RESERVED6");
         fields.addLegacyField("Reserved7","RESERVED7");
         fields.addLegacyField("Reserved8","RESERVED8");
         fields.addLegacyField("Reserved9","RESERVED9");
         fields.addLegacyField("Reserved10","RESERVED10");
      }
      else
      if (ObjectType.PASSWORD_POLICY.equals(objectType))
      {
    	  fields.addLegacyField("Name","friendlyName");
      }
      else 
      if (ObjectType.IDENTITY_POLICYSET.equals(objectType))
      {
         fields.addLegacyField("POLICY_SET_NAME","friendlyName");
         fields.addLegacyField("POLICY_SET_CATEGORY","category");
      }

      return fields;
   }
   
   /**
    * Gets the set of fields exposed for general query results upon the
    * managed object for the specified object type. <br>
    * 
    * Calls the method containing the boolean parameter <code>preferWellKnowns</code>
    * with the default value of true.
    * 
    * @param env The environment.
    * 
    * @param objectType  The type of the managed object being queried.
    * 
    * @return The set of fields exposed for query results upon the
    *         managed object of the specified object type.
    * 
    * @throws SmApiException If native API call fails.
    */
   public static Fields getResultFields(ImsEnvironment env, ObjectType objectType)
      throws SmApiException
   {
      // The defaults are no filter, logical attributes included and preferWellKnowns true.
      return getResultFields(env, objectType, null, true, true);
   }

   /**
    * Gets the set of fields exposed for general query results upon the
    * managed object for the specified object type. <br>
    * 
    * The method calls the method containing the boolean parameter<code>preferWellKnowns</code>.<br>
    * 
    * @param env The environment.
    * 
    * @param objectType  The type of the managed object being queried.
    * 
    * @return The set of fields exposed for query results upon the
    *         managed object of the specified object type.
    * 
    * @throws SmApiException If native API call fails.
    */
   public static Fields getResultFields(ImsEnvironment env, ObjectType objectType, Fields.Filter filter, boolean includeLogicalAttr)
      throws SmApiException
   {
       return getResultFields(env, objectType, filter, includeLogicalAttr, true);
   }



   /**
    * Gets the set of fields exposed for general query results upon the
    * managed object for the specified object type. <br>
    * 
    * The parameter <code>preferWellKnowns</code> is passed on to the fields
    * built from attribute definitions.
    * 
    * @param env The environment.
    * 
    * @param objectType  The type of the managed object being queried.
    * 
    * @return The set of fields exposed for query results upon the
    *         managed object of the specified object type.
    * 
    * @throws SmApiException If native API call fails.
    */
   public static Fields getResultFields(ImsEnvironment env, ObjectType objectType, Fields.Filter filter, boolean includeLogicalAttr, boolean preferWellKnowns)
      throws SmApiException
   {
      ImsDirectory directory = env.getImsDirectory();
      Fields       fields    = new Fields();
      
      // Roles, tasks, policies and handler definitions use fixed field lists and never consult
      // attribute definitions.
      if (ObjectType.ACCESS_ROLE.equals(objectType) || ObjectType.ADMIN_ROLE.equals(objectType))
      {
         fields.addField("friendlyName",getFieldDisplayName(objectType,"friendlyName"));
         fields.addField("description" ,getFieldDisplayName(objectType,"description"));
         fields.addField("enabled"     ,getFieldDisplayName(objectType,"enabled"));
         fields.addField("assignable"  ,getFieldDisplayName(objectType,"assignable"));
         fields.addField("adminassignable"  ,getFieldDisplayName(objectType,"adminassignable"));
         fields.addField("CUSTOM01" ,getFieldDisplayName(objectType,"CUSTOM01"));
         fields.addField("CUSTOM02" ,getFieldDisplayName(objectType,"CUSTOM02"));
         fields.addField("CUSTOM03" ,getFieldDisplayName(objectType,"CUSTOM03"));
         fields.addField("CUSTOM04" ,getFieldDisplayName(objectType,"CUSTOM04"));
         fields.addField("CUSTOM05" ,getFieldDisplayName(objectType,"CUSTOM05"));
         fields.addField("CUSTOM06" ,getFieldDisplayName(objectType,"CUSTOM06"));
         fields.addField("CUSTOM07" ,getFieldDisplayName(objectType,"CUSTOM07"));
         fields.addField("CUSTOM08" ,getFieldDisplayName(objectType,"CUSTOM08"));
         fields.addField("CUSTOM09" ,getFieldDisplayName(objectType,"CUSTOM09"));
         fields.addField("CUSTOM10" ,getFieldDisplayName(objectType,"CUSTOM10"));
      }
      else
      if (ObjectType.PROVISIONING_ROLE.equals(objectType))
      {
         fields.addField("friendlyName",getFieldDisplayName(objectType,"friendlyName"));
         fields.addField("description" ,getFieldDisplayName(objectType,"description"));
         fields.addField("enabled"     ,getFieldDisplayName(objectType,"enabled"));
         fields.addField("assignable"  ,getFieldDisplayName(objectType,"assignable"));
         fields.addField("adminassignable"  ,getFieldDisplayName(objectType,"adminassignable"));
         fields.addField("comments"    ,getFieldDisplayName(objectType,"comments"));
         fields.addField("department"  ,getFieldDisplayName(objectType,"department"));
         // These percent-wrapped names are passed as they are to both the field list and the
         // display name lookup.
         fields.addField("%NESTED_ROLES%"  ,getFieldDisplayName(objectType,"%NESTED_ROLES%"));
         fields.addField("%NESTING_ROLES%"  ,getFieldDisplayName(objectType,"%NESTING_ROLES%"));
         String customFieldName = null;
         for (int i = 1; i <= 10; i++){
        	 customFieldName = String.format("customField%02d", i);
        	 fields.addField(customFieldName, getFieldDisplayName(objectType,customFieldName));
         }
          // sorts a copy of the field list; the fields themselves keep their order
          List l = new ArrayList(fields.getFieldList());
          Collections.sort(l);      
      }

      else
      if (ObjectType.ADMIN_TASK.equals(objectType))
      {
         fields.addField("friendlyName",getFieldDisplayName(objectType,"friendlyName"));
         fields.addField("description",getFieldDisplayName(objectType,"description"));
         fields.addField("application",getFieldDisplayName(objectType,"application"));
         fields.addField("actiontype",getFieldDisplayName(objectType,"actiontype"));
         fields.addField("managedObjectType",getFieldDisplayName(objectType,"managedObjectType"));
         fields.addField("tasktag",getFieldDisplayName(objectType,"tasktag"));
         fields.addField("groupingCategory",getFieldDisplayName(objectType,"groupingCategory"));
         fields.addField("workflowID",getFieldDisplayName(objectType,"workflowID"));
         fields.addField("url",getFieldDisplayName(objectType,"url"));
         fields.addField("RESERVED1",getFieldDisplayName(objectType,"RESERVED1"));
         fields.addField("RESERVED2",getFieldDisplayName(objectType,"RESERVED2"));
         fields.addField("RESERVED3",getFieldDisplayName(objectType,"RESERVED3"));
         fields.addField("RESERVED4",getFieldDisplayName(objectType,"RESERVED4"));
         fields.addField("RESERVED5",getFieldDisplayName(objectType,"RESERVED5"));
         fields.addField("RESERVED6",getFieldDisplayName(objectType,"RESERVED6"));
         fields.addField("RESERVED7",getFieldDisplayName(objectType,"RESERVED7"));
         fields.addField("RESERVED8",getFieldDisplayName(objectType,"RESERVED8"));
         fields.addField("RESERVED9",getFieldDisplayName(objectType,"RESERVED9"));
         fields.addField("RESERVED10",getFieldDisplayName(objectType,"RESERVED10"));
      }
      else
      if (ObjectType.ACCESS_TASK.equals(objectType))
      {
         fields.addField("friendlyName",getFieldDisplayName(objectType,"friendlyName"));
         fields.addField("description" ,getFieldDisplayName(objectType,"description"));
         fields.addField("application",getFieldDisplayName(objectType,"application"));
         fields.addField("RESERVED1",getFieldDisplayName(objectType,"RESERVED1"));
         fields.addField("RESERVED2",getFieldDisplayName(objectType,"RESERVED2"));
         fields.addField("RESERVED3",getFieldDisplayName(objectType,"RESERVED3"));
         fields.addField("RESERVED4",getFieldDisplayName(objectType,"RESERVED4"));
         fields.addField("RESERVED5",getFieldDisplayName(objectType,"RESERVED5"));
         fields.addField("RESERVED6",getFieldDisplayName(objectType,"RESERVED6"));
         fields.addField("RESERVED7",getFieldDisplayName(objectType,"RESERVED7"));
         fields.addField("RESERVED8",getFieldDisplayName(objectType,"RESERVED8"));
         fields.addField("RESERVED9",getFieldDisplayName(objectType,"RESERVED9"));
         fields.addField("RESERVED10",getFieldDisplayName(objectType,"RESERVED10"));
      }
      else
      if (ObjectType.PASSWORD_POLICY.equals(objectType))
      {
         fields.addField("friendlyName",getFieldDisplayName(objectType,"friendlyName"));
         fields.addField("description" ,getFieldDisplayName(objectType,"description"));
         fields.addField("enabled" ,getFieldDisplayName(objectType,"enabled"));
      }
      else
      if (ObjectType.LAHDEFINITION.equals(objectType)) {
          fields.addField("friendlyName",getFieldDisplayName(objectType,"friendlyName"));
          fields.addField("description" ,getFieldDisplayName(objectType,"description"));
          fields.addField("handlerObjectType" ,getFieldDisplayName(objectType,"handlerObjectType"));
          fields.addField("classname" ,getFieldDisplayName(objectType,"classname"));
      }
      else
      if (ObjectType.IDENTITY_POLICYSET.equals(objectType))
      {
         fields.addField("friendlyName",getFieldDisplayName(objectType,"friendlyName"));
         fields.addField("description" ,getFieldDisplayName(objectType,"description"));
         fields.addField("containscompliance" ,getFieldDisplayName(objectType,"containscompliance"));
         fields.addField("category" ,getFieldDisplayName(objectType,"category"));
      } else if ((ObjectType.ORG.equals(objectType) && (!directory.doesSupportOrganizations())) || 
              (ObjectType.GROUP.equals(objectType) && (!directory.doesSupportGroups()))){
              // if organization & group are not supported by directory no details.
      } else    {
    	      Vector vector = env.getAttributeDetails(objectType);
    	      if(vector == null) {
    	         ImsManagedObjectDefinition objectDef = directory.findManagedObjectDefinition(objectType);
    	         vector = objectDef.getAttributeDefinitions();
    	      }
          
          Iterator i = vector.iterator();
          while (i.hasNext())
          {
             ImsManagedObjectAttrDefinition attr = (ImsManagedObjectAttrDefinition)i.next();
             
             // Extended attributes are never offered as result columns.
             if (!attr.isExtendedAttribute()) {
                 
                fields.addField(attr, filter, preferWellKnowns);
                
             }
          }
          
          // Logical attributes are appended after the physical ones. Any failure while reading
          // them is logged and the physical fields are still returned.
          if (includeLogicalAttr) {
              try 
              { 
                  Vector details = InternalServiceAccessor.getLogicalAttributeService().getLogicalAttributeDetails(env.getUniqueName(), objectType);
                  
                  i = details.iterator();
                  while (i.hasNext())
                  {
                      LogicalAttributeDetails attr = (LogicalAttributeDetails)i.next();
                      
                      fields.addField(attr, filter, preferWellKnowns);
                  }
              }
              catch (Exception e) 
              {
                  logger.error("ManagedObjectUtil.getResultFields: ",e);
              }
          }
      }
      
      return fields;
   }
 
   
	/**
	 * Per environment and object type cache of object definitions, attribute definitions
	 * and logical attribute details. Logical attribute entries are cleared on change;
	 * the environment's caches are dropped when it stops.
	 */
	private static class ADCache implements LogicalAttributeService.IChangeListener, EnvironmentListener {
		Map objectDefMap;
		Map laDetailsMap;
		Map attrMap;
		Map lattrMap;

		public ADCache() {
			objectDefMap = new Hashtable();
			laDetailsMap = new Hashtable();
			attrMap      = new Hashtable();
			lattrMap     = new Hashtable();
			
			InternalServiceAccessor.getLogicalAttributeService().addChangeListener(this);
			InternalServiceAccessor.getEnvironmentService().addListener(this);
		}
		
		/**
		 * Only the logical attribute entries are dropped on change. Object definitions and
		 * physical attribute definitions stay cached until the environment stops.
		 */
		public void changed() {
			laDetailsMap.clear();
			lattrMap.clear();
		}

		public void startEnvironment(ImsEnvironment env) {
		}

		/**
		 * This drops the whole per-environment map for the alias, covering every object type, not
		 * just the object type this cache belongs to.
		 */
		public void stopEnvironment(ImsEnvironment env) {
			String key = env.getAlias();
			adcache.remove(key);
		}
		
		/**
		 * Gets the cache for the object type within the environment, creating it if needed.
		 * @param env the environment
		 * @param objectType the object type
		 * @return the cache
		 */
		public static ADCache getADCache(ImsEnvironment env, ObjectType objectType) {
			// Get map
			String key = env.getAlias();
			// The per-environment map and the per-type cache are each created at most once per
			// key. The second lookup under the class lock stops two threads from both creating and
			// storing one.
			Map envCache = (Map)adcache.get(key);
			if (envCache == null) {
				synchronized(ManagedObjectUtil.class) {
					envCache = (Map)adcache.get(key);
					if (envCache == null) {
						envCache = new Hashtable();
						adcache.put(key,envCache);
					}
				}
			}
			
			// Get cache  
			key = objectType.getFriendlyName();
			ADCache cache = (ADCache)envCache.get(key);
			if (cache == null) {
				synchronized(ManagedObjectUtil.class) {
					cache = (ADCache)envCache.get(key);
					if (cache == null) {
						cache = new ADCache();
						envCache.put(key,cache);
					}
				}
			}

			return cache;
		}


	}

	/**
	 * Only non-null definitions are cached, so a type without a provider or definition is retried
	 * on each call. Any failure is logged and yields null.
	 */
	public static ImsManagedObjectDefinition getManagedObjectDefinition(ImsEnvironment env, ObjectType objectType) {
		try {
			ADCache cache = ADCache.getADCache(env, objectType);
			
			ImsManagedObjectDefinition objectDef = (ImsManagedObjectDefinition)cache.objectDefMap.get(objectType);
			if(objectDef == null) {
				// Get object definition
				ManagedObjectProvider mop = env.getManagedObjectProvider(objectType);
				if(mop != null) {
					objectDef = mop.getManagedObjectDefinition();
					if(objectDef != null)
						cache.objectDefMap.put(objectType, objectDef);
				}
			}
			
			return objectDef;
		} catch (Exception e) {
			logger.error("ManagedObjectUtil.getManagedObjectDefinition: ",e);
			return null;
		}
	}
	
	/**
	 * Determines if a specified <tt>ObjectType</tt> has an editable list in Identity Manager 
	 * @param env the Identity Manager environment to check.
	 * @param objectType the object type to check for the list.
	 * @return true if the editable list exists; false, otherwise.
	 */	
	public static boolean supportsEditableListScreens(ImsEnvironment env, ObjectType objectType) 
	{
		ImsManagedObjectDefinition modef = ManagedObjectUtil.getManagedObjectDefinition(env, objectType);
		
		// The object class is compared with BINDING ignoring case, and a missing definition counts
		// as not editable.
		if(modef != null && ManagedObjectUtil.BINDING_OBJECT_CLASS.equalsIgnoreCase(modef.getObjectClass()))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Found definitions are cached by attribute name. A name with no definition is not cached, so
	 * it is looked up again on every call.
	 */
	public static ImsManagedObjectAttrDefinition getAttributeDefinition(ImsEnvironment env, ObjectType objectType, String attributeName) {
		// Get cache for the object type
		try {
			ADCache cache = ADCache.getADCache(env, objectType);

			ImsManagedObjectAttrDefinition details = (ImsManagedObjectAttrDefinition)cache.attrMap.get(attributeName);
			if (details != null) return details;
			
			// Get object definition
			ImsManagedObjectDefinition objectDef = getManagedObjectDefinition(env, objectType);
		
			// Find the attribute definition in the object definition
			try {
				if(objectDef != null) details = objectDef.findAttributeDefinition(attributeName);
			} catch (NoSuchObjectException e) {
			}
			if (details == null) return null;
				
			//
			// Save details and return
			//
			cache.attrMap.put(attributeName, details);
			return details;
		} catch (Exception e) {
			logger.error("ManagedObjectUtil.getAttributeDefinition: ",e);
			return null;
		}
	}
	
	/**
	 * Physical attribute definitions are tried first, and logical attributes only when none is
	 * found. The result is null when neither knows the name or when a lookup fails.
	 */
	public static AttributeDetails getAttributeDetails(ImsEnvironment env, ObjectType objectType, String attributeName) {
	   AttributeDetails details = getAttributeDefinition(env, objectType, attributeName);
	   if(details != null) return details;

	   // Get cache
	   try {
		   ADCache cache = ADCache.getADCache(env, objectType);
	   		details = (AttributeDetails)cache.lattrMap.get(attributeName);
			if (details != null) return details;
			
	//			  Get the logical attribute details for the object type
	//		needed for logical attributes only
			Vector laDetails = (Vector)cache.laDetailsMap.get(objectType);
			// The full logical attribute list for the object type is fetched once and reused until
			// the logical attribute service reports a change.
			if (laDetails == null)
			{
			   laDetails = InternalServiceAccessor.getLogicalAttributeService().getLogicalAttributeDetails(env.getUniqueName(), objectType);
			   cache.laDetailsMap.put(objectType, laDetails);
			}
	
			//		  Find the attribute
			Iterator iter = laDetails.iterator();
			while (iter.hasNext())
			{
			   details = (AttributeDetails)iter.next();
			   
			   // Logical attributes match on the exact, case-sensitive physical name.
			   if (details.getPhysicalName().equals(attributeName)) {
				   //
				   // Save details and return
				   //
				   cache.lattrMap.put(attributeName, details);
				   return details;
			   }
			}
	   } catch (Exception e) {
		   logger.error("ManagedObjectUtil.getAttributeDetails: ",e);
	   }
	   
	   return null;		
	}
	 

   /**
    * Do whatever conversionsn we need to get from the format of the
    * attribute value in the browser to the format we want for our
    * string based request object.
    * 
    * @param env          the environment
    * @param localizer    the localizer giving the browser locale
    * @param objectType   the type of the object which is
    * @param attribute    the attribute name
    * @param value        the in/out value browser->Tasks
    * 
    * @return The string value if conversion was successful.  Otherwise, exception is thrown.
    * @throws ValueTypeFormatException    if conversion fails.
    */
   public static String convertBrowserValue(ImsEnvironment env, Localizer localizer, ObjectType objectType, String attribute, String value)
      throws ValueTypeFormatException
   {
      AttributeDetails attr = getAttributeDetails(env, objectType, attribute);
      
      if (attr != null)
      {
         String valueType = attr.getValueType();
         // Unknown attributes, attributes with no value type and empty strings pass through
         // unchanged. Otherwise the value must not be null, since equals is called on it.
         if (valueType != null && !value.equals(""))
         {
            if ("Integer".equalsIgnoreCase(valueType))
            {
               try
               {
                  // Long, not Integer, sets the range. "0042" is stored as "42", while "1,000",
                  // "12.5" or a value outside the long range throws ValueTypeFormatException.
                  value = String.valueOf(Long.parseLong(value));
               } 
               catch (NumberFormatException e)
               {
                  throw new ValueTypeFormatException(objectType,attribute,valueType,value);
               } 
            }
            else
            if ("Number".equalsIgnoreCase(valueType))
            {
               try
               {
                  // The browser value is parsed in the browser's locale and written back in the
                  // JVM default locale. With a German browser and a US default, "1.234,5" becomes
                  // "1,234.5". Parsing stops at the first character it can't use, so "12abc" is
                  // accepted as 12. The default formatter keeps at most three fraction digits, so
                  // "1,23456" becomes "1.235".
                  Number vNumber = NumberFormat.getNumberInstance(localizer.getLocale()).parse(value);

                  // the string value in the browser is of the form expected for this
                  // locale; format it again with the default locale.
                  NumberFormat nf = NumberFormat.getNumberInstance();
                  value = nf.format(vNumber);
               } 
               catch (ParseException e)
               {
                  throw new ValueTypeFormatException(objectType,attribute,valueType,value);
               } 
            }
            else
            if ("Date".equalsIgnoreCase(valueType))
            {
               try
               {
                	DateFormat displayDF = getDisplayDateFormat(localizer.getLocale());
            		displayDF.setLenient(false);
            		Date vDate = displayDF.parse( value );
            		vDate = DateUtil.fixYear(vDate);
            		
            		//  convert the date into Date format by using default date format pattern
                	DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
                	if(df instanceof SimpleDateFormat && ((SimpleDateFormat)df).toPattern().indexOf("yyyy")==-1){
                		// The default-locale SHORT pattern has its two-digit year widened so the
                		// stored value keeps four digits: "M/d/yy" becomes "M/d/yyyy".
                		// convertInternalValue reads stored dates back with the same widened
                		// pattern.
                		SimpleDateFormat sdf  = new SimpleDateFormat(((SimpleDateFormat)df).toPattern().replaceAll("yy", "yyyy"));
                		df=sdf;
                	}
            		value = df.format(vDate);
               } 
               catch (ParseException e)
               {
                  throw new ValueTypeFormatException(objectType,attribute,valueType,value);
               } 
            } else
            	if ( AttributeBindType.JDBC_DATE.getFriendlyName().equalsIgnoreCase(valueType)) {
	               // a value already in JDBC date format is accepted as it is
	               try {
	                	DateFormat displayDF = getDisplayDateFormat(localizer.getLocale());
	            		displayDF.setLenient(false);
	            		Date vDate = displayDF.parse( value );
	            		vDate = DateUtil.fixYear(vDate);
	            		DateFormat df = AttributeUtility.getJdbcDateFormat();	            		
	            		value = df.format(vDate);
	               } 
	               catch (ParseException e)
	               {
	            	   // Only values that fail the display format reach this check. A value that
	            	   // parses as a JDBC date is kept as typed. This parse is not made strict.
	            	   try {
	            		   //test if the  input value matches the JDBCDateFormat 
	            		   DateFormat df = AttributeUtility.getJdbcDateFormat();
	            		   df.parse( value );            		       		   
	            	   } catch (ParseException  e1) {
	            		   throw new ValueTypeFormatException(objectType, attribute, valueType, value);
	            	   }
	            	   
	               }            	
            	} else if (AttributeBindType.TIME.getFriendlyName().equalsIgnoreCase(valueType)){	 
		               try {
		            	    // Time values are read with seconds and a 24-hour clock, and no year
		            	    // fix is applied because there is no date part.
		            	    DateFormat displayDF = DateUtil.getDisplayTimeFormat(localizer.getLocale(), true, true);
		            		displayDF.setLenient(false);
		            		Date vDate = displayDF.parse(value);
		            		DateFormat df = AttributeUtility.getJdbcTimeFormat();
		            		value = df.format(vDate);
		               } catch (ParseException e) {
		            	   throw new ValueTypeFormatException(objectType, attribute, valueType, value);
		               }           	   
            } else if (AttributeBindType.TIMESTAMP.getFriendlyName().equalsIgnoreCase(valueType)){
            	   DateFormat displayDF = null;
            	   try {
            		   // Timestamps are read with seconds and a 24-hour clock before being written
            		   // in the JDBC date-time format.
            		   displayDF = getDisplayDateTimeFormat(localizer.getLocale(), true, true);
            		   value = convertJDBCDFValue(value, displayDF);
            	   } catch (ParseException e) {
            		   throw new ValueTypeFormatException(objectType, attribute, valueType, value);
            	   }
            } else
            
            if ("ISODate".equalsIgnoreCase(valueType)) {
            		try{
            			DateFormat displayDF = getDisplayDateFormat( localizer.getLocale() );	                	
    	        		displayDF.setLenient(false);
    	        		Date vDate = displayDF.parse( value );
    	        		vDate = DateUtil.fixYear(vDate);
    	        		// ISO dates are always written as four-digit year, two-digit month and
    	        		// two-digit day, whatever the locale.
    	        		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
    	        		value = df.format(vDate);
    	        	
    				} catch (ParseException e) {
    					throw new ValueTypeFormatException(objectType,attribute,valueType,value);
    				}
            
            	} else if ("UnicenterDate".equalsIgnoreCase(valueType)){
            		try
	               {
	                	DateFormat displayDF = getDisplayDateFormat(localizer.getLocale());
	            		displayDF.setLenient(false);
	            		Date vDate = displayDF.parse( value );
	            		vDate = DateUtil.fixYear(vDate);
	            		
	            		value = UnicenterDate.toString(vDate);// the string is formatted as NativeAPI UnicenterDate
	               } 
	               catch (ParseException e)
	               {
	                  throw new ValueTypeFormatException(objectType,attribute,valueType,value);
	               } 
            }
         } 
      }

      return value;
   }

   /**
    * The display format passed in is made strict here, which changes that DateFormat object for
    * the caller too.
    */
   private static String convertJDBCDFValue(String value, DateFormat displayDF) throws ParseException{
		   displayDF.setLenient(false);
		   Date vDate = displayDF.parse( value );
		   vDate = DateUtil.fixYear(vDate);
		   DateFormat df = AttributeUtility.getJdbcDateTimeFormat();
		   value = df.format(vDate);
		   return value;
   }
	/**
    * Converts the stored format of an attribute value into the format
    * displayed in the browser.
    * 
    * @param env          the environment
    * @param localizer    the localizer giving the browser locale
    * @param objectType   the type of the object which is
    * @param attribute    the attribute name
    * @param value        the stored value
    * 
    * @return The converted value, or the value unchanged if it can't be converted.
    */
	public static String convertInternalValue(ImsEnvironment env, Localizer localizer, ObjectType objectType, String attribute, String value) {
		// Any value that fails to parse for its type is returned unchanged rather than raising an
		// error. This makes the method the lenient counterpart of convertBrowserValue.
		AttributeDetails attr = getAttributeDetails(env, objectType, attribute);

		if (attr != null) {
			String valueType = attr.getValueType();
			
			if (valueType != null) {
				if ("Integer".equalsIgnoreCase(valueType)) {
					try {
						// "normalize" the string value by converting from String to long and back to String
						long l = Long.parseLong(value);
						return String.valueOf(l);
					} catch (NumberFormatException e) {
					}
				} else if ("Number".equalsIgnoreCase(valueType)) {
					try {
						// the stored string value is parsed with the default locale
						Number vNumber = NumberFormat.getNumberInstance().parse(value);

						// we want the string value in the browser to be of the form expected
						// for this locale
						NumberFormat nf = NumberFormat.getNumberInstance(localizer.getLocale());
						return nf.format(vNumber);
					} catch (ParseException e) {
					}
				} else if ("Date".equalsIgnoreCase(valueType)) {
					try {
						DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);	
						//create the simple date format 
		                if(df instanceof SimpleDateFormat){
		                	String pattern = ((SimpleDateFormat)df).toPattern();
		                	// The year is widened only when the pattern lacks "yyyy", so a pattern
		                	// that already has four-digit years is used as it is.
		                	if(pattern.indexOf("yyyy")==-1){
		                		SimpleDateFormat sdf  = new SimpleDateFormat(pattern.replaceAll("yy", "yyyy"));
		                		df=sdf;
		                	}
		                }
		                // Strict parsing rejects out-of-range parts, such as month 13, instead of
		                // rolling them into the next year. An unparseable stored value is then
		                // shown unchanged.
		                df.setLenient(false);
						Date vDate = df.parse( value );
						DateFormat displayDF = getDisplayDateFormat( localizer.getLocale() );
						return displayDF.format( vDate );
	
					} catch (ParseException e) {
					}
				} else if (AttributeBindType.JDBC_DATE.getFriendlyName().equalsIgnoreCase(valueType)){
					try 
					{
						DateFormat df = AttributeUtility.getJdbcDateFormat();
						df.setLenient(false);
						Date vDate = df.parse( value );
						//converting to display format
						DateFormat displayDF = getDisplayDateFormat( localizer.getLocale() );
						return displayDF.format( vDate );
					} catch(ParseException e) {
						
					}
				} else if (AttributeBindType.TIME.getFriendlyName().equalsIgnoreCase(valueType)){
					try 
					{
						DateFormat df = AttributeUtility.getJdbcTimeFormat();
						df.setLenient(false);						
						Date vDate = df.parse(value);
						DateFormat displayDF = DateUtil.getDisplayTimeFormat(localizer.getLocale(), true, true);
						return displayDF.format(vDate);
					} catch(ParseException e) {
						
					}
				} else if (AttributeBindType.TIMESTAMP.getFriendlyName().equalsIgnoreCase(valueType)){
					try{
						DateFormat df = AttributeUtility.getJdbcDateTimeFormat();
						df.setLenient(false);
						Date vDate = df.parse(value);
						DateFormat displayDF = getDisplayDateTimeFormat( localizer.getLocale(), true, true);
						return displayDF.format(vDate);
					} catch(ParseException e){
					}
				} else if ("ISODate".equalsIgnoreCase(valueType)) {
					
					try 
					{
						DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
						df.setLenient(false);
						Date vDate = df.parse( value );
						DateFormat displayDF = getDisplayDateFormat( localizer.getLocale() );
						return displayDF.format( vDate );
					} catch(ParseException e) {
						
					}
					
				} else if ("UnicenterDate".equalsIgnoreCase(valueType)) {
					try {
						Date vDate = UnicenterDate.valueOf(value); // value expected as UcDate
						DateFormat displayDF = getDisplayDateFormat( localizer.getLocale() );
						return displayDF.format( vDate );
					} catch(ParseException e) {
					}
				} 
			}
		}
		
		return value;
	}
	
	 /**
     * Returns the date format for displaying dates in the browser.
     * @return The display date format.
     */
    public static DateFormat getDisplayDateFormat(Locale locale) {
        return DateUtil.getDisplayDateFormat(locale);
    }

	/** Tag is the String used as a substitute for a particular field
	 *  in mails and such that the system needs to substitute with 
	 *  data for a specific object or subject
	 * @param tag the tag to check
	 * 
	 * @return true if the tag is valid; false if it is null or invalid.
	 */
	public static boolean validateTag(String tag) {
		// The tag must match as a whole: a letter or underscore followed by letters, digits or
		// underscores. "user_name1" passes, while "1abc", "a-b" and "" fail.
		if (tag==null) return false;
		
		//Valid regular expression for the tag string 
		//first character - A-Za-z or underscore
		//remaining characters -  A-Za-z0-9_ 
    	return tag.matches("[A-Za-z_][A-Za-z0-9_]*");
	}

	
	
	/**
	 * Replaces the objects in the list with the task session's subjects of the same
	 * unique name, or removes them for delete tasks.
	 * @param mos the list of managed objects or assignment properties
	 * @param taskSession the task session
	 */
	public static void refreshSubjects(java.util.List mos, TaskSession taskSession) {
		// A null task session leaves the list untouched.
		if(taskSession != null) {
			Map subjectMap = new HashMap();
			
			// Copy list to a map - key is subject UniqueName.  
			// If only one subject exists add this instead of all subjects  
			ManagedObject mo = taskSession.getSubject();
			// A single subject takes precedence, and the subjects list is consulted only when
			// there is no single subject. Subjects are matched to list entries by unique name.
			if(mo != null) {
				subjectMap.put(mo.getUniqueName(), mo);
			} else {
				Vector subjects = taskSession.getSubjects();
				if(subjects != null && !subjects.isEmpty()) {
					for(int i = 0; i < subjects.size(); i++) {
						mo = (ManagedObject)subjects.get(i);
						subjectMap.put(mo.getUniqueName(), mo);
					}
				}
			}

			// Nothing to refresh without subjects
			if(subjectMap.isEmpty()) return;
			
			// Determine if this is a delete task
			boolean isDelete = ActionType.DELETE.equals(taskSession.getTask().getActionType());

			// Refresh subjects in the list
			if(mos != null && !mos.isEmpty()) {
				// Entries are replaced in place, so the list must be mutable. For delete tasks,
				// matched entries are removed instead of replaced.
				for(int i = 0; i < mos.size(); i++) {
					ManagedObject result = null;
					Object o = mos.get(i);
					// Only ManagedObject and AssignmentProperties entries are matched; any other
					// element is left where it is.
					if(o instanceof ManagedObject)
						result = (ManagedObject)o;
					else if(o instanceof AssignmentProperties)
						result = ((AssignmentProperties)o).getObject();
					
					if(result != null) {
						ManagedObject updatedMO = (ManagedObject)subjectMap.get(result.getUniqueName());
						if(updatedMO != null) {//Match found
							if(isDelete) {
								//Remove for deletes
								mos.remove(i);
								// Stepping back one place makes the next iteration examine the
								// element that moved into the removed slot.
								i--;//Keep position the same as we removed one
							} else {
								// An AssignmentProperties entry keeps its wrapper and only its
								// object is swapped, so its other properties survive the refresh.
								if(o instanceof AssignmentProperties)
									((AssignmentProperties)o).setObject(updatedMO);
								else
									mos.set(i, updatedMO);
							}
							
							//Remove from map and break out if empty
							subjectMap.remove(updatedMO.getUniqueName());
							// Each subject is removed after its first match, so it replaces at
							// most one entry even if the list holds duplicates. The loop ends as
							// soon as every subject has been placed.
							if(subjectMap.isEmpty()) return;
						}
					}
				}
			}
		}
		
	}

	/**
	 * retrieve ManagedObject whose account endpoint resembles the data endpoint
	 * @param dummyMO the object carrying the account name and user friendly name
	 * @param loadAttributes whether all attributes are loaded
	 * @return the account object
	 * @throws Exception if the user has no account on the endpoint
	 */
	public static ManagedObject retrieveRealObject(ManagedObject dummyMO,  boolean loadAttributes) throws Exception {
		ManagedObject primaryObject=null;
		// The account is identified by two attributes of the placeholder object: the endpoint
		// unique name and the owning user's friendly name.
		String endpointHandle=dummyMO.getAttribute("%ACCOUNT_NAME%");
		String userName=dummyMO.getAttribute("%USER_FRIENDLY_NAME%");
		UserProvider userProvider=dummyMO.getImsEnvironment().getImsDirectory().getUserProvider();
		User user=userProvider.findUser(userName, null);
		Vector accounts=user.getAccounts(false, false);		

		Account targetAcct = null; 
		for (Object obj:accounts){
			Account account=(Account)obj;
			// The comparison is exact and case-sensitive, and the first account on a matching
			// endpoint wins.
			if(account.getEndPointUniqueName().equals(endpointHandle)){
				targetAcct=account;
				break;
			}
		}
		
		if(targetAcct==null){
			logger.error("The account does not exist on the endpoint system.");	
			throw new Exception("The account does not exist on the endpoint system.");	
		}
				
		ManagedObjectProvider<? extends ManagedObject> accountProvider=dummyMO.getImsEnvironment().getManagedObjectProvider(dummyMO.getObjectType());
		// Passing true supplies no rights collection, and passing false supplies an empty one. The
		// account is then fetched by its IAM handle through the provider for the placeholder's
		// object type.
		AttributeRightsCollection attributesColl = loadAttributes? null : new AttributeRightsCollection(); 
		primaryObject = accountProvider.getManagedObject(targetAcct.getIAMHandle().toString(), attributesColl);		
		
		return primaryObject;
	}

	/**
	 * Determine if an attribute is considered SqlDate
	 * @param attr the attribute details
	 * @return true for JDBC date and timestamp value types
	 */
    public static boolean isSqlDate(AttributeDetails attr){
    	boolean sqlDate=false;
    	if (attr!=null) {
    		String valueType = attr.getValueType();
			// Unlike the conversion methods, this comparison is case-sensitive, and TIME values
			// are not counted.
			if (valueType!=null && (valueType.equals(AttributeBindType.JDBC_DATE.getFriendlyName()) ||
					valueType.equals(AttributeBindType.TIMESTAMP.getFriendlyName())))
				sqlDate=true;
    	}
    	
    	return sqlDate;
    }
    

	/**
	 * Returns the date format for displaying date time in the browser.
	 * @return The display date time format.
	 */
	public static DateFormat getDisplayDateTimeFormat(Locale locale, boolean  isDisplaySeconds,  boolean  is24HTimeFormat) {
		return DateUtil.getDisplayDateTimeFormat(locale, isDisplaySeconds, is24HTimeFormat);
	}
	
	/**
	 * Returns the time format for displaying dates in the browser.
	 * @return The display time format.
	 */
	public static DateFormat getDisplayTimeFormat(Locale locale, boolean isDisplaySeconds, boolean is24HTimeFormat){
		return DateUtil.getDisplayTimeFormat(locale, isDisplaySeconds, is24HTimeFormat);
	}
	
	   /**
	    * Gets the configured set of operators
	    * 
	    * @param strAllowedOperatorsMask mask of operations set for an Attribute
	    * @return The allowed comparison operators, or the well known set if the mask is not a number.
	    */
	   public static Fields getOperators(String strAllowedOperatorsMask)
	   {
		   int allowedOperatorsMask = -1;
		   try {
			   // A null, empty or non-numeric mask throws NumberFormatException here, so the
			   // caller gets the full well known list instead of an empty one. Bits above 0x100
			   // are ignored.
			   allowedOperatorsMask = Integer.parseInt(strAllowedOperatorsMask);
		   } catch (NumberFormatException nfe) {
			   logger.error("Invalid operator mask.  Sending default operators list");
			   
			   return getOperators();
		   }
		   
	      Localizer localizer = Localizer.getInstance();
	      Fields    fields    = new Fields();
	      
	      // Each bit of the mask enables one operator, in the same order as the operators array:
	      // 0x01 EQUALS, 0x02 NOT_EQUAL_TO, 0x04 GREATER_THAN, 0x08 GREATER_THAN_OR_EQUAL, 0x10
	      // LESS_THAN, 0x20 LESS_THAN_OR_EQUAL, 0x40 STARTSWITH, 0x80 CONTAINS and 0x100 ENDSWITH.
	      // A mask of "5" (0x01|0x04) gives EQUALS and GREATER_THAN, "-1" gives all nine, and "0"
	      // gives an empty Fields.
	      if((allowedOperatorsMask & 0x01) ==0x01) {
          String value   = OperatorType.EQUALS.getFriendlyName();
          String display = localizer.getLocalizedString(ResourceUtil.getKeyForOperatorType("global.operator",OperatorType.EQUALS)); 
          
          fields.addField(value,display);
	      }

	      if((allowedOperatorsMask & 0x02) ==0x02) {
          String value   = OperatorType.NOT_EQUAL_TO.getFriendlyName();
          String display = localizer.getLocalizedString(ResourceUtil.getKeyForOperatorType("global.operator",OperatorType.NOT_EQUAL_TO)); 
          
          fields.addField(value,display);
	      }

	      if((allowedOperatorsMask & 0x04) ==0x04) {
          String value   = OperatorType.GREATER_THAN.getFriendlyName();
          String display = localizer.getLocalizedString(ResourceUtil.getKeyForOperatorType("global.operator",OperatorType.GREATER_THAN)); 
          fields.addField(value,display);
	      }

	      if((allowedOperatorsMask & 0x08) == 0x08) {
          String value   = OperatorType.GREATER_THAN_OR_EQUAL.getFriendlyName();
          String display = localizer.getLocalizedString(ResourceUtil.getKeyForOperatorType("global.operator",OperatorType.GREATER_THAN_OR_EQUAL)); 
          fields.addField(value,display);
	      }

	      if((allowedOperatorsMask & 0x10) == 0x10) {
	         String value   = OperatorType.LESS_THAN.getFriendlyName();
	         String display = localizer.getLocalizedString(ResourceUtil.getKeyForOperatorType("global.operator",OperatorType.LESS_THAN)); 
	         fields.addField(value,display);
	      }

	      if((allowedOperatorsMask & 0x20) ==0x20) {
	         String value   = OperatorType.LESS_THAN_OR_EQUAL.getFriendlyName();
	         String display = localizer.getLocalizedString(ResourceUtil.getKeyForOperatorType("global.operator",OperatorType.LESS_THAN_OR_EQUAL)); 
	         fields.addField(value,display);
	      }

	      if((allowedOperatorsMask & 0x40) ==0x40) {
	         String value   = OperatorType.STARTSWITH.getFriendlyName();
	         String display = localizer.getLocalizedString(ResourceUtil.getKeyForOperatorType("global.operator",OperatorType.STARTSWITH)); 
	         fields.addField(value,display);
	      }

	      if((allowedOperatorsMask & 0x80) ==0x80) {
	         String value   = OperatorType.CONTAINS.getFriendlyName();
	         String display = localizer.getLocalizedString(ResourceUtil.getKeyForOperatorType("global.operator",OperatorType.CONTAINS)); 
	         fields.addField(value,display);
	      }

	      if((allowedOperatorsMask & 0x100) ==0x100) {
	         String value   = OperatorType.ENDSWITH.getFriendlyName();
	         String display = localizer.getLocalizedString(ResourceUtil.getKeyForOperatorType("global.operator",OperatorType.ENDSWITH)); 
	         fields.addField(value,display);
	      }
	      
	      return fields;
	   }

}
