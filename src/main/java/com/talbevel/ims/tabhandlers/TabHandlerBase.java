/*
 * An abstract base for tab handlers that is set up from a TabHandlerContext and moves a tab's data
 * to and from flat string maps. initialize copies the tab, task session and config out of the
 * context, then applies every config entry to the handler as a bean property. getRawData and
 * updateRawData both walk the element tree that getSchema returns: reads build dotted keys, and
 * updates set attributes, call actions and apply remove, modify and add steps to list properties.
 * The base getSchema returns null, so both do nothing until a subclass supplies a schema. Screen
 * handlers are built on demand for each config property name and cached.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.idmutils.ImsPropertyUtils;
import com.talbevel.idmutils.MapUtil;
import com.talbevel.idmutils.xmlwriter.XSDWriter;
import com.talbevel.imapi.TabHandlerContext;
import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.imapi.impl.TabHandlerMetaDataContextImpl;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.DataNotFoundException;
import com.talbevel.ims.exception.TabDataNotFoundException;
import com.talbevel.ims.exception.TabNotFoundException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.tews6.SchemaAction;
import com.talbevel.ims.tews6.SchemaAdapter;
import com.talbevel.ims.tews6.SchemaAttribute;
import com.talbevel.ims.tews6.SchemaElement;
import com.talbevel.ims.tews6.SchemaHandlerAction;
import com.talbevel.ims.tews6.SchemaHelper;
import com.talbevel.ims.tews6.SchemaModKey;
import com.talbevel.ims.tews6.SchemaModKeyAdapter;
import com.talbevel.ims.tews6.SchemaModKeyBeanAdapter;
import com.talbevel.ims.tews6.SchemaModKeyObject;
import com.talbevel.ims.tews6.SchemaObject;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.exception.AttributeNotPresentException;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.metadata.Screen;
import com.talbevel.llsdk6.imsapi.metadata.Tab;
import com.talbevel.llsdk6.imsapi.objectadapter.ObjectAdapter;
import com.talbevel.llsdk6.imsapi.type.ActionType;

import java.io.InputStream;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public abstract class TabHandlerBase implements TabHandler
{
   private static final long serialVersionUID = 1588023160174985875L;

   /**
    * Set by initialize and null until then. The determine methods check it for null;
    * getScreenHandler passes it along when it builds a handler from a config property name.
    */
   protected PropertyDict _configProperties = null;

   /**
    * Tab tag from the context. updateRawDataSchema puts it into each error message it logs.
    */
   protected String _tagName = "";

   /**
    * Stays -1 until initialize copies the tab's execution order.
    */
   protected int _executionOrder = -1;

   protected TaskSession _taskSession = null;

   protected Tab _tab = null;

   protected Vector _screens = null;

   /**
    * Returned by getTHContext and used by getTHMDContext to build the metadata context.
    */
   private TabHandlerContext _context = null;

   /**
    * Both caches are transient. getScreenHandler recreates either cache when it is null.
    */
   private transient Hashtable _screenHandlerByPropName = new Hashtable();
   
   /**
    * When this holds a Screen under a property name, getScreenHandler builds the handler from that
    * Screen instead of from the config property with that name.
    */
   protected transient Hashtable _screenByPropName = new Hashtable();
   
   public final static String TABHANDLER_CATEGORY = "ims.tmt.tabhandler";

   /**
    * Shared by all handlers and logs under the TABHANDLER_CATEGORY name.
    */
   protected static Logger logger = Logger.getLogger(TABHANDLER_CATEGORY);

   /**
    * Must run before any method that reads _tab, _taskSession or _configProperties, because all of
    * them start out null.
    */
   public void initialize(TabHandlerContext context) throws Exception
   {
      _context = context;
      _tagName = context.getTabTag();
      _tab = context.getTab();
      _taskSession = context.getTaskSession();
      // Depends on _tab being assigned just above, and throws if the context gave a null tab.
      _executionOrder = _tab.getExecutionOrder();      
      _configProperties = context.getConfig();
      
      String key;
      String value;
      for ( Enumeration props = _configProperties.keys(); props.hasMoreElements(); )
      {
         key=(String)props.nextElement();
         value= _configProperties.getString(key,true);
         // Each config entry becomes a property of this handler, so a key that matches a setter on
         // a subclass configures it, in the order the dictionary enumerates its keys.
         ImsPropertyUtils.setProperty(this, key,value);
      }
   }

   public void setPrimaryTab(String name) throws Exception
   {}

   public void dataValidate() throws Exception
   {}
   
   public void securityValidate() throws Exception
   {}

   public void generateEvents() throws Exception
   {}
   
   /**
    * MapUtil.toMapOfMaps reshapes the flat data, and updateRawDataSchema expects nested Map values
    * for object, adapter and list elements. With no schema nothing changes.
    */
   public void updateRawData(HashMap data) throws TabNotFoundException, TabDataNotFoundException, DataNotFoundException,
         Exception
   {
      SchemaElement [] schema = getSchema(getTHMDContext());
      if ( schema != null )
         updateRawDataSchema(schema, "", this, MapUtil.toMapOfMaps(data));
   }

   public TabHandlerContext getTHContext()
   {
      return _context;
   }
   
   /**
    * Check the PropertyDictionary to determine if ShowSelfSubscribing exist.  If it does check to see if
    * it is selected.
    * @return if groups that the user subscribe to is included in the results
    */
   public boolean determineSelfSubscribing()
   {
      // Returns true only when the key is present and its value is exactly "1". A value of "0", a
      // missing key, a missing config or AttributeNotPresentException all give false.
      if ( _configProperties != null )
      {
         try
         {
            return ( _configProperties.containsKey(SHOWSELFSUBSCRIBING) &&  _configProperties.getString(SHOWSELFSUBSCRIBING).equals("1"));
         }
         catch (AttributeNotPresentException ex)
         {
            TheContainer.logDebugMessage("In group search handler SHOWSELFSUBSCRIBING is not present in config data.");
            return false; 
         }
      }
      return false;
   }

   /**
    * Check the PropertyDictionary to determine if ShowNonSelftSubscribing exist.  If it does check to see if
    * it is selected.
    * @return if groups that the user does not subscribe to is included in the results
    */
   public boolean determineNonSelfSubscribing()
   {
      // The default is true, the opposite of determineSelfSubscribing: a missing config, a missing
      // key or AttributeNotPresentException all give true. A present value is true only if it
      // equals "1", so "0" gives false.
      if ( _configProperties != null )
      {
         try
         {
            if ( !_configProperties.containsKey(SHOWNONSELFSUBSCRIBING))
               return true;
            return ( _configProperties.getString(SHOWNONSELFSUBSCRIBING).equals("1"));
         }
         catch (AttributeNotPresentException ex)
         {
            TheContainer.logDebugMessage("In group search handler SHOWNONSELFSUBSCRIBING is not present in config data.");
            return true; 
         }
      }
      return true;
      
   }

   
   public String getTagName()
   {
      return _tagName;
   }

   /**
    * Never returns null. It returns an empty Vector when there is no default screen handler or
    * that handler has no fields.
    */
   public Vector getFields() throws Exception
   {
      Vector fields = null;
      ScreenHandler screenHandler = getScreenHandler();
      if ( screenHandler != null )
         fields = screenHandler.getFields();

      if ( fields == null )
         fields = new Vector();

      return fields;
   }

   /**
    * Keys join element names with ".", and list items add "currentvalue" plus an index. Without a
    * schema the map is empty.
    */
   public HashMap getRawData() throws Exception
   {
      HashMap map = new HashMap();
      
      
      SchemaElement [] schema = getSchema(getTHMDContext());
      if ( schema != null )
         getRawDataSchema(schema, "", this, map);
         
      return map;
   }

   private transient TabHandlerMetaDataContext _metaDataContext = null;

   /**
    * Built once from the handler context. Because the field is transient, it is null after
    * deserialization and is rebuilt on the next call.
    */
   public TabHandlerMetaDataContext getTHMDContext()
   {
      if ( _metaDataContext == null )
         _metaDataContext = new TabHandlerMetaDataContextImpl(getTHContext());
      return _metaDataContext;
   }

   /**
    * Get the name of the default screen of this tab handler.
    * 
    * @return the name of the default screen of this tab handler.
    */
   protected String getDefaultScreenTagConfigPropertyName()
   {
      // The base returns null, so getScreenHandler() yields null and getFields returns an empty
      // Vector unless a subclass names a screen property.
      return null;
   }

   public ScreenHandler getScreenHandler() throws Exception
   {
      return getScreenHandler(getDefaultScreenTagConfigPropertyName());
   }

   /**
    * Looks in the handler cache first, then in the Screen map, and only then builds the handler
    * from the config property. Only non-null handlers are cached, so a failed build is tried again
    * on the next call.
    */
   public ScreenHandler getScreenHandler(String configPropertyName) throws Exception
   {
      if ( configPropertyName == null )
         return null;

      // Both caches are transient, so after deserialization they are null and are recreated here
      // before use.
      if ( _screenHandlerByPropName == null )
         _screenHandlerByPropName = new Hashtable();
      if ( _screenByPropName == null )
         _screenByPropName = new Hashtable();

      ScreenHandler handler = (ScreenHandler) _screenHandlerByPropName.get(configPropertyName);
      if ( handler == null )
      {
         Screen screen = (Screen)_screenByPropName.get(configPropertyName);
         if ( screen != null )
            handler = TabHandlerHelper.createScreenHandler(screen, _taskSession);
         else
            handler = TabHandlerHelper.createScreenHandler(configPropertyName, _configProperties, _taskSession);
         if ( handler != null )
            _screenHandlerByPropName.put(configPropertyName, handler);
      }
      if ( handler != null )
      {
         // Runs on every return, cached handlers included, so the handler always points back at
         // this tab handler.
         handler.setTabHandler(this);
         // Only the "CopySearchScreen" property gets the admin task's scope security type. Search
         // handlers under any other name are left as they are.
         if ( handler instanceof SearchHandler && COPY_SEARCH_SCREEN.equals(configPropertyName) ) 
            ((SearchHandler)handler).setScopeSecurityType( getTHContext().getAdminTask().getScopeSecurityType() );
      }
      return handler;
   }

   public SearchHandler getSearchHandler() throws Exception
   {
      // The cast throws ClassCastException if the handler stored under "SearchScreen" is not a
      // SearchHandler.
      return (SearchHandler)getScreenHandler(SEARCH_SCREEN);
   }

   public SearchHandler getSearchHandler(String objectType) throws Exception
   {
      // The object type is prepended to the search screen name, so "Org" gives "OrgSearchScreen"
      // and "Group" gives "GroupSearchScreen".
      return (SearchHandler)getScreenHandler(objectType + SEARCH_SCREEN);
   }
   
   /**
    * The default reports no events and returns a new empty Vector on each call.
    */
   public Vector getEventsGeneratedFromTab(TabHandlerMetaDataContext mdcontext) throws Exception
   {
      return new Vector();
   }

   public void entryValidate() throws Exception
   {}

   /**
    * A dynamic schema from getSchema is turned into XSD by SchemaHelper. Without one, the result
    * comes from the static template lookup.
    */
   public boolean genRawDataSchema(TabHandlerMetaDataContext mdcontext, XSDWriter writer, String namespace,
         String elementName, String schemaLocation) throws Exception
   {
      boolean ret;

      SchemaElement [] schema = getSchema(mdcontext);
      if ( schema != null )
         ret = SchemaHelper.genRawDataSchema(writer, namespace, elementName, schema, schemaLocation, this, false);
      else
         ret = genRawDataSchemaNonDynamic(mdcontext, writer, namespace, elementName, schemaLocation);
      
      return ret; 
   }

   /**
    * Returns true only when a template was included, and false marks the tab as unsupported for
    * TEWS.
    */
   protected boolean genRawDataSchemaNonDynamic(TabHandlerMetaDataContext mdcontext, XSDWriter writer, String namespace,
         String elementName, String schemaLocation) throws Exception
   {
      boolean ret = false;
      
      // The resource path is the class name with dots turned into slashes plus ".xsd", loaded
      // through the thread context class loader. For example,
      // com.talbevel.ims.tabhandlers.TabHandlerBase becomes
      // com/talbevel/ims/tabhandlers/TabHandlerBase.xsd. If it is absent, this returns false.
      InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(this.getClass().getName().replace('.', '/') + ".xsd");
      if ( in != null )
      {
         writer.includeXsd(in, namespace, elementName, schemaLocation);
         ret = true;
      }
      else 
         TheContainer.logDebugMessage("No template file for '" + this.getClass().getName() + "' found.  Tab is not supported for TEWS.");
            
      return ret;
   }
   
   /**
    * Default capability flags: the base handler needs no stateful or nested TEWS and no admin
    * credentials.
    */
   public boolean requiresStatefulTEWS( TabHandlerMetaDataContext mdcontext )
   {
      return false;
   }
   
   public boolean requiresNestedTEWS( TabHandlerMetaDataContext mdcontext )
   {
      return false;
   }
   
   public boolean requiresAdminCredentials( TabHandlerMetaDataContext mdcontext )
   {
      return false;
   }
   
   public void nestedTaskSubmitted( TaskSession nestedTask )
   {
      
   }
   
   /**
    * The base handler reports that it generates no events from the primary tab and has no pending
    * changes.
    */
   public boolean generatesEventsFromPrimaryTab()
   {
      return false;
   }
   
   public boolean hasPendingChanges()
   {
      return false;
   }

   /**
    * Unlike getFields(), this overload does not consult a screen handler and always returns an
    * empty Vector.
    */
   public Vector getFields(TabHandlerMetaDataContext mdcontext) throws Exception
   {
      return new Vector();
   }

   /**
    * Returning null turns off getRawData, updateRawData and the dynamic XSD path. Subclasses
    * override this to enable them.
    */
   public SchemaElement[] getSchema(TabHandlerMetaDataContext mdcontext) throws Exception
   {
      return null;
   }

   /**
    * Recurses by element kind. Attributes are read through their introspection name but stored
    * under the element name. Objects recurse with the prefix fullname plus "." on the property
    * value. Lists write each item under an indexed prefix. Adapters write each adapter attribute.
    */
   private void getRawDataSchema(SchemaElement [] schema, String base, Object bean, Map map)
   {
      for ( int i=0; i<schema.length; ++i )
      {
         SchemaElement schemaElement = schema[i];
         String name = schemaElement.getName();
         String introspectionName = schemaElement.getIntrospectionName();
         String fullname = base + name;
         if ( schemaElement instanceof SchemaAttribute )
         {
            String value = ImsPropertyUtils.getPropertyAsString(bean, introspectionName);
            // Null attribute values are left out of the map entirely.
            if ( value != null )
               map.put(fullname, value);
         }
         else if ( schemaElement instanceof SchemaObject )
         {
            Object obj = ImsPropertyUtils.getProperty(bean, introspectionName);
            if ( obj != null )
               getRawDataSchema(((SchemaObject)schemaElement).getElements(), fullname + TabHandlerConstants.SEP, obj, map);
         }
         else if ( schemaElement instanceof SchemaModKey )
         {
            // The property must be a List; any other type throws ClassCastException.
            List list = (List)ImsPropertyUtils.getProperty(bean, introspectionName);
            if ( list != null )
            {
               SchemaModKeyAdapter smka = null;
               if ( schemaElement instanceof SchemaModKeyAdapter )
               {
                  smka = (SchemaModKeyAdapter)schemaElement;
                  // Metadata is loaded once, before the loop, because getAdapter and
                  // getAttributeNames are used for every item.
                  smka.loadMetaData(this);
               }
               
               int index = 0;
               for ( Iterator iter=list.iterator(); iter.hasNext(); )
               {
                  Object obj = iter.next();

                  if ( smka != null )
                  {
                     // The bean-adapter variant takes its adapter from the owning bean, while
                     // other adapters come from this handler. For an element named "members",
                     // items get the prefixes "members.currentvalue0.", "members.currentvalue1."
                     // and so on.
                     if ( smka instanceof SchemaModKeyBeanAdapter )
                        getRawDataAdapter(smka.getAdapter(bean), smka.getAttributeNames(), fullname + TabHandlerConstants.SEP + TabHandlerConstants.CURRENTVALUE + index++ + TabHandlerConstants.SEP, obj, map);
                     else
                        getRawDataAdapter(smka.getAdapter(this), smka.getAttributeNames(), fullname + TabHandlerConstants.SEP + TabHandlerConstants.CURRENTVALUE + index++ + TabHandlerConstants.SEP, obj, map);
                  }
                  else
                     getRawDataSchema(((SchemaModKeyObject)schemaElement).getElements(), fullname + TabHandlerConstants.SEP + TabHandlerConstants.CURRENTVALUE + index++ + TabHandlerConstants.SEP, obj, map);
               }
            }
         }
         else if ( schemaElement instanceof SchemaAdapter )
         {
            Object obj = ImsPropertyUtils.getProperty(bean, introspectionName);
            if ( obj != null )
            {
               // The adapter object is written under fullname plus ".", and its metadata is loaded
               // before the adapter and attribute names are requested.
               SchemaAdapter sa = (SchemaAdapter)schemaElement;
               sa.loadMetaData(this);
               getRawDataAdapter(sa.getAdapter(this), sa.getAttributeNames(), fullname + TabHandlerConstants.SEP, obj, map);
            }
         }
      }
   }

   /**
    * Unlike the attribute branch above, a null attribute value is stored as a null entry rather
    * than skipped.
    */
   private void getRawDataAdapter(ObjectAdapter adapter, String [] attributeNames, String base, Object obj, Map map)
   {
      for ( int i=0; i<attributeNames.length; ++i )
      {
         String attributeName = attributeNames[i];
         String value = adapter.getAttribute(obj, attributeName);
         map.put(base + attributeName, value);
      }
   }

   /**
    * The data map at each level is keyed by bare element name, not by fullname. fullname only
    * builds error messages and the base passed to the recursive call.
    */
   private void updateRawDataSchema(SchemaElement[] schema, String base, Object bean, Map data) throws Exception
   {
      for ( int i = 0; i < schema.length; ++i )
      {
         SchemaElement schemaElement = schema[i];
         String name = schemaElement.getName();
         String introspectionName = schemaElement.getIntrospectionName();
         String fullname = base + name;
         // Both action kinds fire only when the value is the String "true", in any case, so "TRUE"
         // fires and Boolean.TRUE does not.
         if ( schemaElement instanceof SchemaHandlerAction )
         {
            Object value = data.get(name);
            if ( value instanceof String && "true".equalsIgnoreCase((String)value) )
            {
               // Handler actions always run on this handler; for a nested bean, the bean is passed
               // as the argument.
               if (bean == this)
                  ImsPropertyUtils.invokeMethod(this, name);
               else 
                  ImsPropertyUtils.invokeMethod(this, name, bean);
            }
         }
         else if ( schemaElement instanceof SchemaAction )
         {
            Object value = data.get(name);
            if ( value instanceof String && "true".equalsIgnoreCase((String)value) )
               ImsPropertyUtils.invokeMethod(bean, name);
         }
         else if ( schemaElement instanceof SchemaAttribute )
         {
            Object value = data.get(name);
            // Only String values are set; values of other types are ignored.
            if ( value instanceof String )
               ImsPropertyUtils.setProperty(bean, introspectionName, value);
         }
         else if ( schemaElement instanceof SchemaObject )
         {
            Object value = data.get(name);
            if ( value instanceof Map )
            {
               // A missing property is logged and skipped, and the rest of the schema is still
               // processed.
               Object obj = ImsPropertyUtils.getProperty(bean, introspectionName);
               if ( obj != null )
                  updateRawDataSchema(((SchemaObject)schemaElement).getElements(), fullname + TabHandlerConstants.SEP, obj, (Map)value);
               else
                  TheContainer.logErrorMessage("Unable to find property \"" + fullname + "\" on tab \"" + _tagName + "\".");
            }
         }
         else if ( schemaElement instanceof SchemaAdapter )
         {
            Object value = data.get(name);
            if ( value instanceof Map )
            {
               Object obj = ImsPropertyUtils.getProperty(bean, introspectionName);
               if ( obj != null )
               {
                  SchemaAdapter sa = (SchemaAdapter)schemaElement;
                  sa.loadMetaData(this);
                  updateRawDataAdapter(sa.getAdapter(this), sa.getAttributeNames(), fullname + TabHandlerConstants.SEP, obj, (Map)value);
               }
               else
                  TheContainer.logErrorMessage("Unable to find property \"" + fullname + "\" on tab \"" + _tagName + "\".");
            }
         }
         else if ( schemaElement instanceof SchemaModKey )
         {
            Object value = data.get(name);
            if ( value instanceof Map )
            {
               if ( schemaElement instanceof SchemaModKeyAdapter )
               {
                  SchemaModKeyAdapter smko = (SchemaModKeyAdapter)schemaElement;
                  // Metadata must be loaded before the adapter is requested in the modify and add
                  // phases below.
                  smko.loadMetaData(this);
               }
               Map submap = (Map)value;
               Object obj = ImsPropertyUtils.getProperty(bean, introspectionName);
               if ( obj instanceof List )
               {
                  List list = (List)obj;
                  SchemaModKey smk = (SchemaModKey)schemaElement;
                  SchemaModKey.Factory factory = smk.getFactory(bean);

                  int j;
                  // Remove phase, skipped when isNoRemove is set. It reads "remove0", "remove1"
                  // and so on. Index 0 may be absent, the first absent index after 0 ends the
                  // phase, and the scan never passes submap.size()-1.
                  for ( j = 0; ! smk.isNoRemove() && j < submap.size(); ++j )
                  {
                     Map submap2 = (Map)submap.get(TabHandlerConstants.REMOVE + j);
                     if ( submap2 != null )
                     {
                        try
                        {
                           factory.remove(list, submap2);
                        }
                        catch ( NoSuchObjectException nsex )
                        {
                           // An entry the factory cannot find is logged and the phase moves on to
                           // the next index.
                           TheContainer.logErrorMessage("Unable to find object for \"" + fullname + TabHandlerConstants.SEP + TabHandlerConstants.REMOVE + j + "\" on tab \"" + _tagName + "\".");
                        }
                     }
                     else
                     {
                        if ( j > 0 )
                           break;
                     }
                  }

                  // Modify phase, skipped when isNoModify is set. "identifyN" locates an item
                  // through factory.find and "modifyN" holds its new values. Both must be present,
                  // otherwise index N counts as absent.
                  for ( j = 0; ! smk.isNoModify() && j < submap.size(); ++j )
                  {
                     Map submap2 = (Map)submap.get(TabHandlerConstants.IDENTIFY + j);
                     Map submap3 = (Map)submap.get(TabHandlerConstants.MODIFY + j);
                     if ( submap2 != null && submap3 != null )
                     {
                        try
                        {
                           // obj is reused here to hold the found item, and list.indexOf(obj)
                           // gives its position for the error-message base, for example
                           // "members.2".
                           obj = factory.find(list, submap2);
                           if ( schemaElement instanceof SchemaModKeyAdapter )
                           {
                              SchemaModKeyAdapter smka = (SchemaModKeyAdapter)schemaElement;
                              if ( schemaElement instanceof SchemaModKeyBeanAdapter )
                                 updateRawDataAdapter(smka.getAdapter(bean), smka.getAttributeNames(), fullname + TabHandlerConstants.SEP + list.indexOf(obj), obj, submap3);
                              else
                                 updateRawDataAdapter(smka.getAdapter(this), smka.getAttributeNames(), fullname + TabHandlerConstants.SEP + list.indexOf(obj), obj, submap3);
                           }
                           else
                           {
                              SchemaModKeyObject smko = (SchemaModKeyObject)schemaElement;
                              updateRawDataSchema(smko.getElements(), fullname + TabHandlerConstants.SEP + list.indexOf(obj), obj, submap3);
                           }
                        }
                        catch ( NoSuchObjectException nsex )
                        {
                           TheContainer.logErrorMessage("Unable to find object for \"" + fullname + TabHandlerConstants.SEP + TabHandlerConstants.IDENTIFY + j + "\" on tab \"" + _tagName + "\".");
                        }
                     }
                     else
                     {
                        if ( j > 0 )
                           break;
                     }
                  }

                  // Add phase, which has no flag to skip it. Each "addN" map goes to
                  // factory.create, which returns the created objects.
                  for ( j = 0; j < submap.size(); ++j )
                  {
                     Map submap2 = (Map)submap.get(TabHandlerConstants.ADD + j);
                     if ( submap2 != null )
                     {
                        Collection addedObjects = factory.create(list, submap2);
                        // When the factory reports one-phase creation, the created objects get no
                        // further updates here. Otherwise the same add map is applied to each one
                        // through the adapter or the nested schema.
                        if (!factory.isCreateOnePhase())
                        {
                           for ( Iterator k = addedObjects.iterator(); k.hasNext(); )
                           {
                              obj = k.next();
                              if ( obj != null )
                              {
                                 if ( schemaElement instanceof SchemaModKeyAdapter )
                                 {
                                    SchemaModKeyAdapter smka = (SchemaModKeyAdapter)schemaElement;
                                    if ( schemaElement instanceof SchemaModKeyBeanAdapter )
                                       updateRawDataAdapter(smka.getAdapter(bean), smka.getAttributeNames(), fullname + TabHandlerConstants.SEP + list.indexOf(obj), obj, submap2);
                                    else
                                       updateRawDataAdapter(smka.getAdapter(this), smka.getAttributeNames(), fullname + TabHandlerConstants.SEP + list.indexOf(obj), obj, submap2);
                                 }
                                 else
                                 {
                                    SchemaModKeyObject smko = (SchemaModKeyObject)schemaElement;
                                    updateRawDataSchema(smko.getElements(), fullname + TabHandlerConstants.SEP + list.indexOf(obj), obj, submap2);
                                 }
                              }
                              else
                                 TheContainer.logErrorMessage("Unable to create object for \"" + fullname + TabHandlerConstants.SEP + TabHandlerConstants.ADD + j + "\" on tab \"" + _tagName + "\".");
                           }
                        }
                     }
                     else
                     {
                        if ( j > 0 )
                           break;
                     }
                  }
               }
               else 
                  TheContainer.logErrorMessage("Unable to find List property \"" + fullname + "\" on tab \"" + _tagName);
            }
         }
      }
   }

   /**
    * Only keys that are present are applied, and absent ones leave the attribute unchanged. The
    * cast throws ClassCastException if a value is not a String.
    */
   private void updateRawDataAdapter(ObjectAdapter adapter, String [] attributeNames, String base, Object obj, Map data)
   {
      for ( int i=0; i<attributeNames.length; ++i )
      {
         String attributeName = attributeNames[i];
         String value = (String)data.get(attributeName);
         if ( value != null )
            adapter.setAttribute(obj, attributeName, value);
      }
   }

   /**
    * The default gives a new, empty rights collection.
    */
   public AttributeRightsCollection getAttributeRightsCollection(TabHandlerMetaDataContext mdcontext) throws Exception
   {
      return new AttributeRightsCollection();
   }

   /**
    * Config keys read by the two determine methods.
    */
   public static final String SHOWSELFSUBSCRIBING = "ShowSelfSubscribing";
   
   public static final String SHOWNONSELFSUBSCRIBING = "ShowNonSelfSubscribing";

   /**
    * The name of a Profile Screen
    */
   public static final String PROFILE_SCREEN = "Screen";

   /**
    * The name of a List Screen
    */
   public static final String LIST_SCREEN = "ListScreen";

   /**
    * The name of a Search Screen
    */
   public static final String SEARCH_SCREEN = "SearchScreen";

   /**
    * The not standard name of a Search Screen used by copy task
    */
   public static final String COPY_SEARCH_SCREEN = "CopySearchScreen";
   
   /**
    * Check whether current task is of the actionType.
    */
   public boolean isTask(ActionType actionType)
   {
      // Any exception along the chain, including a null _taskSession before initialize, returns
      // false. Action types are compared by identity.
      try
      {
         return _taskSession.getTSContext().getTask().getActionType() == actionType;
      }
      catch (Exception e)
      {
         return false;
      }
   }
   
   /** display list values**/
   private AssignmentCollection assignmentCollection;
   
   /**
    * This function return the assignment collection that was previously added for dis-playing the list values.
    */
   public AssignmentCollection getListDisplayCurrentlyValues()
   {
      // Returns null until assignListDisplayCurrentlyValues has been called.
      return this.assignmentCollection;
   }
   
   /**
    * assign the assignment collection which would be used to display the list
    */
   public void assignListDisplayCurrentlyValues(AssignmentCollection ac)
   {
      // Replaces any collection assigned earlier; null is accepted.
      this.assignmentCollection = ac;
   }
   
   /**
    * An empty hook for subclasses.
    */
   public void updateAssignedListDisplayResources() throws Exception
   {}
}
