/*
 * Answers organization searches for a task session. search() takes the caller's filter map and may
 * return early with a brand-new org or with the $subject org. Otherwise it builds an attribute
 * filter and routes the request, by the handler's security policy, to one of five finders. Each
 * finder rebuilds the raw filter data, the attribute filter (after default filtering) and the org
 * constraint, then queries the organization provider. The filter map is kept in a field because
 * getAttributeRightsCollection reads it, so search() must run before any finder asks for attribute
 * rights.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.ims.paging.StandardPagingCallback;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.llsdk6.imsapi.metadata.AttributeRight;
import com.talbevel.llsdk6.imsapi.policy.rule.ScopeRule;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.AttributeExpression;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.GenericAttributeFilter;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.OrgFilter;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.OrgScopeConstraint;
import com.talbevel.llsdk6.imsapi.provider.OrganizationProvider;
import com.talbevel.llsdk6.imsapi.provider.SecurityProvider;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.PermissionType;
import com.talbevel.llsdk6.imsapi.type.ScopePurpose;
import com.talbevel.llsdk6.imsapi.type.ScopeSecurityType;
import com.talbevel.llsdk6.imsapi.utility.TSContext;
import com.talbevel.llsdk6.imsimpl.paging.PagingCallbackImpl;
import com.talbevel.llsdk6.imsimpl.paging.SearchResults;
import com.talbevel.llsdk6.imsimpl.securityengine.PolicyEngine;
import com.talbevel.llsdk6.imsimpl.securityengine.PolicyEngineSearchContext;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Search handler for Organizations.
 */

public class OrgSearchHandler extends SearchHandlerBase {

    static final private long serialVersionUID = 4222754810665094949L;
    /**
     * Filter map from the latest search() call, null until search() runs;
     * getAttributeRightsCollection reads its AsOrgTree entry from here.
     */
    private HashMap           filterData       = null;

    /**
     * These policy markers are compared by reference (==) in search() and getOrgSearchHandler, so
     * only these exact instances select the user, group or org branch; a separately constructed
     * SecurityObject with the same name would match none of them.
     */
    public static final SecurityObject GROUPSEARCH = new SecurityObject("GroupSearch",true);
    public static final SecurityObject USERSEARCH = new SecurityObject("UserSearch",true);
    public static final SecurityObject ORGSEARCH = new SecurityObject("OrgSearch",true);

    // ----------------------------------------------------------------------------------
    /**
     * Gets the search handler for organization based on the property settings.
     *
     * @see com.talbevel.ims.tabhandlers.SearchHandler
     * @return SearchHandler
     */
    public SearchHandler getOrgSearchHandler() {
        // Takes the base class's org search handler and gives it a policy that mirrors this one:
        // USERSEARCH and GROUPSEARCH pass through, while every other policy, including null,
        // INSCOPE and NONE, becomes ORGSEARCH.
        SearchHandler searchHandler = super.getOrgSearchHandler();
        if (_securityPolicy == USERSEARCH) {
            searchHandler.setSecurity(USERSEARCH);
        } else if (_securityPolicy == GROUPSEARCH) {
            searchHandler.setSecurity(GROUPSEARCH);
        } else {
            searchHandler.setSecurity(ORGSEARCH);
        }
        return (searchHandler);
    }

//========================================================================================
/**
 * The method called to actually execute the search.  This same signature should be
 * used by implementors of searches, when adding new search handlers.
 * @return A Vector of results.
 */

