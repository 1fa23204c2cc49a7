/*
 * Maps between physical attributes of managed objects and logical attributes, whose names are
 * wrapped in "|", by dispatching to per-environment handler definitions held by the adapters
 * configuration. Lookups first pick the definitions for an IMS environment, then narrow them by
 * object type and by which logical names appear in screen fields, explicit attribute sets or the
 * object itself. Each conversion, validation or initialization call runs the matching adapters in
 * turn, merges every failure into one IMSException and throws it only at the end, so one failing
 * adapter does not stop the others. startUp must run before any lookup, since it fetches the
 * configuration and registers for environment events. Handler and environment changes are relayed
 * to registered change listeners.
 */
package com.talbevel.ims.businessprocess;

import com.talbevel.imapi.LogicalAttributeAdapter;
import com.talbevel.imapi.LogicalAttributeContext;
import com.talbevel.imapi.OrgSelectorAdapter;
import com.talbevel.imapi.impl.LogicalAttributeContextImpl;
import com.talbevel.ims.LogicalAttributeDef;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.bootstrap.AdaptersConfigService;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.llsdk6.imsapi.metadata.AttributeRight;
import com.talbevel.llsdk6.imsapi.metadata.LogicalAttributeHandlerDefinition;
import com.talbevel.llsdk6.imsapi.metadata.ScreenField;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.PermissionType;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * This internal service converts physical attributes to logical attributes and the reverse.
 * 
 */
public class LogicalAttributeServiceImpl extends LogicalAttributeService implements EnvironmentListener
{
	/**
	 * Listeners told of any handler or environment change; nothing here removes them, and a
	 * listener added twice is notified twice.
	 */
	private List changeListeners = new Vector();

	/**
	 * Source of handler definitions keyed by environment; null until startUp runs, so every lookup
	 * depends on startUp having been called first.
	 */
	private AdaptersConfigService adaptersConfig;
	
	// Logical attribute names start and end with this marker
	public static String ATTRIBUTELOGICAL = "|";

    /**
     * Does no setup; the configuration and the environment registration are both done in startUp.
     */
    public LogicalAttributeServiceImpl() throws Exception
    {
    }

    public void startUp() throws Exception
    {
        TheContainer.logInfoMessage("Ims service " + getName() + " Attempt to Start ...");

    	adaptersConfig = InternalServiceAccessor.getAdaptersConfigService();
    	// Registering here is what makes startEnvironment and stopEnvironment relay environment
    	// events to the change listeners.
    	InternalServiceAccessor.getEnvironmentService().addListener(this);

		TheContainer.logInfoMessage("Service " + getName() + " has started"); 
    }
    
    /**
     * Shutdown the logical attribute service
     */
    public void shutdown() throws Exception
    {
    	// Unregisters so environment events stop reaching this service; the configuration
    	// reference is kept, so lookups still work afterwards.
    	InternalServiceAccessor.getEnvironmentService().removeListener(this);

		TheContainer.logInfoMessage("Internal service " + getName() + " shuts down");
    }

    public Vector getLogicalAttributesByImsEnv(String imsEnv)
    {
    	// An unknown environment gives a fresh empty Vector rather than null, so callers can
    	// iterate the result directly.
    	if(adaptersConfig.getLogicalAttributeDefs().containsKey(imsEnv)) {
    		return (Vector)adaptersConfig.getLogicalAttributeDefs().get(imsEnv);
    	}
    	else {
    		return new Vector();
    	}
    }

    /*
     * @see com.talbevel.ims.businessprocess.LogicalAttributeService#updateAttributeVector(java.util.Vector, java.util.Vector, com.talbevel.llsdk6.imsapi.type.ObjectType, java.lang.String)
     */
    public void updateAttributeVector(Vector attributes, Vector fields, ObjectType objectType, String envOID) throws Exception
    {
        // Only definitions of this environment whose object type is the same instance as
        // objectType are considered.
        Iterator iterator = getLogicalAttributeDefsByObjectType(envOID, objectType).iterator();
    	while(iterator.hasNext()) {
    		LogicalAttributeDef laDef = (LogicalAttributeDef) iterator.next();
    		
            // A definition qualifies when, if fields are given, one of its logical names is bound
            // to a non-screen-logical field, and one of its logical names is already in
            // attributes. Because attributes grows inside this loop, a later definition can match
            // on a name an earlier one just added. Example: fields null, attributes [|phone|], a
            // definition with logical |phone| and physical tel gives [|phone|, tel].
            if((fields == null || isHandlerForFields(laDef, fields)) && isHandlerForAttributes(laDef, attributes)) {
            	
                // Logical names are appended before physical ones, each only if not present, so
                // existing entries keep their order and no added name is duplicated.
                Iterator iterator1 = laDef.getLogicalAttributes().values().iterator();
            	while(iterator1.hasNext()) {
            		String attr = (String) iterator1.next();
            		if(!attributes.contains(attr))
            			attributes.add(attr);
            	}
            	
                Iterator iterator11 = laDef.getPhysicalAttributes().values().iterator();
            	while(iterator11.hasNext()) {
            		String attr = (String) iterator11.next();
            		if(!attributes.contains(attr))
            			attributes.add(attr);
            	}
            }
    	}
    }
    
