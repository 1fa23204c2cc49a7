package com.talbevel.ims.tabhandlers;

import com.talbevel.idmutils.Localizer;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.llsdk6.imsapi.metadata.AdapterDefinition;
import com.talbevel.llsdk6.imsapi.metadata.LogicalAttributeHandlerDefinition;
import com.talbevel.llsdk6.imsapi.plugin.PluginManager;
import com.talbevel.llsdk6.imsapi.provider.EnvironmentSettingsProvider;
import com.talbevel.llsdk6.imsapi.search.SearchExpression;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.SearchDepthType;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * The class used to handle the logical attribute handler definition search functionality
 */
public class LAHDefinitionSearchHandler extends SearchHandlerBase
{
	private static final long serialVersionUID = 5585967275053134248L;
	public static final String STANDARD_LOGICAL_ATTRIBUTE_HANDLER="page.adapter.standard_lah";
  
   private Organization _searchOrg = null;
   private SearchDepthType searchDepth = SearchDepthType.UNKNOWN;
   private SearchExpression _searchExpression = null;

   /**
    * filterData contains the information sent from the html page.
    *
    * This would normally be the populated fields in the Search tab of the page.
    */
   public Object search(HashMap filterData) throws Exception
   {
     // Three outcomes: a blank new definition on a create with CreateNew set, the subject's
     // definition or a copy of it when subject keys are present, otherwise every definition.
     Vector lahdefs=new Vector();
      if(_taskSession.getTask().getActionType() == ActionType.CREATE)
     {
         String createNew = (String)filterData.get("CreateNew");
         // CreateNew counts as set only for "1" or "true" in any letter case; a missing value
         // falls through to the subject checks.
         if ("1".equals(createNew) || "true".equalsIgnoreCase(createNew))
         {
           EnvironmentSettingsProvider esp = InternalServiceAccessor.getImsEnvironment(_taskSession.getIMSEnvironment())
           .getEnvironmentSettingsProvider();
           String lahname = "";
           String lahfriendlyname = "";
           ObjectType objType = ObjectType.UNKNOWN;
           Vector lattrs=new Vector();
           Hashtable pattrs=new Hashtable();
           Hashtable userprops=new Hashtable();

           // Gets the lah Type. This would be the name as it appears from.AdapterDefinition plugin.getName
           String createType = (String) filterData.get("CreateType");
           String lahClassname=null;
           if (createType != null)
           {
               ImsEnvironment env = InternalServiceAccessor.getImsEnvironment(_taskSession.getIMSEnvironment());
    
               PluginManager mgr = env.getPluginManager();
               // This returns the plugin definitions of this type.
               List plugins = mgr.getPlugins("LAH");
               // set proper class name here
               for (int i = 0; i < plugins.size(); i++)
               {
                  AdapterDefinition def = (AdapterDefinition) plugins.get(i);
                  // The match against plugin names is exact and case-sensitive, and the first
                  // matching LAH plugin wins.
                  if (createType.equals(def.getName()))
                 {   
                    lahClassname = def.getClassName();
                  break;
                 }
               }
           }
           // A CreateType that matches no LAH plugin, or is absent, gives an empty class name
           // rather than null.
           if(lahClassname == null)
           {
              lahClassname = "";
           }
        
           // Name, friendly name and type start empty or UNKNOWN, with empty attribute and
           // property collections.
           lahdefs.add(esp.createLAHDefinition(lahname, lahfriendlyname,lahClassname,objType,lattrs,pattrs,userprops));
           return lahdefs;
         }
      }
      if (TabHandlerHelper.containsSubjectKey(filterData))
      {
         TheContainer.logDebugMessage ("UserSearchHandler: Action is not create, but subject is set returning task");
         // If the user is going to copy a definition from a given one,
         // get the definition for the subject
         ManagedObject lahdef = getLAHDefFromSubject(filterData);

         String createCopy = (String) filterData.get("CreateCopy");
         if ("1".equals(createCopy) || "true".equalsIgnoreCase(createCopy))
         {
            // Add the new LAHDENITION - a copy.
           
              ManagedObject newLAHDef=(ManagedObject)lahdef.createCopyAsNew();
              // The copy replaces the task subject and is the only result returned.
              _taskSession.setSubject(newLAHDef);
              lahdefs.add(newLAHDef);
          
           
         }
         else
         {
            // On a create, a subject without CreateCopy is rejected with message 5100, carrying
            // the task's friendly name.
            if(_taskSession.getTask().getActionType() == ActionType.CREATE)
            {
               // Needs to be a copy create anything else would not make sense.
               TheContainer.logErrorMessage("Subject is set on a create without a copy");
               IMSException imsEx = new IMSException();
               Object params[] = {_taskSession.getTask().getFriendlyName()};
               imsEx.addUserMessage("5100",params);
               throw imsEx;
            }  
            lahdefs.add(lahdef);
         }

         return lahdefs;
      }
      else
      {
         // This method will return all the Logical Attribute Handler Definitions. ALL since no search by is provided.
         return findAllLAHDefinitions(filterData);
      }
   }

