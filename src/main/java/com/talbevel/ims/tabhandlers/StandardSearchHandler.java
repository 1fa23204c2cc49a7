/*
 * Finds the managed objects a tab works on, taking one of three paths in search. A create task
 * flagged CreateNew gets a fresh empty object. When the filter data carries a subject key, the
 * session subject or a copy of it is returned. Otherwise the provider is queried: the raw filter
 * map becomes an attribute filter through buildScopeRuleFilter, is wrapped in a ScopeRule for the
 * screen's object type, and runs unrestricted via SearchHandlerHelper.fetchAllResults under policy
 * NONE, or scoped via findManagedObjectsInScope when the policy is null or INSCOPE.
 * setScopeSecurityType turns the scope security type into the SecurityObject given to setSecurity.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.ims.paging.StandardPagingCallback;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.policy.rule.ScopeRule;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.AttributeExpression;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.GenericAttributeFilter;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.MatchAll;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.ScopeMatchConstraint;
import com.talbevel.llsdk6.imsapi.provider.ManagedObjectProvider;
import com.talbevel.llsdk6.imsapi.provider.ManagedObjectProviderSearchContext;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.ScopeSecurityType;
import com.talbevel.llsdk6.imsimpl.paging.PagingCallbackImpl;
import com.talbevel.llsdk6.imsimpl.paging.PagingContext;
import com.talbevel.llsdk6.imsimpl.paging.SearchResults;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class StandardSearchHandler  extends SearchHandlerBase
{
	private static final long serialVersionUID = 3455791535498977317L;

	public static final String PAGE_SIZE = "ResultPageSize";
	public static final String MAX_ROWS = "ResultMaxRows";

	/**
	 * this is the method which returns or instantiates
	 * business objects (e.g. users)...
	 */
	@Override
	public Object search(HashMap filterData) throws Exception
	{
		// Collects results only for the create and subject paths; the query paths build and return
		// their own result objects.
		Vector mos = new Vector();
		ManagedObjectProvider mop = getManagedObjectProvider();

		// CreateNew is honoured only for CREATE tasks, and it is checked before the subject, so it
		// wins over a subject copy; for other action types the flag is ignored.
		if(_taskSession.getTask().getActionType() == ActionType.CREATE )
		{
			String createNew = (String) filterData.get("CreateNew");

			// Accepts "1" or "true" in any letter case; null or any other value falls through to
			// the subject check below.
			if(("1".equals(createNew) || "true".equalsIgnoreCase(createNew)))
			{
				AttributeRightsCollection attributeCollection = new AttributeRightsCollection();

				Hashtable attributeNames = new Hashtable();

				// Both tables are empty, so the object is created with no preset attribute values
				// and returned as the only result.
				ManagedObject mo = mop.createManagedObject(attributeNames, attributeCollection);
				
				mos.add(mo);
				return new SearchResults(mos);
			}
		}

		//add checking for a cloned such that createNew will override a clone
		if (TabHandlerHelper.containsSubjectKey(filterData)) //the action is a create or a modify
		{
			// search could have been kicked off from a create call.
			// in this case, we need to return the object being created.
			TheContainer.logDebugMessage("StandardSearchHandler: Action is not create, but subject is set returning task");

			// A subject is present, so no provider query runs on this path; the result is built
			// only from that subject.
			ManagedObject mo = getManagedObjectFromSubject(filterData);
			
			String createCopy = (String) filterData.get("CreateCopy");
			
			//it is possible for a modify action to have CreateCopy set to true
			if(("1".equals(createCopy) || "true".equalsIgnoreCase(createCopy)))
			{
				// The copy replaces the session subject, so later steps in the task work on the
				// new object rather than the original.
				ManagedObject newMO = (ManagedObject) mo.createCopyAsNew();
				_taskSession.setSubject(newMO);
				mos.add(newMO);
			}
			else 
			{
				// With no CreateCopy flag, a CREATE task that has a subject is rejected with user
				// message 5100, which carries the task's friendly name; other action types return
				// the subject itself.
				if(_taskSession.getTask().getActionType() == ActionType.CREATE)
				{
					// a create with a subject that is not a copy is an error
					TheContainer.logErrorMessage("Subject is set on a create without a copy");
					IMSException imsEx = new IMSException();
					Object[] params = { _taskSession.getTask().getFriendlyName() };
					imsEx.addUserMessage("5100",params );
					throw imsEx;
				}
				else
				{
					mos.add(mo);
				}
			}

			// In this case we return immediately without executing findInScope.
			InternalServiceAccessor.getLogicalAttributeService().convertPhysicalToLogical(mos, _taskSession);
				
			// Results are returned after physical names have been converted to logical ones for
			// the task session.
			return new SearchResults(mos);
		}
		else
		{
			// An IMSException from either query path yields an empty Vector instead of
			// SearchResults, so callers must accept both return types.
			try
			{
				// is it NONE?
				if(_securityPolicy != null)
				{
					// Only NONE skips scope checks; it goes through findAll.
					if(_securityPolicy == SecurityObject.NONE) //no resource security
					{
						return findAll(filterData);
					}
				}
	
				// A null policy is treated the same as INSCOPE; any other value is logged and
				// search returns null.
				if(_securityPolicy == null || _securityPolicy == SecurityObject.INSCOPE)
				{
					return findInScope(filterData);
				}
				else
				{
					TheContainer.logErrorMessage("StadnardSearchHandler: unknown security policy: " + _securityPolicy.toString());
					return null;
				}
			}
			catch( IMSException e)
			{
				TheContainer.logDebugMessage("StandardSearchHandler: caught an exception-returning an empty vector");
				//our search can return no managed objects
				return new Vector();
			}
		}
	}

	/**
	 * Builds the same top-level filter as findInScope, then hands it to
	 * SearchHandlerHelper.fetchAllResults with the tab handler, attribute rights and sort rule,
	 * without any scope check.
	 */
	private SearchResults<? extends ManagedObject> findAll(HashMap filterData) throws Exception
	{
		TheContainer.logDebugMessage("findAll - looking for managed objects ....");
		RawDataCollection rawFilterData = TabHandlerHelper.buildRawDataCollection(filterData);

		ScopeMatchConstraint constraint = buildScopeRuleFilter(rawFilterData);	// this is the top level filter

		GenericAttributeFilter gFilter = null;

		if (constraint instanceof GenericAttributeFilter)
			gFilter = (GenericAttributeFilter)constraint;
	
		// gFilter is null here when the constraint is MatchAll; if the default-filter step returns
		// a filter, that filter replaces MatchAll as the top-level constraint.
		gFilter = applyDefaultDOFilter(gFilter, GenericAttributeFilter.class, getObjectType());

		//gFilter should end up as the top level filter
		if(constraint instanceof GenericAttributeFilter || gFilter != null)
			constraint = gFilter;

		ScopeRule filter = new ScopeRule(constraint,null,getObjectType());
		
		ManagedObjectProvider<? extends ManagedObject> mop = getManagedObjectProvider();

		return SearchHandlerHelper.fetchAllResults(_tabHandler, filterData, getAttributeRightsCollection(), _taskSession, filter, mop,getSortRule(), true);
	}

	/**
	 * Runs the provider's scoped search for the session's administrator and task, paging as
	 * getPagingContext decides, and then wraps the result callback.
	 */
	private SearchResults<? extends ManagedObject> findInScope(HashMap filterData) throws Exception
	{
		SearchResults<? extends ManagedObject> mosFound = null;
		TheContainer.logDebugMessage("FindInScope - looking for managed objects ....");
    	RawDataCollection rawFilterData = TabHandlerHelper.buildRawDataCollection(filterData);

		ScopeMatchConstraint constraint = buildScopeRuleFilter(rawFilterData);	// this is the top level filter

		GenericAttributeFilter gFilter = null;

		if (constraint instanceof GenericAttributeFilter)
			gFilter = (GenericAttributeFilter)constraint;
	
		// Same filter merge as in findAll: a returned gFilter becomes the top-level constraint;
		// otherwise MatchAll stays.
		gFilter = applyDefaultDOFilter(gFilter, GenericAttributeFilter.class, getObjectType());

		//gFilter should end up as the top level filter
		if(constraint instanceof GenericAttributeFilter || gFilter != null)
			constraint = gFilter;

		ScopeRule filter = new ScopeRule(constraint,null,getObjectType());

     	ManagedObjectProvider<? extends ManagedObject> mop = getManagedObjectProvider();
    	
     	TheContainer.logDebugMessage("StandardSearchHandler:findInScope - Admin is " + _taskSession.getTSContext().getAdministrator().getUniqueName());
    	TheContainer.logDebugMessage("StandardSearchHandler:findInScope - task is " + _taskSession.getTSContext().getTask().getFriendlyName());
		
		ManagedObjectProviderSearchContext searchContext = new ManagedObjectProviderSearchContext((ManagedObjectProvider)mop);
		searchContext.setTsCtx(_taskSession.getTSContext());
		searchContext.setScopeRule(filter);
		searchContext.setRequestedAttrs(getAttributeRightsCollection());
		searchContext.setPagingContext(getPagingContext(filterData));
		// Only the key's presence counts, so any value, even "false", switches extended search on.
		if (filterData.containsKey("extendedSearch"))
		{
			searchContext.setExtendedSearch(true);
		}
		
		mosFound = mop.findManagedObjectsInScope(searchContext);

		// This count is logged before skipAssignedObjects runs on the results.
		TheContainer.logDebugMessage("StandardSearchHandler: FindInScope - number of managed objects returned is " + mosFound.getTotalCount());

		skipAssignedObjects((SearchResults<ManagedObject>)mosFound, searchContext.getRequestedAttrs());

		
		// The cast assumes the provider's callback is a PagingCallbackImpl; any other type throws
		// ClassCastException here. The wrapper also receives the task session.
		mosFound.setCallback(new StandardPagingCallback((PagingCallbackImpl)mosFound.getCallback(),_taskSession));
		return mosFound;
	}

	/**
	 * Protected so subclasses can change what is skipped; by default it defers to
	 * SearchHandlerHelper with this handler's tab handler.
	 */
	protected void skipAssignedObjects(SearchResults<ManagedObject> mosFound, AttributeRightsCollection attributeRightsCollection) throws Exception
	{
		SearchHandlerHelper.skipAssignedObjects(_tabHandler, mosFound, attributeRightsCollection);
	}

	/*
	 * this method will examine rawFilterData object and create the appropriate
	 * filter data from it to be fed to the ims api.
	 */
	protected ScopeMatchConstraint buildScopeRuleFilter(RawDataCollection rawFilterData) throws Exception
	{
        // Built before any expression is known but returned only when at least one expression
        // exists.
        GenericAttributeFilter doFilter = new GenericAttributeFilter(getObjectType());
		Vector expressions = new Vector();
		Vector conjunctions = new Vector();
	
		// Fills both vectors from the raw data. No expressions gives MatchAll; one expression is
		// added with a null conjunction; two or more are set together with the conjunctions
		// gathered here.
		getExpressionsConjunctions(rawFilterData, expressions, conjunctions);

		if(expressions.size() == 0)
			return new MatchAll();
		
		if (expressions.size() == 1)
		{
			AttributeExpression expression = (AttributeExpression) expressions.elementAt(0);
			doFilter.addExpression(null, expression);
		}
		else
		{
			doFilter.setExpressions(expressions, conjunctions);
		}

		return doFilter;
	}

    @Override
    public void setScopeSecurityType(ScopeSecurityType scopeSecurityType)
    {
        // Any other scope security type leaves the current policy unchanged.
        if(scopeSecurityType == ScopeSecurityType.ALL_OBJECTS_INSCOPE)
            setSecurity(SecurityObject.INSCOPE);
        else if(scopeSecurityType == ScopeSecurityType.ALL_OBJECTS)
            setSecurity(SecurityObject.NONE);
    }

    /**
     * The screen's associated type drives the filter, the ScopeRule and the provider lookup alike.
     */
    private ObjectType getObjectType() throws SmApiException {
        return getContext().getScreen().getAssociatedObjectType();
    }

    /**
     * If the provider lookup fails, the error is logged and a null provider is passed to
     * SearchHandlerHelper.getPagingContext instead of failing.
     */
    @Override
    public PagingContext getPagingContext(Map data)
    {
        ManagedObjectProvider<? extends ManagedObject> moProvider = null;
        try
        {
            moProvider = getManagedObjectProvider();
        }
        catch (SmApiException e) {
            logger.error("Unable to access provider", e);
        }
        return SearchHandlerHelper.getPagingContext(data, moProvider, getSortRule());
    }

    /**
     * Wraps the list's iterator, then applies the same skipAssignedObjects step as the scoped
     * search, using this tab's attribute rights.
     */
    protected SearchResults convertListToSearchResults(List list) throws Exception {
   	SearchResults results = new SearchResults(list.iterator());
   	skipAssignedObjects(results,getAttributeRightsCollection());
        return results;
    }

    /**
     * Looked up anew on each call from the context's IMS environment, keyed by the screen's object
     * type.
     */
    private ManagedObjectProvider<? extends ManagedObject> getManagedObjectProvider () throws SmApiException
    {
        return (ManagedObjectProvider<? extends ManagedObject>)getContext().getImsEnvironment().getManagedObjectProvider(getObjectType());
    }

}