    /* 
     * @see com.talbevel.ims.businessprocess.LogicalAttributeService#updateAttributeRightsCollection(com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection, java.util.Vector, com.talbevel.llsdk6.imsapi.type.ObjectType, java.lang.String)
     */
    public AttributeRightsCollection updateAttributeRightsCollection(AttributeRightsCollection arc, Vector fields, ObjectType objectType, String envOID) throws Exception
    {
        // The keys of the rights collection play the role of the attribute list when deciding
        // which definitions match.
        Collection attributes = arc.getCollection().keySet();
        Iterator iterator = getLogicalAttributeDefsByObjectType(envOID, objectType).iterator();
    	while(iterator.hasNext()) {
    		LogicalAttributeDef laDef = (LogicalAttributeDef) iterator.next();
    		
            // Same qualifying rule as updateAttributeVector, but every logical and physical name
            // of a match gets a READWRITE right, without first checking whether an entry already
            // exists.
            if((fields == null || isHandlerForFields(laDef, fields)) && isHandlerForAttributes(laDef, attributes)) {
                Iterator iterator1 = laDef.getLogicalAttributes().values().iterator();
            	while(iterator1.hasNext()) {
            		String attr = (String) iterator1.next();
                    arc.addEntry(new AttributeRight(attr, PermissionType.READWRITE));
            	}
            	
                Iterator iterator11 = laDef.getPhysicalAttributes().values().iterator();
            	while(iterator11.hasNext()) {
            		String attr = (String) iterator11.next();
                    arc.addEntry(new AttributeRight(attr, PermissionType.READWRITE));
            	}
            }
    	}
    	
    	// Returns the collection it was given, now holding the added entries.
    	return arc;
    }
   
    public Vector getLogicalAttributeDefsByObjectType(String imsEnv, ObjectType objectType)
    {
    	// Keeps configuration order; the null check in the loop guard lets a missing list yield an
    	// empty result instead of failing.
    	Vector logicalAttributeDefs = getLogicalAttributesByImsEnv(imsEnv);
        Vector byType = new Vector();
        //filter the result set
        for(int i = 0; logicalAttributeDefs != null && i < logicalAttributeDefs.size(); i++)
        {
            LogicalAttributeDef handler = (LogicalAttributeDef)logicalAttributeDefs.elementAt(i);
            // Object type is compared by identity, not by equals.
            if(handler.getObjectType() == objectType)
                byType.add(handler);
        }

        return byType;
    }

    public LogicalAttributeDef 
    getLogicalAttributeDefForPhysicalAttribute(String imsEnv, String physicalAttributeName, ObjectType objectType)
    {
    	Vector logicalAttributeDefs = null;
        // A null type is logged and leaves the list null, so the loop below is skipped and null is
        // returned.
        if(objectType == null) {
            TheContainer.logErrorMessage("ObjecType not specified in search for logical attribute def by physical attribute name "+physicalAttributeName);
        }
        else {
        	logicalAttributeDefs = getLogicalAttributeDefsByObjectType(imsEnv, objectType);    	    
        }
        
        // Returns the first definition, in configuration order, whose physical name values include
        // the given name; null when none does.
        for(int i = 0; logicalAttributeDefs != null && i < logicalAttributeDefs.size(); i++) {
            LogicalAttributeDef handler = (LogicalAttributeDef)logicalAttributeDefs.elementAt(i);
            Hashtable physicalAttributes = handler.getPhysicalAttributes();
            if(physicalAttributes.containsValue(physicalAttributeName)) {
                return handler;
            }
        }

        return null;
    }
    
    public Vector getLogicalAttributeNames(String imsEnv, ObjectType objectType)
    {
    	Vector logicalAttributeDefs = getLogicalAttributesByImsEnv(imsEnv);
    	Vector logicalAttributeNames = new Vector();
    	
        // Every logical name of each definition of the type is collected; a name shared by two
        // definitions appears twice, and order within one definition follows Hashtable
        // enumeration, which is unspecified.
        for(int i = 0; logicalAttributeDefs != null && i < logicalAttributeDefs.size(); i++) {
            LogicalAttributeDef handler = (LogicalAttributeDef)logicalAttributeDefs.elementAt(i);
            if(handler.getObjectType() == objectType) {
            	Hashtable logAttrs = handler.getLogicalAttributes();
            	Enumeration e = logAttrs.elements();
            	while(e.hasMoreElements()) {
            		String name = (String) e.nextElement();
            		logicalAttributeNames.add(name);
            	}
            }
        }
        
    	return logicalAttributeNames;
    }
    
