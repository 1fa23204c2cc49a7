/*
 * Search handler that runs a scoped search and expects at most one match. search calls
 * findInScope, which turns the filter data into a ScopeRule, queries the provider within the task
 * session's scope, and converts the results to logical attributes. One match is returned; more
 * than one throws. When nothing matches in a CREATE task, createObject may build a new object. It
 * does so only if the configuration turns creation "on", and the new object is prefilled from the
 * Filter...Field/Filter...Value configuration pairs that contain no "*".
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.businessprocess.LogicalAttributeService;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.exception.AttributeNotPresentException;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.policy.rule.ScopeRule;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.GenericAttributeFilter;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.ScopeMatchConstraint;
import com.talbevel.llsdk6.imsapi.provider.ManagedObjectProvider;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

 /*
 * Search handler that expects at most one object to match the search filter.
 */
public class SingletonSearchHandler extends StandardSearchHandler {
	
	private static final long serialVersionUID = 885078414443203555L;
    
    /**
     * Configuration key; only the exact value "on" enables object creation.
     */
    public static final String CREATE_OBJECT_IF_NOT_FOUND = "createobjectifnotfound";
    
	protected static final Logger logger = Logger.getLogger("ims.tabhandlers.SingletonSearchHandler");

    public SingletonSearchHandler() {
    }
    
	/**
	 * Zero matches outside a CREATE task return null. In a CREATE task, the result is whatever
	 * createObject returns, which may also be null.
	 */
	@Override
    public Object search(HashMap filterdata) throws Exception
    {
        Vector objects = findInScope(filterdata);

        if ( objects.size() > 0)
        {
			if ( objects.size() > 1 )
			{
	        	throw new Exception("SingletonSearch: More than one object that satisfies the given filter is found.");
            }
            return objects.get(0);
        }
        else if ((_taskSession.getTask().getActionType()).equals(ActionType.CREATE))
			return createObject();
        return null;
    }
    
    /**
     * Resolved on each call from the object type associated with the current screen.
     */
    private ManagedObjectProvider getManagedObjectProvider() throws SmApiException
    {
    	return getContext().getImsEnvironment().getManagedObjectProvider(getObjectType());
    }
    
    /**
     * Gets the object type associated with the screen that this handler
     * is going to collect information for.
     *
     * @return The object type associated with the screen.
     * @exception SmApiException
     */
    private ObjectType getObjectType()
    	throws SmApiException
    {
        return getContext().getScreen().getAssociatedObjectType();
    }
    
	private Vector findInScope(HashMap filterData) throws Exception {
        TheContainer.logDebugMessage("FindUsersInScope - looking for managed objects ....");
        RawDataCollection rawFilterData = TabHandlerHelper.buildRawDataCollection(filterData);
        ScopeMatchConstraint constraint = buildScopeRuleFilter( rawFilterData );
        GenericAttributeFilter gFilter = null;
        if ( constraint instanceof GenericAttributeFilter ) {
            gFilter = (GenericAttributeFilter)constraint;
        }
        // The default filter is applied to the generic filter, or to null when the built
        // constraint is of another type.
        gFilter = applyDefaultDOFilter( gFilter, GenericAttributeFilter.class, getObjectType() );
        // The constraint is replaced only when it already was a generic filter or the default step
        // produced one. For example, a non-generic constraint with a null default result is kept
        // as built.
        if ( constraint instanceof GenericAttributeFilter || gFilter != null )
        	constraint = gFilter;
        ScopeRule filter = new ScopeRule(constraint, null, getObjectType());
        ManagedObjectProvider mop = getManagedObjectProvider();
        TheContainer.logDebugMessage("SingletonSearchHandler:findInScope - Admin is " + _taskSession.getTSContext().getAdministrator().getUniqueName());
        TheContainer.logDebugMessage("SingletonSearchHandler:findInScope - task is " + _taskSession.getTSContext().getTask().getFriendlyName());
        Vector mosFound = mop.findManagedObjectsInScope( _taskSession.getTSContext(), filter, null );
        TheContainer.logDebugMessage("SingletonSearchHandler: findInScope - number of managed objects returned is " + mosFound.size());
        LogicalAttributeService laSvc = InternalServiceAccessor.getLogicalAttributeService();
        // Results are converted from physical to logical attributes before return, so the
        // singleton handed back carries logical attributes.
        laSvc.convertPhysicalToLogical( mosFound, _taskSession );
        return mosFound;
    }
	
	private Object createObject() throws Exception {
		try {
			// AttributeNotPresentException and SmApiException are logged at info level and turned
			// into a null result; other exceptions propagate.
			String createNewObjectProp = _configProperties.getString(CREATE_OBJECT_IF_NOT_FOUND);
			if (!"on".equals(createNewObjectProp)) {
				return null;
			}
			AttributeRightsCollection permissions = new AttributeRightsCollection();
			HashMap attributes = new HashMap();
			// The object is created with empty attributes and empty rights, then filled from the
			// configured filter values.
			return fillupNewObjectWithSearchFilterValues(getManagedObjectProvider().createManagedObject(attributes, permissions));

		} catch (AttributeNotPresentException e) {
			logger.info("SingletonSearchHandler: "+e.getMessage());
			return null;
		} catch (SmApiException e) {
			logger.info("SingletonSearchHandler: "+e.getMessage());
			return null;
		}

	}
    
    private ManagedObject fillupNewObjectWithSearchFilterValues(ManagedObject mo) throws Exception {
        if (mo != null )
        {
            HashMap filterdata = new HashMap();
            
            // Collects configuration entries whose keys start with "Filter", excluding those
            // ending in "Conj" or "Op".
            for (Enumeration keys = _configProperties.keys() ; keys.hasMoreElements() ;) {
                String key = (String) keys.nextElement();
                if ( key.startsWith(FILTER) && !(key.endsWith("Conj")) && !(key.endsWith("Op")) ) {
                    filterdata.put( key, _configProperties.getString(key) );
                }
            }

            for (Iterator keys = filterdata.keySet().iterator() ; keys.hasNext() ;) {
                String key = (String) keys.next();
                // A key like "Filter1Field" names the attribute, and the key up to its first
                // "Field" plus "Value", here "Filter1Value", supplies the value. So
                // "Filter1Field"="A" with "Filter1Value"="x" stores x in A, while "x*" is skipped.
                // A Field key without a matching Value key yields null, and doesHaveWildCard then
                // throws NullPointerException.
                if ( key.endsWith("Field") ) {
                    String field = (String)filterdata.get(key);
                    String fieldValueKey = key.substring(0,key.indexOf("Field") ) + "Value" ;
                    String value = (String)filterdata.get(fieldValueKey );
                    
                    if (!doesHaveWildCard(value))
                    	mo.put(field, value);
                }
            }


        }
        return mo;
    }

    private boolean doesHaveWildCard(String val){
    	// Any "*" anywhere in the value counts as a wildcard; trimming does not change the result.
    	return val.trim().indexOf("*") >=0 ;
    }

}
