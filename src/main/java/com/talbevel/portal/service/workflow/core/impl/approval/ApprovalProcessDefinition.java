/*
 * Describes an approval process as a stored WF PROCESS DEF managed object whose activities live in
 * linked-data sections, one per activity, named by the activity's internal name. The first
 * constructor writes that layout from in-memory activities, and the second reads it back into the
 * same activityMap, keyed by activity-type ids built from those names. Loaded definitions are
 * cached per session by getProcessDefinitions, which the lookup methods and ApprovalObjectList
 * read through. Activities can be found by id, by internal name or by display name, and each
 * yields one participant request.
 */
package com.talbevel.portal.service.workflow.core.impl.approval;

import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsimpl.jdbcmanagedobject.JDBCManagedObject;
import com.talbevel.llsdk6.imsimpl.paging.SearchContext;
import com.talbevel.llsdk6.imsimpl.paging.SearchResults;
import com.talbevel.portal.service.workflow.IWorkflowConstants;
import com.talbevel.portal.service.workflow.core.IProcessActivity;
import com.talbevel.portal.service.workflow.core.IProcessDefinition;
import com.talbevel.portal.service.workflow.core.IWFObjectId;
import com.talbevel.portal.service.workflow.core.IWFSession;
import com.talbevel.portal.service.workflow.core.ParticipantRequest;
import com.talbevel.portal.service.workflow.core.WorkflowException;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApprovalProcessDefinition extends BaseApprovalObject implements
        IProcessDefinition {

    private static final long serialVersionUID = -5253472698744059361L;
    private static ObjectType objectType = ObjectType.fromString("WF PROCESS DEF");
    private static final String ATTR_INITIAL_STATE = "initialState";
    private static final String ATTR_INTERNAL = "internal";
    private static final String ACTIVITY_KEY_ID = "id";
    private static final String ACTIVITY_KEY_NAME = "name";
    private static final String ACTIVITY_KEY_DESCRIPTION = "description";
    /**
     * Each action is stored in its activity's section under this prefix plus the action name, for
     * example "action:escalated", mapped to the value getNextActivity later returns.
     */
    private static final String ACTIVITY_KEY_ACTION_PREFIX = "action:";
    // Process definitions cached per session
    private static Map<IWFSession, List<ApprovalProcessDefinition>> definitions = new HashMap<IWFSession, List<ApprovalProcessDefinition>>();
    private String initialState;
    private boolean internal;
    /**
     * Keys are activity-type ApprovalObjectIds whose id is the activity's internal name, so
     * lookups need that exact type and name.
     */
    private Map<IWFObjectId, ApprovalProcessActivity> activityMap = new HashMap<IWFObjectId, ApprovalProcessActivity>();

    ApprovalProcessDefinition(ApprovalSession session, String name, String description, String initialState, boolean internal, Collection<ApprovalProcessActivity> activities) throws SmApiException {

        super(null, session, IWorkflowConstants.WF_OBJECT_TYPE_PROCESS_DEF, objectType, name, description);
        this.initialState = initialState;
        this.internal = internal;
        Map<String, Map<String, String>> linkedData = new HashMap<String, Map<String, String>>();
        for (ApprovalProcessActivity activity : activities) {
            Map<String, String> data = new HashMap<String, String>();
            // The stored id is the activity's own id, which the loading constructor passes back as
            // its internal ID.
            data.put(ACTIVITY_KEY_ID, ((ApprovalObjectId) activity.getId()).getNativeID().toString());
            data.put(ACTIVITY_KEY_NAME, activity.getName());
            data.put(ACTIVITY_KEY_DESCRIPTION, activity.getDescription());
            for (Map.Entry<String, String> action : activity.getActions().entrySet()) {
                data.put(ACTIVITY_KEY_ACTION_PREFIX + action.getKey(), action.getValue());
            }
            // The section name is the internal activity name; duplicate names overwrite one
            // another in both maps.
            linkedData.put(activity.getActivityName(), data);
            activityMap.put(new ApprovalObjectId(IWorkflowConstants.WF_OBJECT_TYPE_ACTIVITY, activity.getActivityName()), activity);
        }
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put(ATTR_INITIAL_STATE, initialState);
        // Stored as "true" or "false" and read back with parseBoolean, which treats a missing
        // value as false.
        attributes.put(ATTR_INTERNAL, Boolean.toString(internal));
        createMO(attributes, null, linkedData);
    }

    ApprovalProcessDefinition(ApprovalSession session, JDBCManagedObject mo) throws SmApiException {

        super(session, IWorkflowConstants.WF_OBJECT_TYPE_PROCESS_DEF, mo);
        initialState = mo.getAttribute(ATTR_INITIAL_STATE);
        internal = Boolean.parseBoolean(mo.getAttribute(ATTR_INTERNAL));
        // Linked data has to be loaded before its section names and contents can be read.
        mo.loadManagedObjectLinkedData();
        for (String sectionName : mo.getLinkedDataSectionNames()) {
            // The MODataField section is not read as an activity.
            if (sectionName.equals("MODataField")) {
                continue;
            }
            Map<String, String> data = mo.getLinkedData(sectionName);
            // Empty sections yield no activity.
            if (data.isEmpty()) {
                continue;
            }
            Map<String, String> actions = new HashMap<String, String>();
            for (Map.Entry<String, String> entry : data.entrySet()) {
                if (entry.getKey().startsWith(ACTIVITY_KEY_ACTION_PREFIX)) {
                    // Strips the prefix: key "action:escalated" becomes action "escalated".
                    String action = entry.getKey().substring(ACTIVITY_KEY_ACTION_PREFIX.length());
                    actions.put(action, entry.getValue());
                }
            }
            IWFObjectId activityId = new ApprovalObjectId(IWorkflowConstants.WF_OBJECT_TYPE_ACTIVITY, sectionName);
            // The section name becomes both the key and the activity name, matching how the first
            // constructor wrote it.
            activityMap.put(activityId, new ApprovalProcessActivity(sectionName, data.get(ACTIVITY_KEY_NAME), data.get(ACTIVITY_KEY_DESCRIPTION), data.get(ACTIVITY_KEY_ID), actions));
        }
    }

    static synchronized List<ApprovalProcessDefinition> getProcessDefinitions(ApprovalSession session) throws WorkflowException {
        // This check-then-put is synchronized on the class, so only one thread searches the store
        // at a time.
        List<ApprovalProcessDefinition> list = definitions.get(session);
        // A cache miss searches with a new SearchContext and builds one definition per result.
        if (list == null) {
            try {
                list = new ArrayList<ApprovalProcessDefinition>();
                SearchResults<ManagedObject> results = getMOProvider(null, objectType).findManagedObjects(new SearchContext());
                for (ManagedObject mo : results.getDataAsList()) {
                    list.add(new ApprovalProcessDefinition(session, (JDBCManagedObject) mo));
                }
                // An empty result is not cached, so later calls search the store again until
                // something is found.
                if (!list.isEmpty()) {
                    definitions.put(session, list);
                }
            } catch (Exception e) {
                // Any exception, runtime ones included, reaches callers as WorkflowException, and
                // nothing is cached.
                throw new WorkflowException(e);
            }
        }
        // The cached list itself is returned, so changes by a caller alter what later calls see.
        return list;
    }

    static ApprovalProcessDefinition getProcesssDefinition(ApprovalSession session, String uniqueName) throws WorkflowException {
        List<ApprovalProcessDefinition> list = getProcessDefinitions(session);
        for (ApprovalProcessDefinition procDef : list) {
            // Compares against each definition's native id; returns the first match or null, and a
            // null uniqueName throws NullPointerException.
            if (uniqueName.equals(procDef.getId().getNativeID())) {
                return procDef;
            }
        }
        return null;
    }

    public String getOwner() throws WorkflowException {
        return null;
    }

    public void delete() throws WorkflowException {
        throw new WorkflowException("Approval workflow items cannot be deleted");
    }

    public List<IWFObjectId> getProcessNodeList() throws WorkflowException {
        throw new UnsupportedOperationException("TODO: This method should be removed from the interface - it is never invoked");
    }

    Collection<ApprovalProcessActivity> getActivities() {
        // A live view of activityMap's values, not a copy.
        return activityMap.values();
    }

    public IProcessActivity getActivity(IWFObjectId id) {
        return activityMap.get(id);
    }

    public IProcessActivity getActivity(String id) throws WorkflowException {
        // Builds the same key shape as the constructors, so id is the internal activity name.
        return getActivity(new ApprovalObjectId(IWorkflowConstants.WF_OBJECT_TYPE_ACTIVITY, id));
    }

    /**
     * Matches the display name, not the internal name; with duplicates, the match depends on
     * HashMap iteration order.
     */
    IProcessActivity getActivityByName(String name) throws WorkflowException {
        for (ApprovalProcessActivity activity : activityMap.values()) {
            if (activity.getName().equals(name)) {
                return activity;
            }
        }
        return null;
    }

    public boolean isTaskLevel() {
        return true;
    }

    public boolean isInternal() {
        return internal;
    }

    public String getInitialState() {
        return initialState;
    }

    public Set<ParticipantRequest> getParticipantRequests() throws WorkflowException {
        Set<ParticipantRequest> set = new HashSet<ParticipantRequest>();
        for (ApprovalProcessActivity activity : activityMap.values()) {
            ParticipantRequest pr = new ParticipantRequest(activity.getActivityName());
            pr.setRequestName(activity.getName());
            pr.setRequestDescription(activity.getDescription());
            // A timeout is required only for activities that define an escalated action.
            pr.setTimeoutRequired(activity.getNextActivity("escalated") != null);
            set.add(pr);
        }
        return set;
    }

    public void setDataField(String name, String value) throws WorkflowException {
        throw new UnsupportedOperationException();
    }
}