   /**
    * run a search for the Logical attribute handler definition object
    */
   private Vector findAllLAHDefinitions(HashMap filterData)
   throws Exception
   {
      TheContainer.logDebugMessage ("findAllLAHDefinitions - looking for logical attribute handler definitions....");
      // Get the EnvironmentSettingsProvider.
      EnvironmentSettingsProvider esp = InternalServiceAccessor.getImsEnvironment(_taskSession.getIMSEnvironment())
      .getEnvironmentSettingsProvider();
      // This returns a Vector of LogicalAttributeHandlerDefinitions.  
      // Return all the LAHdefinitions found to populate the table.
      return esp.getLogicalAttributeHandlerDefinitions();
   }

   /**
    *  Gets the LogicalAttributeHandlerDefinition from Subject which contains the information given in filterData hashmap
    */
   private LogicalAttributeHandlerDefinition getLAHDefFromSubject(HashMap filterData)
   throws Exception
   {
      String key = "";
      try
      {
         // Only keys starting with "Subject" are used, and when several exist the map's iteration
         // order decides which one is looked up.
         if (TabHandlerHelper.containsSubjectKey(filterData))
         {
            Set keys = filterData.keySet();
            Iterator iter = keys.iterator();
            while (iter.hasNext())
            {
               key = (String)iter.next();
               if (key.startsWith("Subject"))
               {
                  boolean isCopy = false;
                  String createCopy = (String) filterData.get("CreateCopy");
                  if ("1".equals(createCopy) || "true".equalsIgnoreCase(createCopy))
                  {
                     isCopy = true;
                  }
                  // Get the EnvironmentSettingsProvider
                  EnvironmentSettingsProvider esp =
                     InternalServiceAccessor.getImsEnvironment(_taskSession.getIMSEnvironment()).getEnvironmentSettingsProvider();
                  // "UniqueName" also ends with "Name", so it is caught by this branch; only OID
                  // keys reach the second branch, and both look up the same way.
                  if (key.endsWith("FriendlyName")|| key.endsWith("Name"))
                  {
                     return esp.getLogicalAttributeHandlerDefinition((String) filterData.get(key));
                  }
                  else if (key.endsWith("UniqueName")|| key.endsWith("OID"))
                  {
                     return esp.getLogicalAttributeHandlerDefinition((String) filterData.get(key));
                  }
               }
            }
            return null;
         }
         else
         {
            // Reached when filterData holds no subject key; raises message 5101 with no
            // parameters.
            IMSException imsEx = new IMSException();
            TheContainer.logErrorMessage("Copy logical attribute handler definition was requested, but subject data not specified");
            Object params[] = {};
            imsEx.addUserMessage("5101",params);
            throw imsEx;
         }
      }
      catch (NoSuchObjectException ex)
      {
         // A definition that cannot be found becomes message 5102, carrying the key and value that
         // were looked up.
         IMSException imsEx = new IMSException();
         TheContainer.logErrorMessage("Unable to copy logical attribute handler definition - logical attribute handler definition could not be found: key- " + key + " value " + (String) filterData.get(key));
         Object params[] = {key,(String) filterData.get(key)};
         imsEx.addUserMessage("5102",params);
         throw imsEx;
      }
   }

   public List getCreateTypes( ) throws Exception
   {         
      // The localized standard handler label comes first, then each LAH plugin name in the order
      // the plugin manager returns them.
      Vector createTypes = new Vector();

      // Add the Standard LAH
      createTypes.add(Localizer.getInstance().getLocalizedString(STANDARD_LOGICAL_ATTRIBUTE_HANDLER));

      // Add the plugin List
      ImsEnvironment env = InternalServiceAccessor.getImsEnvironment(_taskSession.getIMSEnvironment());

      PluginManager mgr = env.getPluginManager();

      List plugins = mgr.getPlugins("LAH");

      // set the plugin types

      for (int i = 0; i < plugins.size(); i++)
      {

         AdapterDefinition def = (AdapterDefinition) plugins.get(i);

         createTypes.add(def.getName());
      }

      return createTypes;
   }

}
