/*
 * Provides JDBC-backed access to workflow templates. Every factory override builds a
 * WorkflowTemplateImpl. When the caller gives no environment or directory, the factories fill in
 * the unique names from the env and dir held by the superclass. getAll hands off to the inherited
 * findAll. isUniqueName looks up a single template by its name attribute.
 * getWorkflowTemplatesContainsEvent runs a CONTAINS search on the event names, then checks each
 * hit again against its decoded event list and returns the matching names sorted.
 */
package com.talbevel.ims.managedobjectprovider.impl;

import com.talbevel.ims.managedobject.WorkflowTemplate;
import com.talbevel.ims.managedobject.impl.WorkflowTemplateImpl;
import com.talbevel.ims.managedobjectprovider.WorkflowTemplateProvider;
import com.talbevel.llsdk6.imsapi.ImsDirectory;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.abstractinterface.usecase.UseCaseElement;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.metadata.AttributeRight;
import com.talbevel.llsdk6.imsapi.metadata.ImsManagedObjectDefinition;
import com.talbevel.llsdk6.imsapi.policy.rule.ScopeRule;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.AttributeExpression;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.GenericAttributeFilter;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.OperatorType;
import com.talbevel.llsdk6.imsapi.type.PermissionType;
import com.talbevel.llsdk6.imsapi.utility.MultiValueCodec;
import com.talbevel.llsdk6.imsimpl.jdbcmanagedobject.JDBCManagedObjectProvider;
import com.talbevel.llsdk6.imsimpl.paging.SearchContext;
import com.talbevel.llsdk6.imsimpl.paging.SearchResults;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class WorkflowTemplateProviderImpl extends JDBCManagedObjectProvider<WorkflowTemplate> implements WorkflowTemplateProvider<WorkflowTemplate>, UseCaseElement 
{
	// constructor
	public WorkflowTemplateProviderImpl(ObjectType type, ImsEnvironment env, ImsDirectory dir, ImsManagedObjectDefinition ims_mo_def) 
	{
		super(type, env, dir, ims_mo_def);
	}

	@Override
	public WorkflowTemplate createManagedObject( Map props, AttributeRightsCollection arc ) throws SmApiException
	{
		// Environment and directory come from the provider's own env and dir; the new object has
		// no parent and no unique name supplied.
		return new WorkflowTemplateImpl(env.getUniqueName(), dir.getUniqueName(), props, arc);
	}
	
	
	@Override
	public WorkflowTemplate createManagedObject(Map props, String envOID, String uniqueName,
			AttributeRightsCollection arc) throws SmApiException {
		// The caller chooses the environment OID and unique name, but the directory is always the
		// provider's own.
		return new WorkflowTemplateImpl(envOID, dir.getUniqueName(), uniqueName, props, arc);
	}

	@Override
	public WorkflowTemplate createManagedObject( ManagedObject parent, Map props, AttributeRightsCollection arc ) throws SmApiException
	{
		// The given parent is passed through, with environment and directory taken from this
		// provider.
		return new WorkflowTemplateImpl(parent, env.getUniqueName(), dir.getUniqueName(), props, arc);
	}

	@Override
    protected WorkflowTemplate createManagedObject(ManagedObject parent, ObjectType type,
    		String env_oid, String dir_oid, Map props, AttributeRightsCollection arc)
			throws SmApiException {
		// The type argument is not forwarded; WorkflowTemplateImpl receives only the parent, the
		// OIDs, the properties and the rights.
		return new WorkflowTemplateImpl(parent, env_oid, dir_oid, props, arc);
	}
    
	@Override
	protected WorkflowTemplate getManagedObjectImpl(ObjectType type,
			String env_oid, String dir_oid, String uniqueName, Map props,
			AttributeRightsCollection arc) throws SmApiException {
		// Rebuilds an existing template from its unique name and the properties the superclass has
		// loaded.
		return new WorkflowTemplateImpl(env_oid, dir_oid, uniqueName, props, arc);
	}

	@Override
	public Collection<?> getAll(AttributeRightsCollection requestedAttributes) throws SmApiException {

		// Passes the requested attributes to the inherited findAll unchanged; any exception it
		// throws goes straight to the caller.
		return findAll(requestedAttributes);
		 
	}

	
	/**
	 * @see com.talbevel.ims.managedobjectprovider.WorkflowTemplateProvider#isUniqueName
	 */
	@Override
	public boolean isUniqueName(String currentUniqueName) throws SmApiException {
			
			AttributeRightsCollection arc = new AttributeRightsCollection();
			// Only the name attribute is requested, which is all the lookup below needs.
			AttributeRight ar = new AttributeRight("name", PermissionType.READONLY); 
			arc.addEntry(ar);
			try {
				// Returns true when nothing is found, whether as a null result or as a
				// NoSuchObjectException. Once an object with this name exists, both branches of
				// the comparison below return false, so any match means the name is not unique.
				ManagedObject mo = findManagedObjectByUniqueAttribute("name", currentUniqueName, arc);
				if (mo == null) return true;

				String foundUniqueName = mo.getUniqueName();
				if (!foundUniqueName.equals(currentUniqueName))
					return false;
				else
					return false;
			} catch (NoSuchObjectException e) {
				return true;
			}
	}
	
	@Override
    public ArrayList<String> getWorkflowTemplatesContainsEvent(String eventTypeOID) throws SmApiException
    {
		ArrayList<String> templates = new ArrayList<String>();
    	
    	AttributeRightsCollection arc = new AttributeRightsCollection();
    	// name supplies the returned value and eventnames drives the in-memory recheck;
    	// primaryobjecttype is also requested.
    	arc.addEntry(new AttributeRight("name", PermissionType.READWRITE));
    	arc.addEntry(new AttributeRight("eventnames", PermissionType.READWRITE));
    	arc.addEntry(new AttributeRight("primaryobjecttype", PermissionType.READWRITE));
    	
    	// Build the GenericAttributeFilter and initialize the search context.
    	GenericAttributeFilter attributeFilter = new GenericAttributeFilter(WorkflowTemplate.OBJECT_TYPE, new AttributeExpression("eventnames", OperatorType.CONTAINS, eventTypeOID));
    	SearchContext searchContext = new SearchContext();
    	// The filter and the scope rule both target WorkflowTemplate.OBJECT_TYPE, so the search
    	// covers only workflow templates.
    	searchContext.setScopeRule(new ScopeRule(attributeFilter, WorkflowTemplate.OBJECT_TYPE));
    	searchContext.setRequestedAttrs(arc);
    	SearchResults<WorkflowTemplate> results;
    	WorkflowTemplate wft;
    	try {
    		results = findManagedObjects(searchContext);
    		// A null or empty result skips both the loop and the sort, so an empty list is
    		// returned.
    		if (results != null && results.size() > 0) {
    			while (results.hasNext()) {
    				// The store's CONTAINS test can match on a substring. For example, searching
    				// for "Create" could return a template whose only event is "CreateUser"; its
    				// decoded event list has no exact "Create" entry, so that template is dropped.
    				wft = results.next();
    				// if contains 'eventTypeOID' then add to the arraylist
    				if (MultiValueCodec.decodeMultiValueString(wft.getEventNames()).contains(eventTypeOID)) {
    					templates.add(wft.getName());
    				}
    			}
    			// Natural String order is case-sensitive, so "Zeta" sorts before "alpha".
    			Collections.sort(templates);
    		}
    		
    	} catch (NoSuchObjectException e) {
    		// Only NoSuchObjectException is caught: it is logged and an empty list is returned.
    		// Any other SmApiException goes to the caller.
    		logger.error("No workflow templates found for event " + eventTypeOID, e);
    	}
    	return templates;

    }

}