    public Object search(HashMap filterData) throws Exception {

        // Stored before anything else because every finder below calls
        // getAttributeRightsCollection, which reads this field rather than a parameter.
        this.filterData = filterData;
        Vector orgs = new Vector();

        // This provider is used only by the CreateNew case below; each finder fetches its own.
        OrganizationProvider op = InternalServiceAccessor.getOrgProvider(_taskSession.getIMSEnvironment());

        //------------------------
        //If action is Create, and CreateNew is set, just return a new org
        //------------------------
        if (_taskSession.getTask().getActionType() == ActionType.CREATE) {

            // CreateNew counts as set only for exactly "1" or for "true" in any letter case; a
            // missing key gives null, which both checks reject, so the search continues past this
            // block.
            String createNew = (String)filterData.get("CreateNew");

            if ("1".equals(createNew) || "true".equalsIgnoreCase(createNew)) {
                TheContainer.logDebugMessage("Creating a NEW Organization");
                AttributeRightsCollection attributeCollection = new AttributeRightsCollection();
                Hashtable attributeNames = new Hashtable();

                // The new organization is built with a null first argument and empty
                // attribute-name and rights collections, then returned alone, skipping filtering,
                // the security policy and logical conversion.
                orgs.add(op.createOrg(null, attributeNames, attributeCollection));
                return orgs;
            }
        }


        //------------------------
        //If there is a $subject, just return the subject.
        //------------------------

        if (TabHandlerHelper.containsSubjectKey(filterData)) {
            TheContainer.logDebugMessage("OrgSearchHandler: Action is not " +
                    "create, but subject is set " +
                    "returning task");

            //There is a $subject field set - put it into 
            //the return vector to set it as the UI subject

            Organization org = getOrgFromSubject(filterData);
            // When CreateCopy is set, the subject is cloned as a new object, and this is allowed
            // for any action type; without it, a CREATE task refuses to use an existing org as its
            // subject.
            String createCopy = (String)filterData.get("CreateCopy");
            if ("1".equals(createCopy) || "true".equalsIgnoreCase(createCopy)) {
                Organization newOrg =(Organization)org.createCopyAsNew();
                orgs.add(newOrg);
            }
            else {
                if (_taskSession.getTask().getActionType() == ActionType.CREATE) {
                    TheContainer.logErrorMessage("Subject is set on a create without a copy");
                    // Error 5100 carries the task's friendly name as its only parameter, and
                    // throwing it aborts the search instead of returning an empty result.
                    IMSException imsEx = new IMSException();
                    Object[] params = new Object[1];
                    params[0] = _taskSession.getTask().getFriendlyName();
                    imsEx.addUserMessage("5100", params);
                    throw imsEx;
                }
                orgs.add(org);
            }

            /*
             * WORK ON CONVERT TO LOGICAL ATTRIBUTES
             */
            InternalServiceAccessor.getLogicalAttributeService().convertPhysicalToLogical(orgs,_taskSession);
            // The result is a one-element vector holding the copy or the subject itself, so
            // whenever a subject key is present the filter and the security policy are ignored.
            return orgs;
        }

        //
        // Build the filter and pass to the right search method.  That's it!
        //
        RawDataCollection rawFilterData = TabHandlerHelper.buildRawDataCollection(filterData);

        try {
            // This is a trial build whose result is discarded, since each finder rebuilds its
            // filter from the map. An exception here is treated as "nothing matches", so search()
            // returns an empty vector instead of failing.
            buildDOFilter(rawFilterData);
        } catch (Exception e) {
            TheContainer.logDebugMessage("OrgSearchHandler:buildDOFilter " +
                    "threw an exception-returning empty vector");
            //The exception thrown means to return an empty vector -
            //not an error
            return new Vector();
        }

        // Policies are matched by reference. A null or unrecognised policy matches none of these
        // branches and falls through to the in-scope search at the end.
        if (_securityPolicy != null && _securityPolicy == USERSEARCH) {
            return processOrgSearchUser(filterData);
        } else if (_securityPolicy != null && _securityPolicy == GROUPSEARCH) {
            return processOrgSearchGroup(filterData);
        } else if (_securityPolicy != null && _securityPolicy == ORGSEARCH) {
            return processOrgSearchOrg(filterData);
        } else if (_securityPolicy != null && _securityPolicy == SecurityObject.INSCOPE) {
            return findOrgsInScope(filterData);
        } else if (_securityPolicy != null && _securityPolicy == SecurityObject.NONE) {
            return findAllOrgs(filterData);
        }

        // Reached when no policy matched, so by default the search is restricted to the
        // administrator's scope.
        return findOrgsInScope(filterData);
    }

