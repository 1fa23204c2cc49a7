package com.talbevel.ims.tabhandlers;

import com.talbevel.idmutils.xmlwriter.XSDWriter;
import com.talbevel.imapi.ScreenHandlerMetaDataContext;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.type.ScopeSecurityType;
import com.talbevel.llsdk6.imsimpl.paging.SearchResults;

import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.Vector;

/**
 * Contract for a tab handler that can run a search; the constants below are the property names and
 * hashmap keys that the search UI reads.
 */
public interface SearchHandler extends ScreenHandler {

    // These are getProperties properties and hashmap keys used by the search UI.
    public final static String SEARCHFIELDS =  "SearchFields";
    public final static String RESULTSFIELDS = "ResultFields";
    public final static String CREATECOPY =    "CreateCopy";
    public final static String CREATENEW =     "CreateNew";
    public final static String CREATETYPE =    "CreateType";
    public final static String ASORGTREE =     "AsOrgTree";
    public final static String ORG =           "Organization.UniqueName";
    public final static String SEARCHDEPTH =   "Organization.AndLower";
    public final static String SUBJECT =       "Subject";
    public final static String UNIQUENAME =    "UniqueName";
    public final static String FRIENDLYNAME =  "FriendlyName";
    public final static String FILTER =        "Filter";
    public final static String CONTAINERSEARCHDEPTH = "ContainerSearchDepth";

    /**
     * Field lists used to build the search screen and the results table.
     */
    public Vector getSearchScreenFields() throws Exception;
    public Vector getSearchResultsFields() throws Exception;

    // Search for this.  The table data is passed via a hashmap because
    // there is a one to one mapping of filterx id with filterx value

    public Object search(HashMap<String, String> filterdata) throws Exception;

    // See if the this search is being instantiated within the context of
    // searching within an org.  If it is, there will be an org search tab
    // handler.  This object will contain a description object and security
    // object.
    public SearchHandler getOrgSearchHandler() throws Exception;

    /**
	 * Given the security rights of the object in question, a security object will be filled
	 * with information on the search of the object.  This may or may not take is into account
	 * any org search results.
	 */
    public void setSecurity(SecurityObject soObj);
    /**
     * Scope security type for the search, kept separate from the SecurityObject set by
     * setSecurity.
     */
    public void setScopeSecurityType(ScopeSecurityType scopeSecurityType);

    public SecurityObject getSecurity();

    /**
	 * After a search is executed, the iterator returned must have a list of objects
	 * of the type looked for.  (i.e. a list of users)
	 */
    public ListIterator getSearchReturnData(Vector<ManagedObject> managedObjects) throws Exception;
    /*
     * During browse operations, we don't pass in the vector of ManagedObjects. We pass in here SearchResults
     * returned by the callback's fetch() call.
     */
    public ListIterator getSearchReturnData(SearchResults mos) throws Exception;

        /*
     * During browse operations, we don't pass in the vector of ManagedObjects. We pass in here SearchResults OR a vector
     * returned by the callback's fetch() call. Hence the object
     */
    public ListIterator getSearchReturnData(Object mos) throws Exception;

    /**
	 * Return a list of strings corresponding to the types being created
	 */
    public List getCreateTypes() throws Exception;

    // This method returns a boolean to indicate whether this tab handler can search.  If it returns false,
    // the search panel will not be available.
    public boolean isSearchPermitted();

    /**
     * The element namespace overload takes an extra namespace for the generated elements; the
     * four-argument form takes none.
     */
    public boolean genSearchResultSchema(ScreenHandlerMetaDataContext context, XSDWriter writer, String namespace, String name, String elementnamespace) throws Exception;

    public boolean genSearchResultSchema(ScreenHandlerMetaDataContext context, XSDWriter writer, String namespace, String name) throws Exception;

    /**
     * The marker flag is only accepted by this overload; the four-argument form takes no such
     * flag.
     */
    public boolean genSearchSchema(ScreenHandlerMetaDataContext context, XSDWriter writer, String namespace, String name, String elementnamespace, boolean marker) throws Exception;
    public boolean genSearchSchema(ScreenHandlerMetaDataContext context, XSDWriter writer, String namespace, String name) throws Exception;

    /**
     * Whether this handler needs a stateful session for its context.
     */
    public boolean requiresStatefulTEWS(ScreenHandlerMetaDataContext context);

    /** this method will tell us if this tab specific search handler needs iMsadmin credentials to get the object of interest */
    public boolean requiresAdminCredentials(ScreenHandlerMetaDataContext context);

	/**
	 * Hook called with the session of a nested task once that task has been submitted.
	 */
	public void nestedTaskSubmitted(TaskSession taskSession);

    // This method returns a boolean to indicate whether this tab handler need an internal
	// search handle embedded in it.  If it returns false,
    // the search panel will not need to invoke this search handler.
    public boolean isInternalSearchHandlerRequired();

    
    /**
     * Returns the search handler to use for the given search data, which may differ from this one.
     */
    public SearchHandler getSearchHandler(HashMap searchData) throws Exception;

	/**
	 * Adds attribute names to the search screen, such as those of associated objects.
	 */
	void setAdditionalSearchScreenAttributes(Set<String> associatedObjectsSearchAttributes);

	/**
	 * Adds attribute names to the result columns, such as those of associated objects.
	 */
	void setResultAttibutes(Set<String> associatedObjectsSearchAttributes);

	/**
	 * Marks this handler as the primary search; isPrimarySearch reports that mark.
	 */
	void setPrimarySearch();
	
	boolean isPrimarySearch();


}
