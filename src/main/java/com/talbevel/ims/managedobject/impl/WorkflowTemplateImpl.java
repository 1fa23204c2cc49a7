/*
 * Implements a workflow template as a JDBC-backed managed object. Each getter reads one named
 * attribute through getAttribute; if that throws SmApiException, it logs the error and returns
 * null instead of propagating. Process configuration lives in a linked-data section named
 * "Config", read either as a copied String map or as the PropertyDict itself. The constructors
 * only forward to JDBCManagedObject, and most of them fix the type to OBJECT_TYPE. duplicate and
 * createCopyAsNew build copies through the two constructors that take an explicit type.
 */
package com.talbevel.ims.managedobject.impl;

import com.talbevel.ims.managedobject.WorkflowTemplate;
import com.talbevel.llsdk6.imsapi.abstractinterface.usecase.UseCaseElement;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsimpl.jdbcmanagedobject.JDBCManagedObject;
import com.talbevel.llsdk6.imsimpl.jdbcmanagedobject.JDBCManagedObjectProvider;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class WorkflowTemplateImpl extends JDBCManagedObject implements WorkflowTemplate , UseCaseElement {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * One logger shared by all instances, named after the class's canonical name.
	 */
	static private Logger logger_= Logger.getLogger(WorkflowTemplateImpl.class.getCanonicalName());
	
	/**
	 * Name of the linked-data section that both configuration getters read.
	 */
	private static final String CONFIG_SECTION = "Config";
	
	/**
	 * Fixes the type to OBJECT_TYPE and passes no unique name or provider; the raw Map cast lets
	 * the wildcard-typed properties reach the base constructor.
	 */
	public WorkflowTemplateImpl(String env_oid, String dir_oid,
			Map<?, ?> properties, AttributeRightsCollection permissions) {
		super(OBJECT_TYPE, env_oid, dir_oid, (Map) properties, permissions);
	}
	   
    public WorkflowTemplateImpl(String env_oid, String dir_oid,
                    Map<?, ?> properties, AttributeRightsCollection permissions,
                    JDBCManagedObjectProvider<?> provider) {
            super(OBJECT_TYPE, env_oid, dir_oid, (Map) properties, permissions, (JDBCManagedObjectProvider) provider);
    }
    
    
    /**
     * Same as the first two constructors, but also hands a parent managed object to the base
     * class.
     */
    public WorkflowTemplateImpl(ManagedObject parent, String env_oid, String dir_oid,
                    Map<?, ?> properties, AttributeRightsCollection permissions) {
            super(parent, OBJECT_TYPE, env_oid, dir_oid, (Map)properties, permissions);
    }

    public WorkflowTemplateImpl(ManagedObject parent, String env_oid, String dir_oid,
                    Map<?, ?> properties, AttributeRightsCollection permissions,
                    JDBCManagedObjectProvider<?> provider) {
            super(parent, OBJECT_TYPE, env_oid, dir_oid, (Map)properties, permissions, (JDBCManagedObjectProvider) provider);
    }
    
	/**
	 * These variants also pass a unique name through to the base class.
	 */
	public WorkflowTemplateImpl(String env_oid, String dir_oid,
			String uniqueName, Map<?, ?> properties,
			AttributeRightsCollection permissions) {
		super(OBJECT_TYPE, env_oid, dir_oid, uniqueName, (Map)properties, permissions);
	}

	public WorkflowTemplateImpl(String env_oid, String dir_oid,
			String uniqueName, Map<?, ?> properties,
			AttributeRightsCollection permissions, JDBCManagedObjectProvider<?> provider) {
		super(OBJECT_TYPE, env_oid, dir_oid, uniqueName, (Map) properties, permissions, (JDBCManagedObjectProvider) provider);
	}

	/**
	 * Unlike the others, this constructor and the next take the object type from the caller, which
	 * lets the copy methods keep the source's type.
	 */
	public WorkflowTemplateImpl(ObjectType type, String envOid, String dirOid,
			String uniqueName, Map<?, ?> properties,
			AttributeRightsCollection permissions, JDBCManagedObjectProvider<WorkflowTemplate> provider) {
		super(type, envOid, dirOid, uniqueName, (Map) properties, permissions, provider);
	}

	public WorkflowTemplateImpl(ObjectType type, String envOid, String dirOid,
			Map<?, ?> properties,
			AttributeRightsCollection permissions, JDBCManagedObjectProvider<WorkflowTemplate> provider) {
		super(type, envOid, dirOid, (Map)properties, permissions, provider);
	}
	
	 /**
	  * Gives the name attribute's key as the one holding the friendly name.
	  */
	 protected String getFriendlyNameAttribute()
	    {
	         return ATTRIBUTE_NAME;
	    }
	 
	    /**
	     *
	     * @return a <code>String</code> representation of this WorkflowTemplateImpl friendly name value.
	     */
	    @Override
		public String getFriendlyName()
	    {
	        // A new template has no name yet: its friendly name is empty.
	        String name = getName();
	        return name == null ? "" : name;
	    }
	
   @Override
   public String getName()   
   {
        String ret = null;
        try 
        {
			// A thrown SmApiException is caught and logged below, so a failed read and an absent
			// attribute both come back as null; the other getters follow the same pattern.
			ret = getAttribute(ATTRIBUTE_NAME);
		} catch (SmApiException e) {
			logger_.error("getName()", e);
		}
        return ret;      
   }
   
   @Override
   public String getDescription()   
   {
        String ret = null;
        try 
        {
			ret = getAttribute(ATTRIBUTE_DESCR);
		} catch (SmApiException e) {
			logger_.error("getDescription()", e);
		}
        return ret;      
   }
    
   @Override
   public String getDefinitionId()   
   {
        String ret = null;
        try 
        {
			ret = getAttribute(ATTRIBUTE_DEFINITION_ID);
		} catch (SmApiException e) {
			logger_.error("getDefinitionId()", e);
		}
        return ret;      
   }
   
   @Override
   public String getProcessName()   
   {
        String ret = null;
        try 
        {
			ret = getAttribute(ATTRIBUTE_WFPROCESS_NAME);
		} catch (SmApiException e) {
			logger_.error("getProcessName()", e);
		}
        return ret;      
   }
     
   @Override
   public String getProcessType()   
   {
        String ret = null;
        try 
        {
			ret = getAttribute(ATTRIBUTE_WFPROCESS_TYPE);
		} catch (SmApiException e) {
			logger_.error("getProcessType()", e);
		}
        return ret;      
   }
   
   @Override
   public String getEventNames()   
   {
        String ret = null;
        try 
        {
			ret = getAttribute(ATTRIBUTE_EVENT_NAMES);
		} catch (SmApiException e) {
			logger_.error("getEventName()", e);
		}
        return ret;      
   }
   
   @Override
   public String getPrimaryObjectType()   
   {
        String ret = null;
        try 
        {
			ret = getAttribute(ATTRIBUTE_PRIMARY_OBJECT_TYPE);
		} catch (SmApiException e) {
			logger_.error("getPrimaryObjectType()", e);
		}
        return ret;      
   }
   
   @Override
   public Map<String,String> getProcessConfiguration()
   {
	   PropertyDict dict = null;
	   try {
		   // If this throws, dict stays null and the empty-map branch below is taken.
		   dict = getLinkedDataDict(CONFIG_SECTION);
	   } catch (SmApiException e) {
		   logger_.error("getProcessConfiguration() Failed to get LD section "+CONFIG_SECTION,e);
	   }
	   Map<String,String> props = null;
	   if (dict != null){
		   // Builds a fresh HashMap sized to the section, so the result does not share structure
		   // with the dictionary; each key is stored as its toString form with the value from
		   // getString. A section holding keys timeout and queue yields a two-entry map.
		   props = new HashMap<String,String>(dict.size());
		   for (Object keyObj:dict.keySet()){
			   String propname = keyObj.toString();
			   props.put(propname,dict.getString(propname));
		   }
	   }else{
		   // This empty map is immutable, unlike the HashMap branch, so callers must not add to
		   // the result when the section is missing or unreadable.
		   props = Collections.emptyMap();
	   }
	   return props;
   }
   
   @Override
   public PropertyDict getProcessConfigurationDict()   
   {
	   PropertyDict dict = null;
	   try {
		   dict = getLinkedDataDict(CONFIG_SECTION);
	   } catch (SmApiException e) {
		   logger_.error("getProcessConfiguration() Failed to get LD section "+CONFIG_SECTION,e);
	   }
	   // Unlike getProcessConfiguration, this returns null when the lookup throws.
	   return dict;
   }
         
    /**
     * persisted() chooses the constructor: a stored object passes getUniqueName along, while an
     * unsaved one is built without a unique name. Both copies start from the original property
     * table, permissions and provider, and then _updateFromOther brings across this object's
     * modified values.
     */
    @Override
	public Object duplicate() throws SmApiException {

        // Create a new container using values extracted from this WorkflowTemplateImpl
		WorkflowTemplateImpl retVal = (persisted()) ?
				new WorkflowTemplateImpl(_getObjectType(), _getEnvUniqueName(),//oid
						_getDirUniqueName(), getUniqueName(),
						_getOriginalHT(),_collectionFromPerms(),(JDBCManagedObjectProvider)_provider) :
							new WorkflowTemplateImpl(_getObjectType(), _getEnvUniqueName(),//oid
									_getDirUniqueName(), _getOriginalHT(),
									_collectionFromPerms(),(JDBCManagedObjectProvider)_provider);

        // Set modified values
		retVal._updateFromOther(this);

        // Return the new object
        return retVal;
    }

	/**
	 * Always uses the constructor without a unique name, whatever persisted() returns.
	 */
	@Override
	public Object createCopyAsNew() throws SmApiException {

		// Starts from the original property table and the same type, permissions and provider;
		// _copyFromSource then copies this object's values into the new one.
		WorkflowTemplateImpl retVal = new WorkflowTemplateImpl(_getObjectType(), _getEnvUniqueName(),//oid
										_getDirUniqueName(), _getOriginalHT(), 
										_collectionFromPerms(),(JDBCManagedObjectProvider)_provider);
		
		// copy values from this object into the new one
		retVal._copyFromSource( this);
		
		return retVal;
	}
}