    public LogicalAttributeDef 
    getLogicalAttributeDefByLogicalAttributeName(String imsEnv, String attributeName, ObjectType objectType)
    {
    	Vector logicalAttributeDefs = null;
        // A null type is logged and no search runs, so the method returns null.
        if(objectType == null) {
            TheContainer.logErrorMessage("ObjecType not specified in search for logical attribute def by logical attribute name "+attributeName);
        }
        else {
        	logicalAttributeDefs = getLogicalAttributeDefsByObjectType(imsEnv, objectType);    	    
        }
    	
        // The first definition, in configuration order, whose logical names include attributeName
        // wins; null when none does.
        for(int i = 0; logicalAttributeDefs != null && i < logicalAttributeDefs.size(); i++) {
            LogicalAttributeDef handler = (LogicalAttributeDef)logicalAttributeDefs.elementAt(i);
            Hashtable logicalAttributes = handler.getLogicalAttributes();
            if(logicalAttributes.containsValue(attributeName)) {
                return handler;
            }
        }
        
    	return null;
    }

    public void convertLogicalToPhysical(Vector fields, ManagedObject mObject, TaskSession ts) throws Exception
    {
    	IMSException imsx = new IMSException();        
    	// Definitions come from the logical, non-screen-logical attributes named by fields, or
    	// from every attribute of mObject when fields is null.
    	List<LogicalAttributeDef> logicalAttributeDefs = getLogicalAttributeDefs(fields, mObject, ts.getIMSEnvironment());

    	for(LogicalAttributeDef def : logicalAttributeDefs) {
    	    // Each adapter gets a fresh context binding the session, its definition and the
    	    // object.
    	    LogicalAttributeContext context = new LogicalAttributeContextImpl(ts, def, mObject);
    		LogicalAttributeAdapter adapter = (LogicalAttributeAdapter) def.getLogicalAttributeInstance();
            // Failures are collected rather than rethrown, so the remaining definitions still run.
            try {
                adapter.toPhysical(context);
            }
            catch (Exception e) {
            	handleAdapterException(def, imsx, e);
			}
    	}
    	
    	// Throws only when some message was gathered; an adapter IMSException that carried no
    	// messages leaves nothing behind and the call returns normally.
    	if(!imsx.getUserMessages().isEmpty() || !imsx.getAttributeValidationMessages().isEmpty()
    		) {
    		throw imsx;
    	}
    }

    public void convertLogicalToPhysical(Vector fields, Vector objects, TaskSession ts) throws Exception
    {
    	// An empty vector returns at once, before any definition lookup.
    	if(objects.size() == 0) {
    		return;
    	}
    	
    	// Definitions are chosen from the first object only and then applied to every object, so
    	// all objects are expected to share its type and logical attributes.
    	ManagedObject mObject = (ManagedObject) objects.firstElement();   
    	
    	IMSException imsx = new IMSException();
    	List<LogicalAttributeDef> logicalAttributeDefs = getLogicalAttributeDefs(fields, mObject, ts.getIMSEnvironment());
    	
    	// Definitions form the outer loop: every object is converted by one definition before the
    	// next definition runs.
    	for(LogicalAttributeDef def : logicalAttributeDefs) {
    		Iterator iterator1 = objects.iterator();
    		while(iterator1.hasNext()) {
    			mObject = (ManagedObject) iterator1.next();
    		    LogicalAttributeContext context = new LogicalAttributeContextImpl(ts, def, mObject);
    			LogicalAttributeAdapter adapter = (LogicalAttributeAdapter) def.getLogicalAttributeInstance();
    	        try {
    	            adapter.toPhysical(context);
    	        }
    	        catch (Exception e) {
    	        	handleAdapterException(def, imsx, e);
    			}
    		}
    	}
    	
    	if(!imsx.getUserMessages().isEmpty() || !imsx.getAttributeValidationMessages().isEmpty()
        		) {
        	throw imsx;
        }
    }

    public void convertPhysicalToLogical(ManagedObject mObject, TaskSession ts) throws Exception
    {
    	// A null field list means every logical attribute present on mObject selects definitions.
    	convertPhysicalToLogical(null, mObject, ts);
    }

