package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.ScreenHandlerContext;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.abstractinterface.Administerable;
import com.talbevel.llsdk6.imsapi.abstractinterface.Ownable;
import com.talbevel.llsdk6.imsapi.abstractinterface.SelfSubscribing;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.policy.rule.ScopeRule;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.ScopeMatchConstraint;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.ScopeSecurityType;
import com.talbevel.llsdk6.imsimpl.paging.SearchResults;
import com.talbevel.llsdk6.imsimpl.securityengine.PolicyEngine;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Provide a view of searching objects that exhibit the <code>Administerable</code> and <code>Ownable</code> additional
 * rules. This implementation reports an error for any object type that is not set up as both administerable and
 * ownable in the <code>ImsEnvironment</code>. In addition, the security strategy applied to the search depends on the
 * <code>ScopeSecurityType</code> in operation. For example, for the <i>Owner</i> strategy objects are searched using
 * <code>User.getObjectsOwner(ObjectType, ScopeRule)</code>.
 */
public class GenericAdministerableOwnableSearchHandler
    extends StandardSearchHandler {

	 protected static final Logger logger = 
	    	Logger.getLogger(GenericAdministerableOwnableSearchHandler.class.getName());
	    
	 /**
	  * Keep this value fixed so previously serialized handlers still deserialize.
	  */
	 private static final long serialVersionUID = -6910005721155823943L;   
    // owned, delegated, and assigned objects
    public final static SecurityObject USER_OBJECT = new SecurityObject("UserObjects", false);
    public final static SecurityObject OWNERS = new SecurityObject("Owners", false);
    public final static SecurityObject DELEGATORS = new SecurityObject("Delegators", false);
    public final static SecurityObject ASSIGNERS = new SecurityObject("Assigners", false);
    public final static SecurityObject DELEGATORS_AND_ASSIGNERS = new SecurityObject("DelegatorsAssigners", false);

    /**
     * Initialize the search and verify that the use of  <code>Administerable</code>
     * and <code>Ownable</code> will be permitted.
     *
     * @param context the environmental information that the resource uses for initialization
     * @throws Exception thrown if an error occurs while initializing the resource
     */
    @Override
    public void initialize(ScreenHandlerContext context)
        throws Exception {
        super.initialize(context);
        ObjectType ot = getScreen().getAssociatedObjectType();

        // make sure that the ImsEnvironment has the appropriate relationships setup
        // for this operation
        ImsEnvironment env = context.getImsEnvironment();
        // The failure is recorded as an error object in the task session, not thrown, so
        // initialize still returns normally and the handler stays usable.
        if (!env.isAdministerable(ot) || !env.isOwnable(ot)) {
            // not permitted, report an error
            this.getTaskSession().addErrorObjects(
                TaskErrorObject.createTaskErrorObjects(
                    new IMSException("6306", new Object[]{ot.getDisplayName()}),
                    context.getTaskFriendlyName(),
                    ProcessStep.UNKNOWN,
                    ErrorLevel.ERROR,
                    this.getErrorTagName()
                )
            );
        }
    }

    /**
     * Perform the search using attributes set on this search handler.
     *
     * @param map contains the search handler attributes
     * @return the results of the search
     * @exception Exception thrown if there was an error performing the search
     */
    @Override
    public Object search(HashMap map) throws Exception {
    	
    	logger.debug("Entering GenericAdministerableOwnableSearchHandler#search(java.util.HashMap)");
        //check for create Scenario
        if (_taskSession.getTask().getActionType() == ActionType.CREATE) {
            String createNew = (String) map.get("CreateNew");
            // A missing CreateNew is null and fails both tests without a NullPointerException.
            // Only "1" or "true" in any case counts.
            if (("1").equals(createNew) || "true".equalsIgnoreCase(createNew)) {
                logger.debug(
                        "Create case is handled by StandardSearchHandler#search(java.util.HashMap)");
                return super.search(map);
            }
        }

        // CreateCopy is consulted only when the map carries a subject key.
        if(TabHandlerHelper.containsSubjectKey(map)) {
            //create copy
            String createCopy = (String) map.get("CreateCopy");
            if (("1").equals(createCopy) || "true".equalsIgnoreCase(createCopy)) {
                logger.debug(
                        "Create copy case is handled by StandardSearchHandler#search(java.util.HashMap)");
                Object result = super.search(map);

                // Each relationship tab's current values are read after the copy search. The
                // returned values are ignored; only the call matters here.
                Vector<?  extends TabHandler> relationshipTabs = _taskSession.getTabHandlerCollection().getTabHandlersByClass(RelationshipTabHandler.class);
                for (TabHandler relationshipTab : relationshipTabs) {
                    ((RelationshipTabHandler) relationshipTab).getCurrentValues();
                }
                return result;
            }
        }

        // figure out which security behavior to implement with this lookup
        // and original security policy
        if (_securityPolicy != null && _securityPolicy == USER_OBJECT) {
            // in the case of a user object just use the search form now
            SecurityObject origPolicy = _securityPolicy;
            // Clearing the policy makes super.search run without the USER_OBJECT strategy;
            // processUserObejctsSearch puts the saved policy back before it returns normally.
            _securityPolicy = null;
            try {
                return this.processUserObejctsSearch(
                        super.search(map),
                        origPolicy);
            } finally {
                _securityPolicy = origPolicy;
            }
        }
        // search the objects this admin administers, filtered by the scope rule
        if (_securityPolicy != null && _securityPolicy == DELEGATORS_AND_ASSIGNERS) {
            // Only the ADMIN_OF and OWNER_OF paths build a scope rule from the map. The DELEGATORS
            // and ASSIGNERS paths ignore the map's filter fields entirely.
            RawDataCollection rawFilterData = TabHandlerHelper.buildRawDataCollection(map);
            ScopeMatchConstraint constraint = this.buildScopeRuleFilter(rawFilterData);
            ScopeRule scopeRule = new ScopeRule(constraint, null, this.getSearchObjectType());
            return this.convertListToSearchResults(this.processAdminAssigneeSearch(scopeRule));
        }

        if (_securityPolicy != null && _securityPolicy == DELEGATORS) {
            // try to get the corresponding objects this admin can delegate
            return this.convertListToSearchResults(this.processDelegatorSearch());
        }

        if (_securityPolicy != null && _securityPolicy == ASSIGNERS) {
            // try to get the corresponding objects this admin can assign
            return this.convertListToSearchResults(this.processAssignerSearch());
        }

        if (_securityPolicy != null && _securityPolicy == OWNERS) {
            // try to get the corresponding objects this admin owns
            RawDataCollection rawFilterData = TabHandlerHelper.buildRawDataCollection(map);
            ScopeMatchConstraint constraint = this.buildScopeRuleFilter(rawFilterData);
            ScopeRule scopeRule = new ScopeRule(constraint, null, this.getSearchObjectType());
            return this.convertListToSearchResults(this.processOwnerSearch(scopeRule));
        }

        // default
        return super.search(map);
    }

    /**
     * Compose an <code>AssignmentCollection</code> using the possible objects
     * the administrators in scope of this task can assign.
     *
     * @param objectsToSearch a list of object that can be considered for filtering and return
     * as <code>AssignmentCollection</code>
     * @param origPolicy intended to cache the <code>SecurityPolicy</code> in transition during this operation
     * and reinsert it after the filtering is complete
     * @return an <code>AssignmentCollection</code> containing the filtered <i>possible</i>
     * objects
     * @throws Exception thrown is an error occurs during search filter query
     */
    protected Object processUserObejctsSearch(Object objectsToSearch,
            SecurityObject origPolicy)
        throws Exception {
        // possible objects
        AssignmentCollection searchResultsCollection = new AssignmentCollection();

        // assigned objects in this task
        AssignmentCollection currentObjectCollection = (AssignmentCollection) ((RelationshipTabHandler) _tabHandler).getCurrentValues();

        // the objects any admin in this task context can assign
        List<? extends Administerable> objectsAdminCanAssign = this.processUserObjectListSearch(objectsToSearch, true);

        // the objects any admin in this task context can delegate
        List<? extends Administerable> objectsAdminCanAdmin = this.processUserObjectListSearch(objectsToSearch, false);

        // On modify, objects already in the current collection are left out of the possible list.
        // On create, nothing is assigned yet, so every permitted object is offered.
        if (_taskSession.getTSContext().getTask().getActionType() != ActionType.CREATE) {
        	 logger.debug("GenericAdministerableOwnableSearchHandler#processUserObejctsSearch(...) - getObjectsAdminCanManageAsignees returned " + objectsAdminCanAssign.size() + " objects");
            //on Modify task
            for (Administerable object : objectsAdminCanAssign) {
            	 logger.debug("GenericAdministerableOwnableSearchHandler#processUserObejctsSearch(...) - getObjectsAdminCanManageAsignees " + object.getFriendlyName());
                if (!currentObjectCollection.containsObject(object)) {
                	logger.debug("GenericAdministerableOwnableSearchHandler#processUserObejctsSearch(...) - getObjectsAdminCanManageAsignees " + object.getFriendlyName() + " updateing AddToSearchMember");
                    // An object is offered as a member only when the tab manages members, and as
                    // an admin only when it manages admins. The same object can land in both
                    // lists.
                    if (((RelationshipTabHandlerBase) _tabHandler)._manageMembers) {
                        searchResultsCollection.updateAddToSearchMember(object);
                    }
                }
            }
            for (Administerable object : objectsAdminCanAdmin) {
            	logger.debug("GenericAdministerableOwnableSearchHandler:processUserObejctsSearch - getAdminRolesAdminCanGrantAdmin " + object.getFriendlyName());
                if (!currentObjectCollection.containsObject(object)) {
                	 logger.debug("GenericAdministerableOwnableSearchHandler:processUserObejctsSearch - getAdminRolesAdminCanGrantAdmin " + object.getFriendlyName() + " updateing AddToSearchAdmin");
                    if (((RelationshipTabHandlerBase) _tabHandler)._manageAdmins) {
                        searchResultsCollection.updateAddToSearchAdmin(object);
                    }
                }
            }
        } else {
            //on create task
            for (Administerable object : objectsAdminCanAssign) {
            	 logger.debug("GenericAdministerableOwnableSearchHandler#processUserObejctsSearch(...) on CREATE - getObjectsAdminCanManageAsignees " + object.getFriendlyName());
                if (((RelationshipTabHandlerBase) _tabHandler)._manageMembers) {
                    searchResultsCollection.updateAddToSearchMember(object);
                }
            }
            for (Administerable object : objectsAdminCanAdmin) {
            	 logger.debug("GenericAdministerableOwnableSearchHandler#processUserObejctsSearch(...) on CREATE - getObjectsAdminCanManageDelegates " + object.getFriendlyName());
                if (((RelationshipTabHandlerBase) _tabHandler)._manageAdmins) {
                    searchResultsCollection.updateAddToSearchAdmin(object);
                }
            }
        }

        // restore the original security policy
        _securityPolicy = origPolicy;
        //search results on return status
        return searchResultsCollection;
    }

    /**
     * isManageMember true asks for objects the admins can assign members to; false asks for
     * objects they can delegate admin rights on.
     */
    protected List<? extends Administerable> processUserObjectListSearch(Object objectsToSearch, boolean isManageMember)
        throws Exception {
        ListIterator<? extends Administerable> objectsToSearchIterator = null;
        // Rewinding matters because the same SearchResults is walked twice, once for assignees and
        // once for delegates; without first() the second pass would start where the first ended. A
        // List gets a fresh iterator on each call instead.
        if (objectsToSearch instanceof SearchResults) {
            ((SearchResults) objectsToSearch).first();
            // SearchResults is used directly as the ListIterator. Any input that is neither
            // SearchResults nor List leaves the iterator null when it reaches PolicyEngine.
            objectsToSearchIterator = (ListIterator<Administerable>) objectsToSearch;
        } else if (objectsToSearch instanceof List) {
            objectsToSearchIterator = ((List<? extends Administerable>) objectsToSearch).listIterator();
        }
        List<? extends Administerable> objects;
        if (isManageMember) {
            objects = PolicyEngine.getObjectsAdminCanManageAsignees(_taskSession.getTSContext(), objectsToSearchIterator);
        } else {
            objects = PolicyEngine.getObjectsAdminCanManageDelegates(_taskSession.getTSContext(), objectsToSearchIterator);
        }
        return processUserObjectRelationships(objects);
    }

    private List<? extends Ownable> processOwnerSearch(ScopeRule rule)
        throws Exception {
        User admin = _taskSession.getTSContext().getAdministrator();
        return admin.getObjectsOwner(this.getSearchObjectType(), rule);
    }

    private ObjectType getSearchObjectType()
            throws SmApiException, Exception {
        // This is the same screen object type that initialize checks for administerable and
        // ownable support.
        return this.getContext().getScreen().getAssociatedObjectType();
    }

    private List<? extends Administerable> processAssignerSearch()
            throws Exception {
        User admin = _taskSession.getTSContext().getAdministrator();
        return admin.getObjectsAdminsWithAsignRights(this.getSearchObjectType());
    }

    private List<? extends Administerable> processDelegatorSearch()
            throws Exception {
        User admin = _taskSession.getTSContext().getAdministrator();
        return admin.getObjectsAdminsWithDelegateRights(this.getSearchObjectType());
    }

    private List<? extends Administerable> processAdminAssigneeSearch(ScopeRule rule)
            throws Exception {
        User admin = _taskSession.getTSContext().getAdministrator();
        return admin.getObjectsAdmin(this.getSearchObjectType(), rule);
    }
    /**
     * Apply the security strategy based on the <code>ScopeSecurityType</code>.
     * @param scopeSecurityType specifies the security strategy for administration and search by the
     * source <code>Task</code>
     *
     */
    @Override
    public void setScopeSecurityType(ScopeSecurityType scopeSecurityType) {
        // ADMIN_OF maps to DELEGATORS_AND_ASSIGNERS and OWNER_OF to OWNERS. ADMIN_ADMIN maps to
        // DELEGATORS and MEMBER_ADMIN to ASSIGNERS. Any other type sets USER_OBJECT only for
        // relationship tabs; otherwise the current policy is left unchanged.
        if (scopeSecurityType == ScopeSecurityType.ADMIN_OF) {
            this.setSecurity(GenericAdministerableOwnableSearchHandler.DELEGATORS_AND_ASSIGNERS);
        } else if (scopeSecurityType == ScopeSecurityType.OWNER_OF) {
            this.setSecurity(GenericAdministerableOwnableSearchHandler.OWNERS);
        } else if (scopeSecurityType == ScopeSecurityType.ADMIN_ADMIN) {
            this.setSecurity(DELEGATORS);
        } else if (scopeSecurityType == ScopeSecurityType.MEMBER_ADMIN) {
            this.setSecurity(ASSIGNERS);
        } else if (_tabHandler instanceof RelationshipTabHandler) {
            // catch all
            this.setSecurity(GenericAdministerableOwnableSearchHandler.USER_OBJECT);
        }
    }

    /**
     * Check to see if the list processing should make special considerations for <code>SelfSubscribing</code>
     * objects. In the case that this handler processes a relationship with <code>User</code> objects we need to
     * interpret and further process the results.
     * @param objects the objects to filter based on relationship with <code>SelfSubscribing</code>
     * @return a filtered or original list, dependent upon the stipulations of this method call.
     */
    private  List<? extends Administerable> processUserObjectRelationships(List<? extends Administerable> objects) {

        // The filter applies only when the list is non-empty, the tab is a RelationshipTabHandler,
        // the primary type is USER and the first element is SelfSubscribing. Only the first
        // element is tested, yet every element is cast below, so all elements must be
        // SelfSubscribing once the first one is.
        boolean selfSubscribingProcess = !objects.isEmpty() && (this.getTabHandler() instanceof RelationshipTabHandler);
        if (selfSubscribingProcess) {
            ObjectType primaryObjType = ((RelationshipTabHandler) this.getTabHandler()).getPrimaryObjectType();
            Administerable first = objects.get(0);
            selfSubscribingProcess = (primaryObjType == ObjectType.USER) && (first instanceof SelfSubscribing);
            if (selfSubscribingProcess) {
                List<Administerable> results = new ArrayList<Administerable>();

                boolean includeSelfSubscribing = ((RelationshipTabHandler) _tabHandler).determineSelfSubscribing();
                boolean includeNonSelfSubscribing = ((RelationshipTabHandler) _tabHandler).determineNonSelfSubscribing();
                // Example: for [A self-subscribing, B not], with self-subscribing included and
                // non-self-subscribing excluded, the result is [A]. With both excluded it is
                // empty.
                for (Administerable administerable : objects) {
                    SelfSubscribing obj = (SelfSubscribing) administerable;

                    if (obj.isSelfSubscribing()) {
                        if (includeSelfSubscribing) {
                            // add self subscribing user objects to list of
                            // searchResults based on the checkbox of TabHandler
                            results.add(administerable);
                        }
                    } else {
                        if (includeNonSelfSubscribing) {
                            // add non self subscribing user objects to list of
                            // searchResults based on the checkbox of TabHandler
                            results.add(administerable);
                        }
                    }
                }
                return results;
            }
        }
        return objects;
    }

    @Override
    /** {@inheritDoc} **/
    protected SearchResults convertListToSearchResults(List list)
            throws Exception {
        // Every list result from the DELEGATORS, ASSIGNERS, OWNERS and DELEGATORS_AND_ASSIGNERS
        // branches goes through the self-subscribing filter here. The USER_OBJECT path applies it
        // in processUserObjectListSearch instead.
        return super.convertListToSearchResults(processUserObjectRelationships(list));
    }
    
    @Override
   	public boolean isSearchPermitted() {
   		// Search is always permitted here; the choice of security policy in search limits what is
   		// returned instead.
   		return true;
   	}


}