    /**
     * Returns every organization that matches the filter and the org constraint, in scope or not.
     */
    private Vector findAllOrgs(HashMap filterData) throws Exception {

        // Rebuilds the raw data and the filter from the map rather than reusing the ones search()
        // built; a map without expressions yields a null filter, which still goes through
        // applyDefaultDOFilter below.
        RawDataCollection rawFilterData = TabHandlerHelper.buildRawDataCollection(filterData);
        OrgFilter filter = (OrgFilter) buildDOFilter(rawFilterData);

        /* ---------------------------------
              GET THE ORG FILTER - THIS IS THE
                          FILTER THAT IS PLACED ON ATTRIBUTES
                          LIKE LOCATION
                          ---------------------------------*/
        OrgScopeConstraint orgConstraint = getOrgFilter(rawFilterData);

        /*---------------------------------
              APPLY DEFAULT FILTERING
              ---------------------------------*/
        filter = (OrgFilter) applyDefaultDOFilter(filter, OrgFilter.class);

        /* ---------------------------------
              GET THE ORG PROVIDER
              ---------------------------------*/
        OrganizationProvider op = InternalServiceAccessor.getOrgProvider(_taskSession.getIMSEnvironment());

        // no task context: all organizations, not only those in the administrator's scope
        Vector orgsMatchingFilter = op.findOrgs(null, filter, orgConstraint, null, getAttributeRightsCollection());

        /*
             * WORK ON CONVERT TO LOGICAL ATTRIBUTES
             */
        InternalServiceAccessor.getLogicalAttributeService().convertPhysicalToLogical(orgsMatchingFilter, _taskSession);
        // Returns a plain, already converted Vector, whereas findOrgsInScope returns paged
        // SearchResults; search() declares Object so that its callers can receive either shape.
        return orgsMatchingFilter;
    }