    public void convertPhysicalToLogical(Vector fields, ManagedObject mObject, TaskSession ts) throws Exception
    {
    	IMSException imsx = new IMSException();
    	List<LogicalAttributeDef> logicalAttributeDefs = getLogicalAttributeDefs(fields, mObject, ts.getIMSEnvironment());
        
    	for(LogicalAttributeDef def : logicalAttributeDefs) {
    	    LogicalAttributeContext context = new LogicalAttributeContextImpl(ts, def, mObject);
    		LogicalAttributeAdapter adapter = (LogicalAttributeAdapter) def.getLogicalAttributeInstance();
            try {
                adapter.toLogical(context);
            }
            catch (Exception e) {
            	handleAdapterException(def, imsx, e);
			}
            
            // Called for each logical name even after a failed toLogical, because it sits outside
            // the try block.
            for (String attrName : def.getLogicalAttributes().values()) {
				mObject.makeCurrentValueOriginal(attrName);
			}
    	}
    	
    	if(!imsx.getUserMessages().isEmpty() || !imsx.getAttributeValidationMessages().isEmpty()
    		) {
    		throw imsx;
    	}
    }

    public void convertPhysicalToLogicalByAttributes(Set<String> attributes, Collection<? extends ManagedObject> objects, TaskSession ts) throws Exception
    {
    	// A null or empty collection returns before any lookup.
    	if (objects == null || objects.isEmpty()) return;
    	
    	ManagedObject mObject = objects.iterator().next();
    	// Definitions are resolved from the first object; a null attributes set means every
    	// attribute of that object is scanned for logical names.
    	List<LogicalAttributeDef> logicalAttributeDefsByAttributes = getLogicalAttributeDefsByAttributes(attributes, mObject, ts.getIMSEnvironment());
    	IMSException imsx = new IMSException();
        
    	for(LogicalAttributeDef def : logicalAttributeDefsByAttributes) {
    	  	for (ManagedObject mo : objects) {
    		    LogicalAttributeContext context = new LogicalAttributeContextImpl(ts, def, mo);
    			LogicalAttributeAdapter adapter = (LogicalAttributeAdapter) def.getLogicalAttributeInstance();
    	        try {
    	            adapter.toLogical(context);
    	        }
    	        catch (Exception e) {
    	        	handleAdapterException(def, imsx, e);
    			}
    	        // Runs per object for each definition, whether or not its toLogical succeeded.
    	        for (String attrName : def.getLogicalAttributes().values()) {
    				mo.makeCurrentValueOriginal(attrName);
    			}
    	  	}
    	}
    	
    	if(!imsx.getUserMessages().isEmpty() || !imsx.getAttributeValidationMessages().isEmpty()
    		) {
    		throw imsx;
    	}
    }

    public void convertPhysicalToLogicalByAttributes(Set<String> attributes, ManagedObject mObject, TaskSession ts) throws Exception
    {
    	IMSException imsx = new IMSException();
    	// Same flow as the field-based single-object conversion, but matching is driven by the
    	// given attribute names instead of screen fields.
    	List<LogicalAttributeDef> logicalAttributeDefsByAttributes = getLogicalAttributeDefsByAttributes(attributes, mObject, ts.getIMSEnvironment());
        
    	for(LogicalAttributeDef def : logicalAttributeDefsByAttributes) {
    	    LogicalAttributeContext context = new LogicalAttributeContextImpl(ts, def, mObject);
    		LogicalAttributeAdapter adapter = (LogicalAttributeAdapter) def.getLogicalAttributeInstance();
            try {
                adapter.toLogical(context);
            }
            catch (Exception e) {
            	handleAdapterException(def, imsx, e);
			}
            
            for (String attrName : def.getLogicalAttributes().values()) {
				mObject.makeCurrentValueOriginal(attrName);
			}
    	}
    	
    	if(!imsx.getUserMessages().isEmpty() || !imsx.getAttributeValidationMessages().isEmpty()
    		) {
    		throw imsx;
    	}
    }

     public void convertPhysicalToLogical(Collection<? extends ManagedObject> objects, TaskSession ts) throws Exception
     {
     	// Null fields: every logical attribute of the first object selects the definitions.
     	convertPhysicalToLogical(null, objects, ts);
     }
     
