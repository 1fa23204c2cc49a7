/*
 * Builds paging contexts and runs paged managed-object searches for search handlers. The map-based
 * getPagingContext reads page size and row limit from string entries in the filter data, and fills
 * any value left at zero from the provider's own paging context before attaching the sort rules.
 * fetchAllResults puts the task session context, scope rule, paging context, optional marker and
 * requested attributes into a provider search context, then runs the search. When asked, it
 * removes objects already assigned on a relationship tab, and it always wraps the result's
 * callback in a StandardPagingCallback bound to the task session.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.ims.TheContainer;
import com.talbevel.ims.paging.StandardPagingCallback;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.BindingRelationship;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.Relationship;
import com.talbevel.llsdk6.imsapi.policy.rule.ScopeRule;
import com.talbevel.llsdk6.imsapi.provider.ManagedObjectProvider;
import com.talbevel.llsdk6.imsapi.provider.ManagedObjectProviderSearchContext;
import com.talbevel.llsdk6.imsimpl.paging.BasePagingContext;
import com.talbevel.llsdk6.imsimpl.paging.PagingCallbackImpl;
import com.talbevel.llsdk6.imsimpl.paging.PagingContext;
import com.talbevel.llsdk6.imsimpl.paging.SearchResults;
import com.talbevel.llsdk6.imsimpl.paging.SortRule;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SearchHandlerHelper {
	  protected static final Logger logger = Logger.getLogger("ims.tmt.SearchHandlerHelper");

	  
	/**
	 * Builds the context straight from the two numbers, with no fallback to provider defaults.
	 */
	public static PagingContext  getPagingContext(int pageSize, int maxObjects ) {
		
		return new BasePagingContext(pageSize , maxObjects);
	}

	public static PagingContext getPagingContext(Map data,
			ManagedObjectProvider managedObjectProvider,
			List<SortRule> sortRules) {
		// Zero means "not supplied". A key that is absent, or whose value fails to parse, leaves
		// its value at 0, which is later filled from the provider. For example, ResultPageSize
		// "25" with no ResultMaxRows gives page size 25 and the provider's max rows. A supplied
		// "0" falls back the same way. A non-String map value raises ClassCastException, which is
		// not caught here.
		int pageSize = 0;
		int maxRows = 0;

		if (data.containsKey("ResultPageSize")) {
			try {
				pageSize = Integer.parseInt((String) data.get("ResultPageSize"));
			} catch (NumberFormatException nfe) {
				logger.error("Unsupported page size", nfe);
			}
		}

		if (data.containsKey("ResultMaxRows")) {
			try {
				maxRows = Integer.parseInt((String) data.get("ResultMaxRows"));
			} catch (NumberFormatException nfe) {
				logger.error("Unsupported max rows", nfe);
			}
		}

		// The provider is consulted only when it is non-null and at least one value is still zero.
		// Without a provider, zeros reach BasePagingContext unchanged.
		if (managedObjectProvider != null
				&& (pageSize == 0 || maxRows == 0)) {
			PagingContext pContext = managedObjectProvider.getPagingContext();
			if (pageSize == 0) {
				pageSize = pContext.getPageSize();
			}
			if (maxRows == 0) {
				maxRows = pContext.getMaxRows();
			}
		}
		PagingContext context = getPagingContext (pageSize, maxRows);
		// The sort rules are passed through as given, including null.
		context.setSortRule(sortRules);
		return context;
	}

	public static SearchResults <? extends ManagedObject> fetchAllResults(TabHandler tabHandler, Map filterData,	AttributeRightsCollection attributeRightsCollection, TaskSession taskSession, ScopeRule scopeRule, 
			  ManagedObjectProvider managedObjectProvider, List<SortRule> sortRules, boolean considerAssignedObjects ) throws Exception {
		// Delegates with a null marker, so the paging context gets no marker.
		return fetchAllResults(tabHandler, filterData,	attributeRightsCollection,  taskSession,  scopeRule, managedObjectProvider, sortRules, null, considerAssignedObjects );
	}
	public static SearchResults <? extends ManagedObject> fetchAllResults(TabHandler tabHandler, Map filterData,
																			  				AttributeRightsCollection attributeRightsCollection,				
																							TaskSession taskSession,
																							ScopeRule scopeRule,
																							ManagedObjectProvider managedObjectProvider, List<SortRule> sortRules, Object marker,  boolean considerAssignedObjects ) throws Exception {
		 SearchResults <? extends ManagedObject> mosFound ;
	        ManagedObjectProviderSearchContext searchContext = new ManagedObjectProviderSearchContext(managedObjectProvider);
	        searchContext.setTsCtx(taskSession.getTSContext());
	  	    searchContext.setScopeRule(scopeRule);
			// The paging settings come from the ResultPageSize and ResultMaxRows entries of
			// filterData, with the provider's defaults as fallback.
			searchContext.setPagingContext(SearchHandlerHelper.getPagingContext (filterData, managedObjectProvider, sortRules) );
	        // The marker can only be set after the paging context exists, so this step must follow
	        // the line above.
	        if ( marker != null )
	        	searchContext.getPagingContext().setMarker(marker);
	        searchContext.setRequestedAttrs(attributeRightsCollection);
	        
	        mosFound = managedObjectProvider.findManagedObjects(searchContext);
	        TheContainer.logDebugMessage("StandardSearchHandler: findAll - number of managed objects returned is " + mosFound.getTotalCount());
	        // Assigned objects are skipped before the callback is wrapped, so later page fetches
	        // go through the wrapper on the already-trimmed results.
	        if(considerAssignedObjects){
	        skipAssignedObjects( tabHandler, (SearchResults<ManagedObject>)mosFound, attributeRightsCollection );
	        }
	        // The original callback must be a PagingCallbackImpl; otherwise the cast throws
	        // ClassCastException.
	        mosFound.setCallback(new StandardPagingCallback <> ((PagingCallbackImpl) mosFound.getCallback(), taskSession));

	        return mosFound;
		}
	
	/**
	 * Acts only for a RelationshipTabHandler; any other handler, or null, leaves the results
	 * untouched. The handler's current values must be an AssignmentCollection.
	 */
	protected static void skipAssignedObjects(TabHandler tabHandler, SearchResults <ManagedObject> mosFound, AttributeRightsCollection attributeRightsCollection) throws Exception {
		 if (tabHandler != null && tabHandler instanceof RelationshipTabHandler ) {
			 Relationship relationship = ((RelationshipTabHandler) tabHandler).getRelationship();
			 AssignmentCollection currentCapabilityCollection = (AssignmentCollection)((RelationshipTabHandler) tabHandler).getCurrentValues();
			 // For a BindingRelationship, skip the secondary related object of each current binding
			 if (relationship instanceof BindingRelationship) {
				 // Each current value here is a binding, so the object to hide is its secondary
				 // related object. A lookup that fails with NoSuchObjectException is logged and
				 // skipped rather than aborting the search.
				 for (Object bindingObject : currentCapabilityCollection.getManagedObjects()) {
					 ManagedObject mo = null;
					 try {
						mo = ((BindingRelationship) relationship).getSecondaryRelatedObject(((ManagedObject)bindingObject), attributeRightsCollection);
					 } catch (NoSuchObjectException e) {
						 logger.error("ManagedObject not found for  : " + attributeRightsCollection.toString());
					 }
					 
					 if (mo != null)
						 mosFound.skip(mo);
				 }
			 }
			 else {
				 // For other relationships, the currently assigned objects themselves are hidden
				 // in one call.
				 mosFound.skipAll(currentCapabilityCollection.getManagedObjects());
			 }
		}
	}

	
}