    //----------------------------------------------------------------------------------
    private SearchResults<Organization> findOrgsInScope(HashMap filterData) throws Exception {

        // Limits results to the administrator's scope. The policy engine gets the union of the
        // administrator's ORG scope rules for this task, plus an ad hoc rule built from the
        // caller's filter and org constraint. The provider returns paged SearchResults rather than
        // a full Vector.
        RawDataCollection rawFilterData = TabHandlerHelper.buildRawDataCollection(filterData);

        OrgFilter filter = (OrgFilter) buildDOFilter(rawFilterData);

        /*---------------------------------
              GET THE ORG FILTER - THIS IS THE
              FILTER THAT IS PLACED ON ATTRIBUTES
              LIKE LOCATION
              ---------------------------------*/
        OrgScopeConstraint orgConstraint = getOrgFilter(rawFilterData);

        // A null filter or constraint is only logged, never rejected; whatever remains after
        // default filtering goes into the ad hoc ScopeRule unchanged.
        if (filter == null) {
            TheContainer.logDebugMessage("findOrgsInScope:There was no " +
                    "org filter specified - using null");
        } else {
            TheContainer.logDebugMessage("findOrgsInScope:The org filter created is "
                    + filter.toString());
        }
        /*---------------------------------
              APPLY DEFAULT FILTERING
              ---------------------------------*/
        filter = (OrgFilter) applyDefaultDOFilter(filter, OrgFilter.class);

        if (filter == null) {
            TheContainer.logDebugMessage("findOrgsInScope: The filter is still "
                    + "null after applyDefaultDOFilter");
        } else {
            TheContainer.logDebugMessage("findOrgsInScope: The org filter after "
                    + "apply default filtering is "
                    + filter.toString());
        }

        if (orgConstraint == null) {
            TheContainer.logDebugMessage("findOrgsInScope: OrgConstraint "
                    + "is null - no filter was specified for org - using null");
        } else {
            TheContainer.logDebugMessage("findOrgsInScope:The org constraint created is "
                    + orgConstraint.toString());
        }

        /* ---------------------------------
            CALL FIND ORGS
           ---------------------------------*/
        OrganizationProvider op = InternalServiceAccessor.getOrgProvider(_taskSession.getIMSEnvironment());
        TSContext ctx = _taskSession.getTSContext();

        ImsEnvironment env = _taskSession.getTSContext().getTask().getImsEnvironment();
        // ScopePurpose.ALL is used both for fetching these rules and in the search context below,
        // so the rules and the search share the same purpose.
        Vector<ScopeRule> union = PolicyEngine.getScopeRules(env, ctx.getAdministrator(), ctx.getTask(), ObjectType.ORG, ScopePurpose.ALL);
        ScopeRule adhoc = new ScopeRule(filter, orgConstraint, ObjectType.ORG);
        
        PolicyEngineSearchContext searchContext = new PolicyEngineSearchContext();
        searchContext.setEnvironment(env);
        searchContext.setDirectory(ctx.getTask().getImsDirectory());
        searchContext.setObjecType(ObjectType.ORG);
        searchContext.setScopePurpose(ScopePurpose.ALL);
        searchContext.setUnion(union);
        searchContext.setScopeRule(adhoc);
        searchContext.setTsCtx(ctx);
        searchContext.setRequestedAttrs(getAttributeRightsCollection());
        // The paging context is built from the same filter map as the search terms, so one request
        // carries both what to find and which page to return.
        searchContext.setPagingContext(getPagingContext(filterData));
        
        // Results are not converted here. Instead, the provider's paging callback is wrapped in a
        // StandardPagingCallback bound to the task session, and the cast requires the provider's
        // callback to be a PagingCallbackImpl.
        SearchResults<Organization> orgsFound = op.findOrgsInScope(searchContext);

        /* ---------------------------------
                      CONVERT TO LOGICAL ATTRIBUTES
                      --------------------------------*/
        orgsFound.setCallback(new StandardPagingCallback<Organization>((PagingCallbackImpl)orgsFound.getCallback(), getTaskSession()));

        TheContainer.logDebugMessage("GroupSearchHandler: FindUsersInScope - "
                + "number of users returned is "
                + orgsFound.getTotalCount());

        return orgsFound;
    }
    //----------------------------------------------------------------------------------
    private Object processOrgSearchUser(HashMap filterData) throws Exception {

        RawDataCollection rawFilterData = TabHandlerHelper.buildRawDataCollection(filterData);
        SecurityProvider sp = InternalServiceAccessor.getSecurityProvider(_taskSession.getIMSEnvironment());

        // The only difference from processOrgSearchGroup and processOrgSearchOrg, apart from log
        // text, is this object type; those two pass GROUP and ORG to buildOrgScopeConstraint.
        OrgScopeConstraint userScopeComponent = sp.buildOrgScopeConstraint(_taskSession.getTSContext(), ObjectType.USER);

        OrgFilter filter = (OrgFilter) buildDOFilter(rawFilterData);

        /*---------------------------------
              GET THE ORG FILTER - THIS IS THE
              FILTER THAT IS PLACED ON ATTRIBUTES
              LIKE LOCATION
              ---------------------------------*/
        OrgScopeConstraint orgConstraint = getOrgFilter(rawFilterData);

        if (filter == null) {
            TheContainer.logDebugMessage("processOrgSearchUsers:There was no " +
                    "org filter specified - using null");
        } else {
            TheContainer.logDebugMessage("processOrgSearchUser:The org filter created is "
                    + filter.toString());
        }
        /*---------------------------------
              APPLY DEFAULT FILTERING
              ---------------------------------*/
        filter = (OrgFilter) applyDefaultDOFilter(filter, OrgFilter.class);

        if (filter == null) {
            TheContainer.logDebugMessage("ProcessOrgSearchUser: The filter is still "
                    + "null after applyDefaultDOFilter");
        } else {
            TheContainer.logDebugMessage("processOrgSearchUser: The org filter after "
                    + "apply default filtering is "
                    + filter.toString());
        }

        if (orgConstraint == null) {
            TheContainer.logDebugMessage("processOrgSearchUser: OrgConstraint "
                    + "is null - no filter was specified for org - using null");
        } else {
            TheContainer.logDebugMessage("processOrgSearchUser:The org constraint created is "
                    + orgConstraint.toString());
        }

        /* ---------------------------------
               CALL FIND ORGS
              ---------------------------------*/
        OrganizationProvider op = InternalServiceAccessor.getOrgProvider(_taskSession.getIMSEnvironment());

        // Arguments are positional: TS context, attribute filter, org constraint, security scope
        // constraint and requested attributes. findAllOrgs passes null for both the context and
        // the scope constraint, which is what makes its search unrestricted.
        Vector orgsMatchingFilter = op.findOrgs(_taskSession.getTSContext(),
                filter,
                orgConstraint,
                userScopeComponent,
                getAttributeRightsCollection());

        /* ---------------------------------
                       CONVERT TO LOGICAL ATTRIBUTES
                       --------------------------------*/
        InternalServiceAccessor.getLogicalAttributeService().convertPhysicalToLogical(orgsMatchingFilter, _taskSession);

        return orgsMatchingFilter;
    }