    public void convertPhysicalToLogical(Vector fields, Collection<? extends ManagedObject> objects, TaskSession ts) throws Exception
    {
    	if (objects == null || objects.isEmpty()) return;
    	
    	ManagedObject mObject = objects.iterator().next();     	
    	IMSException imsx = new IMSException();
    	// Definitions are resolved once from the first object and reused for the rest of the
    	// collection.
    	List<LogicalAttributeDef> logicalAttributeDefs = getLogicalAttributeDefs(fields, mObject, ts.getIMSEnvironment());
    	
    	for(LogicalAttributeDef def : logicalAttributeDefs) {
    		Iterator iterator1 = objects.iterator();
    		while(iterator1.hasNext()) {
    			mObject = (ManagedObject) iterator1.next();
    		    LogicalAttributeContext context = new LogicalAttributeContextImpl(ts, def, mObject);
    			LogicalAttributeAdapter adapter = (LogicalAttributeAdapter) def.getLogicalAttributeInstance();
    	        try {
    	            adapter.toLogical(context);
    	        }
    	        catch (Exception e) {
    	        	handleAdapterException(def, imsx, e);
    			}
                
                // Applied to each object in turn, after its toLogical call for this definition.
                for (Iterator iterator2 = def.getLogicalAttributes().values().iterator(); iterator2.hasNext();) {
					String attrName = (String)iterator2.next();
					mObject.makeCurrentValueOriginal(attrName);
				}
    		}
    	}
        
    	if(!imsx.getUserMessages().isEmpty() || !imsx.getAttributeValidationMessages().isEmpty()
    		) {
    		throw imsx;
    	}
    }

    /**
     * Runs each matching adapter's validate and merges every message, so the caller sees all
     * problems from all definitions in one exception.
     */
    public void validate(Vector fields, ManagedObject mObject, TaskSession ts) throws Exception
    {
    	IMSException imsx = new IMSException();
    	List<LogicalAttributeDef> logicalAttributeDefs = getLogicalAttributeDefs(fields, mObject, ts.getIMSEnvironment());
        
    	for(LogicalAttributeDef def : logicalAttributeDefs) {
    	    LogicalAttributeContext context = new LogicalAttributeContextImpl(ts, def, mObject);
    		LogicalAttributeAdapter adapter = (LogicalAttributeAdapter) def.getLogicalAttributeInstance();
            try {
                adapter.validate(context);
            }
            catch (Exception e) {
            	handleAdapterException(def, imsx, e);
			}
    	}
    	
    	if(!imsx.getUserMessages().isEmpty() || !imsx.getAttributeValidationMessages().isEmpty()
    		) {
    		throw imsx;
    	}
    }

    public void validate(Vector fields, Vector objects, TaskSession ts) throws Exception
    {
    	// An empty vector returns without validating anything.
    	if(objects.size() == 0) {
    		return;
    	}
    	
    	ManagedObject mObject = (ManagedObject) objects.firstElement();   
    	
    	IMSException imsx = new IMSException();
    	// Definitions resolved from the first object's type and attributes are applied to every
    	// object in the vector.
    	List<LogicalAttributeDef> logicalAttributeDefs = getLogicalAttributeDefs(fields, mObject, ts.getIMSEnvironment());
    	
    	for(LogicalAttributeDef def : logicalAttributeDefs) {
    		Iterator iterator1 = objects.iterator();
    		while(iterator1.hasNext()) {
    			mObject = (ManagedObject) iterator1.next();
    		    LogicalAttributeContext context = new LogicalAttributeContextImpl(ts, def, mObject);
    			LogicalAttributeAdapter adapter = (LogicalAttributeAdapter) def.getLogicalAttributeInstance();
    	        try {
    	            adapter.validate(context);
    	        }
    	        catch (Exception e) {
    	        	handleAdapterException(def, imsx, e);
    			}
    		}
    	}
    	
    	if(!imsx.getUserMessages().isEmpty() || !imsx.getAttributeValidationMessages().isEmpty()
        		) {
        	throw imsx;
        }
    }

    public void initializeOptionList(Vector fields, ManagedObject mObject, TaskSession ts) throws Exception
    {
    	IMSException imsx = new IMSException();        
    	List<LogicalAttributeDef> logicalAttributeDefs = getLogicalAttributeDefs(fields, mObject, ts.getIMSEnvironment());

    	for(LogicalAttributeDef def : logicalAttributeDefs) {
    		// Only definitions flagged as option lists are asked to build their options; others
    		// are skipped without creating a context.
    		if(def.isOptionList()) {
        	    LogicalAttributeContext context = new LogicalAttributeContextImpl(ts, def, mObject);
        		LogicalAttributeAdapter adapter = (LogicalAttributeAdapter) def.getLogicalAttributeInstance();
                try {
                    adapter.initializeOptionList(context);
                }
                catch (Exception e) {
                	handleAdapterException(def, imsx, e);
    			}
    		}
    	}
    	
    	if(!imsx.getUserMessages().isEmpty() || !imsx.getAttributeValidationMessages().isEmpty()
    		) {
    		throw imsx;
    	}
    }

    public void initializeOptionListByAttributes(Set<String> attributes, ManagedObject mObject, TaskSession ts) throws Exception
    {
    	IMSException imsx = new IMSException();        
    	// Same as initializeOptionList, but definitions are selected by the given attribute names;
    	// a null set falls back to mObject's own attributes.
    	List<LogicalAttributeDef> logicalAttributeDefsByAttributes = getLogicalAttributeDefsByAttributes(attributes, mObject, ts.getIMSEnvironment());

    	for(LogicalAttributeDef def : logicalAttributeDefsByAttributes) {
    		if(def.isOptionList()) {
        	    LogicalAttributeContext context = new LogicalAttributeContextImpl(ts, def, mObject);
        		LogicalAttributeAdapter adapter = (LogicalAttributeAdapter) def.getLogicalAttributeInstance();
                try {
                    adapter.initializeOptionList(context);
                }
                catch (Exception e) {
                	handleAdapterException(def, imsx, e);
    			}
    		}
    	}
    	
    	if(!imsx.getUserMessages().isEmpty() || !imsx.getAttributeValidationMessages().isEmpty()
    		) {
    		throw imsx;
    	}
    }

    public void initialize(Vector fields, ManagedObject mObject, TaskSession ts) throws Exception
    {
    	IMSException imsx = new IMSException();
    	// Each matching adapter's initialize runs with its own context; failures are merged as in
    	// the conversions.
    	List<LogicalAttributeDef> logicalAttributeDefs = getLogicalAttributeDefs(fields, mObject, ts.getIMSEnvironment());
        
    	for(LogicalAttributeDef def : logicalAttributeDefs) {
    	    LogicalAttributeContext context = new LogicalAttributeContextImpl(ts, def, mObject);
    		LogicalAttributeAdapter adapter = (LogicalAttributeAdapter) def.getLogicalAttributeInstance();
            try {
                adapter.initialize(context);
            }
            catch (Exception e) {
            	handleAdapterException(def, imsx, e);
			}
    	}
    	
    	// The debug message is logged only when no adapter produced a message.
    	if(!imsx.getUserMessages().isEmpty() || !imsx.getAttributeValidationMessages().isEmpty()
    		) {
    		throw imsx;
    	}
    	else {
    		TheContainer.logDebugMessage("Initializae logical attributes", "tasktrack.tmt.validation");
    	}
    }

    public void initializeByAttributes(Set<String> attributes, ManagedObject mObject, TaskSession ts) throws Exception
    {
    	IMSException imsx = new IMSException();
    	// Selection by attribute names; a null set means all of mObject's attribute names are
    	// scanned.
    	List<LogicalAttributeDef> logicalAttributeDefsByAttributes = getLogicalAttributeDefsByAttributes(attributes, mObject, ts.getIMSEnvironment());
        
    	for(LogicalAttributeDef def : logicalAttributeDefsByAttributes) {
    	    LogicalAttributeContext context = new LogicalAttributeContextImpl(ts, def, mObject);
    		LogicalAttributeAdapter adapter = (LogicalAttributeAdapter) def.getLogicalAttributeInstance();
            try {
                adapter.initialize(context);
            }
            catch (Exception e) {
            	handleAdapterException(def, imsx, e);
			}
    	}
    	
    	if(!imsx.getUserMessages().isEmpty() || !imsx.getAttributeValidationMessages().isEmpty()
    		) {
    		throw imsx;
    	}
    	else {
    		TheContainer.logDebugMessage("Initializae logical attributes", "tasktrack.tmt.validation");
    	}
    }

	public boolean isLogical(String attributeName)
	{
		// A name counts as logical when it begins and ends with the marker, e.g. "|phone|" is
		// logical while "phone" is not.
		return attributeName.startsWith(ATTRIBUTELOGICAL) && attributeName.endsWith(ATTRIBUTELOGICAL);
	}
	