    /**
     * Chosen when the policy is GROUPSEARCH; it runs the same steps as processOrgSearchUser, with
     * the security scope constraint built for ObjectType.GROUP.
     */
    private Object processOrgSearchGroup(HashMap filterData) throws Exception {

        RawDataCollection rawFilterData = TabHandlerHelper.buildRawDataCollection(filterData);
        SecurityProvider sp = InternalServiceAccessor.getSecurityProvider(_taskSession.getIMSEnvironment());
        OrgScopeConstraint groupScopeComponent = sp.buildOrgScopeConstraint(_taskSession.getTSContext(), ObjectType.GROUP);

        OrgFilter filter = (OrgFilter) buildDOFilter(rawFilterData);

        /*---------------------------------
        GET THE ORG FILTER - THIS IS THE
        FILTER THAT IS PLACED ON ATTRIBUTES
        LIKE LOCATION
        ---------------------------------*/
        OrgScopeConstraint orgConstraint = getOrgFilter(rawFilterData);

        if (filter == null) {
            TheContainer.logDebugMessage("processOrgSearchGroup:There was no " +
                    "org filter specified - using null");
        } else {
            TheContainer.logDebugMessage("processOrgSearchGroup:The org filter created is "
                    + filter.toString());
        }
        /*---------------------------------
        APPLY DEFAULT FILTERING
        ---------------------------------*/
        filter = (OrgFilter) applyDefaultDOFilter(filter, OrgFilter.class);

        if (filter == null) {
            TheContainer.logDebugMessage("ProcessOrgSearchGroup: The filter is still "
                    + "null after applyDefaultDOFilter");
        } else {
            TheContainer.logDebugMessage("processOrgSearchGroup: The org filter after "
                    + "apply default filtering is "
                    + filter.toString());
        }

        if (orgConstraint == null) {
            TheContainer.logDebugMessage("processOrgSearchGroup: OrgConstraint "
                    + "is null - no filter was specified for org - using null");
        } else {
            TheContainer.logDebugMessage("processOrgSearchGroup:The org constraint created is "
                    + orgConstraint.toString());
        }

        /* ---------------------------------
        CALL FIND ORGS
        ---------------------------------*/
        OrganizationProvider op = InternalServiceAccessor.getOrgProvider(_taskSession.getIMSEnvironment());

        Vector orgsMatchingFilter = op.findOrgs(_taskSession.getTSContext(),
                filter,
                orgConstraint,
                groupScopeComponent,
                getAttributeRightsCollection());

        /* ---------------------------------
        CONVERT TO LOGICAL ATTRIBUTES
        --------------------------------*/
        InternalServiceAccessor.getLogicalAttributeService().convertPhysicalToLogical(orgsMatchingFilter, _taskSession);

        return orgsMatchingFilter;
    }