	/**
     * This methods return the selected org.
     * 
     * Locates an OrgSelectorAdapter whose logical attributes are all
     *  present on the ManagedObject and returns the result of
     *  OrgSelectorAdapter.getOrganization(...)
     *  
     * @param ts
     * @param mObject
     * @return
     * @throws Exception
     */
    public Organization getSelectedOrg(TaskSession ts, ManagedObject mObject) throws Exception 
    {
    	TheContainer.logDebugMessage("- getSelectedOrg enter " + mObject.getClass().getName());
    	Organization ii_selectedOrg = null;
    
    	// Locate a valid OrgSelectorAdapter
    	String imsEnv = ts.getIMSEnvironment();
    	Vector laDefsByEnv = getLogicalAttributesByImsEnv(imsEnv);
    	if(laDefsByEnv == null){
    		TheContainer.logDebugMessage("getSelectedOrg returns null");
    		return null;
    	}
    	// Scans every definition of the environment, regardless of object type, in configuration
    	// order.
    	for(int ii = 0; ii < laDefsByEnv.size(); ii++){
    		LogicalAttributeDef handler = (LogicalAttributeDef)laDefsByEnv.elementAt(ii);
    		Object classInst = handler.getLogicalAttributeInstance();
    		if(classInst != null)
    			TheContainer.logDebugMessage("- getSelectedOrg handler.getInstance " + classInst.getClass().getName());
    		// Only handlers whose instance implements OrgSelectorAdapter are candidates; a null
    		// instance fails this test.
    		if(classInst instanceof OrgSelectorAdapter){
    				boolean hasAll=true;
    				Hashtable logicalAttrs = handler.getLogicalAttributes();
    				// Every logical name must appear among the object's attribute names; a handler
    				// with no logical names passes trivially.
    				Vector objectAttrs = mObject.enumerateAttributes();
    				Enumeration e = logicalAttrs.elements();
    				while (e.hasMoreElements()){
    					String name = (String) e.nextElement();
						if (objectAttrs.contains(name) == false) {
    						hasAll = false;
    						break;
						}
    				}
    				if (hasAll == true){
    					OrgSelectorAdapter selector = (OrgSelectorAdapter)classInst;
    					LogicalAttributeContext logicalAttributeContext = new LogicalAttributeContextImpl(ts, handler, mObject);
    					ii_selectedOrg = selector.getOrganization(logicalAttributeContext);
    					// The first qualifying handler decides, even when its adapter returns
    					// null.
    					return ii_selectedOrg;
    				}
        	}
    	}
    	// Reached only when no handler qualified, so this is null.
    	return ii_selectedOrg;
    }
    
    public Vector getLogicalAttributeDetails(String imsEnv, ObjectType objectType) throws Exception
    {
    	Vector logicalAttributeDefs = getLogicalAttributesByImsEnv(imsEnv);
    	Vector logicalAttributeDetails = new Vector();
    	
        // Builds one detail entry per logical name of each definition of the given type, pairing
        // the definition with that name.
        for(int i = 0; logicalAttributeDefs != null && i < logicalAttributeDefs.size(); i++) {
            LogicalAttributeDef handler = (LogicalAttributeDef)logicalAttributeDefs.elementAt(i);
            if(handler.getObjectType() == objectType) {
            	Hashtable logAttrs = handler.getLogicalAttributes();
            	Enumeration e = logAttrs.elements();
            	while(e.hasMoreElements()) {
            		String name = (String) e.nextElement();
            		LogicalAttributeDetails detail = new LogicalAttributeDetails(handler, name);
            		logicalAttributeDetails.add(detail);
            	}
            }
        }
        
    	return logicalAttributeDetails;
    }
    
    public void reinitLAHandler(String envId, String oldClassName, LogicalAttributeHandlerDefinition lahDef) throws Exception
    {
		// Delegates to the configuration for the resolved environment, then notifies listeners; if
		// the delegate throws, listeners are not notified.
		adaptersConfig.reinitLAHandler(InternalServiceAccessor.getImsEnvironment(envId), oldClassName, lahDef);
		
		notifyChangeListeners();
    }
    
    public void removeLAHandler(String envId, String className, String friendlyName) throws Exception
    {
		// Same pattern as reinitLAHandler: the configuration change comes first, notification only
		// after it succeeds.
		adaptersConfig.removeLAHandler(InternalServiceAccessor.getImsEnvironment(envId), className, friendlyName);
		
		notifyChangeListeners();
    }
    
    public void addChangeListener(IChangeListener listener)
    {
    	changeListeners.add(listener);
    }

	/**
	 * Starting any environment is treated as a definition change for listeners; env itself is not
	 * examined.
	 */
	public void startEnvironment(ImsEnvironment env)
	{
		notifyChangeListeners();
	}

	public void stopEnvironment(ImsEnvironment env)
	{
		// Stopping is relayed the same way as starting, so listeners cannot tell the two apart.
		notifyChangeListeners();
	}

	private void notifyChangeListeners()
    {
		// Listeners are called in registration order on the caller's thread; an unchecked
		// exception from one stops the rest.
		Iterator iter = changeListeners.iterator();
		
		while(iter.hasNext()) {
			IChangeListener listener = (IChangeListener)iter.next();
			listener.changed();
		}
    }

	private void handleAdapterException(LogicalAttributeDef def, IMSException imsx, Exception ex)
	{
		// Adapter-raised IMSExceptions are merged as is: user messages are appended, and
		// validation messages are put by key, so a later message replaces an earlier one with the
		// same key.
		if(ex instanceof IMSException) {
			imsx.getUserMessages().addAll(((IMSException)ex).getUserMessages());    					
			imsx.getAttributeValidationMessages().putAll(((IMSException)ex).getAttributeValidationMessages());
		}
		else {
			// Any other exception is logged and turned into a user message with code "4000", whose
			// parameters are the handler's logical names and the exception's text.
			TheContainer.logDebugThrowable(ex);

			Hashtable logicalAttributes = def.getLogicalAttributes();
			String attrName = "";
			Enumeration e = logicalAttributes.elements();
			// With several names each gets a trailing comma, e.g. |a| and |b| give "|a|,|b|," in
			// Hashtable order; a single name is used alone.
			while(e.hasMoreElements()) {
				  if(logicalAttributes.size() > 1)
			  		attrName += ((String)e.nextElement())+",";
				  else
					attrName = (String)e.nextElement();
			}    				
			Object[] params = new Object[]{attrName, ex.toString()};
			imsx.addUserMessage("4000", params);
		}
	}

	private boolean isHandlerForFields(LogicalAttributeDef laDef, Vector fields)
	{
        // True as soon as one logical name of the definition equals the associated attribute name
        // of a field that is not screen-logical; otherwise false.
        Iterator iterator1 = laDef.getLogicalAttributes().values().iterator();
    	while(iterator1.hasNext()) {
    		String attr = (String) iterator1.next();
    		Iterator iterator2 = fields.iterator();
    		while(iterator2.hasNext()) {
    			ScreenField field = (ScreenField) iterator2.next();
    			try {
        			if(attr.equals(field.getAssociatedAttributeName())) {
        				if(!field.isScreenLogical()) 
        					return true;
        			}
    			}
    			catch (SmApiException e) {
    				// A field whose attribute name or screen flag cannot be read is skipped rather
    				// than failing the lookup.
    				;
    			}
    		}
    	}
    	
    	return false;
	}
	
	private boolean isHandlerForAttributes(LogicalAttributeDef laDef, Collection attributes)
	{
        Iterator iterator1 = laDef.getLogicalAttributes().values().iterator();
    	while(iterator1.hasNext()) {
    		String attr = (String) iterator1.next();
    		// One logical name present in the collection is enough for a match.
    		if(attributes.contains(attr)) {
				return true;
			}
    	}

    	return false;
	}

	private List<LogicalAttributeDef> getLogicalAttributeDefs(Vector<ScreenField> fields, ManagedObject mObject, String envOID)
	throws SmApiException
	{
    	Set<String> attributes = null;
		// Null fields leaves attributes null, which makes the next method fall back to the
		// object's own attributes; non-null fields with no eligible logical entries give an empty
		// set and so no definitions.
		if (fields != null) {
        	attributes = new HashSet<String>();
        	for (ScreenField field : fields) {
	            if(isLogical(field.getAssociatedAttributeName())) {
	            	if(!field.isScreenLogical())
	            		attributes.add(field.getAssociatedAttributeName());
	            }
			}
    	}
		
    	return getLogicalAttributeDefsByAttributes(attributes, mObject, envOID);
	}

	private List<LogicalAttributeDef> getLogicalAttributeDefsByAttributes(Collection<String> attributes, ManagedObject mObject, String envOID)
	throws SmApiException
	{
		Set<String> logicalAttributes = new HashSet<String>();
		// Null attributes: the object's enumerated attribute names are scanned instead.
		if (attributes == null) {
			attributes = new ArrayList<String>(mObject.enumerateAttributes());
		}
		for (String attribute : attributes) {
			if (isLogical(attribute)) {
				logicalAttributes.add(attribute);
			}
		}
		List<LogicalAttributeDef> results = new ArrayList<LogicalAttributeDef>();
		// No logical names means no definitions, and the configuration is not consulted.
		if (logicalAttributes.isEmpty()) {
			return results;
		}
		// Iterates over a copy of the environment's list, so the loop works on a snapshot of the
		// configured definitions.
		Vector<LogicalAttributeDef> logicalAttributeDefinitions = new Vector<LogicalAttributeDef>(getLogicalAttributesByImsEnv(envOID));
		ObjectType managedObjectType = mObject.getObjectType();
		for (LogicalAttributeDef logicalAttributeDefinition : logicalAttributeDefinitions) {
			// Object type is compared by identity, as in the other lookups.
			if (logicalAttributeDefinition.getObjectType() != managedObjectType) {
				continue;
			}
			Collection<String> values = logicalAttributeDefinition.getLogicalAttributes().values();
			if (values == null) {
				continue;
			}
			boolean isMatched = false;
			for (String logicalAttributeDefinitionAttribute : values) {
				// One shared logical name is enough; results keep configuration order with one
				// entry per configured definition.
				if (logicalAttributes.contains(logicalAttributeDefinitionAttribute)) {
					isMatched = true;
					break;
				}
			}
			if (isMatched) {
				results.add(logicalAttributeDefinition);
			}
		}
		return results;
	}

}