    /**
     * Chosen when the policy is ORGSEARCH; it runs the same steps as processOrgSearchUser, with
     * the security scope constraint built for ObjectType.ORG.
     */
    private Object processOrgSearchOrg(HashMap filterData)  throws Exception {

        RawDataCollection rawFilterData = TabHandlerHelper.buildRawDataCollection(filterData);
        SecurityProvider sp = InternalServiceAccessor.getSecurityProvider(_taskSession.getIMSEnvironment());
        OrgScopeConstraint orgScopeComponent = sp.buildOrgScopeConstraint(_taskSession.getTSContext(), ObjectType.ORG);

        OrgFilter filter = (OrgFilter) buildDOFilter(rawFilterData);

        /*---------------------------------
            GET THE ORG FILTER - THIS IS THE
            FILTER THAT IS PLACED ON ATTRIBUTES
            LIKE LOCATION
            ---------------------------------*/
        OrgScopeConstraint orgConstraint = getOrgFilter(rawFilterData);

        if (filter == null) {
            TheContainer.logDebugMessage("processOrgSearchOrg:There was no " +
                    "org filter specified - using null");
        } else {
            TheContainer.logDebugMessage("processOrgSearchOrg:The org filter created is "
                    + filter.toString());
        }
        /*---------------------------------
            APPLY DEFAULT FILTERING
            ---------------------------------*/
        filter = (OrgFilter) applyDefaultDOFilter(filter, OrgFilter.class);

        if (filter == null) {
            TheContainer.logDebugMessage("ProcessOrgSearchOrg: The filter is still "
                    + "null after applyDefaultDOFilter");
        } else {
            TheContainer.logDebugMessage("processOrgSearchOrg: The org filter after "
                    + "apply default filtering is "
                    + filter.toString());
        }

        if (orgConstraint == null) {
            TheContainer.logDebugMessage("processOrgSearchOrg: OrgConstraint "
                    + "is null - no filter was specified for org - using null");
        } else {
            TheContainer.logDebugMessage("processOrgSearchOrg:The org constraint created is "
                    + orgConstraint.toString());
        }

        /* ---------------------------------
              CALL FIND ORGS
              ---------------------------------*/
        OrganizationProvider op = InternalServiceAccessor.getOrgProvider(_taskSession.getIMSEnvironment());

        Vector orgsMatchingFilter = op.findOrgs(_taskSession.getTSContext(),
                filter,
                orgConstraint,
                orgScopeComponent,
                getAttributeRightsCollection());

        /* ---------------------------------
                 CONVERT TO LOGICAL ATTRIBUTES
                 --------------------------------*/
        InternalServiceAccessor.getLogicalAttributeService().convertPhysicalToLogical(orgsMatchingFilter, _taskSession);

        return orgsMatchingFilter;
    }
//========================================================================================
/**
 * Build the DO filter for search purposes.
 */
    protected GenericAttributeFilter buildDOFilter(RawDataCollection rawFilterData) throws Exception {

        OrgFilter doFilter = null;

        Vector expressions = new Vector();
        Vector conjunctions = new Vector();

        // getExpressionsConjunctions fills both empty vectors from the raw data, and the resulting
        // expression count decides the shape of the filter.
        getExpressionsConjunctions(rawFilterData,expressions,conjunctions);

        // With no expressions the result is null, which every caller logs and passes on. With one
        // expression the single-expression constructor is used and conjunctions are ignored. With
        // two or more, for example two expressions, the list form receives both vectors together.
        if (expressions.size() == 0) {
            doFilter = null;
        }
        else if (expressions.size() == 1) {
            AttributeExpression expression = (AttributeExpression) expressions.elementAt(0);
            doFilter = new OrgFilter(expression, true);
        }
        else {
            doFilter = new OrgFilter(expressions,conjunctions,true);
        }
        return doFilter;
    }

//========================================================================================

    private Organization getOrgFromSubject(HashMap filterData) throws Exception {

        // Returns null rather than throwing when the subject object is missing or is not an
        // Organization.
        Organization org = null;
        ManagedObject mo = getManagedObjectFromSubject(filterData);

        if (mo instanceof Organization) {
            org = (Organization)mo;
        }
        return org;
    }

    public AttributeRightsCollection getAttributeRightsCollection() throws Exception {

        // The base rights are extended only when AsOrgTree is exactly "1" ("true" does not count
        // here, unlike CreateNew); the three read-only entries added are %ORG_NAME%,
        // %ORG_CHAIN_IDS% and %ORG_CHAIN_NAMES%.
        AttributeRightsCollection collection = super.getAttributeRightsCollection();

        if ("1".equals(filterData.get("AsOrgTree"))) {
            collection.addEntry(new AttributeRight("%ORG_NAME%",PermissionType.READONLY));
            collection.addEntry(new AttributeRight("%ORG_CHAIN_IDS%",PermissionType.READONLY));
            collection.addEntry(new AttributeRight("%ORG_CHAIN_NAMES%",PermissionType.READONLY));
        }
        return collection;
    }

    public void setScopeSecurityType(ScopeSecurityType scopeSecurityType) {
        // Only two scope types change the policy: ALL_OBJECTS_INSCOPE selects the in-scope search,
        // and ALL_OBJECTS selects findAllOrgs with no scope restriction; any other value leaves
        // the current policy as it was.
        if (scopeSecurityType == ScopeSecurityType.ALL_OBJECTS_INSCOPE) {
            setSecurity(SecurityObject.INSCOPE);
        }
        else if (scopeSecurityType == ScopeSecurityType.ALL_OBJECTS) {
            setSecurity(SecurityObject.NONE);
        }
    }
}
