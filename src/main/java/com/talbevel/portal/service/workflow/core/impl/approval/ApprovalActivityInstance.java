/*
 * Represents one activity of an approval process instance as a stored managed object of type WF
 * ACTIVITY INSTANCE, tied to its process by the processUN attribute. The package-private
 * constructor creates a new record from a process instance and an activity definition. The private
 * constructor rebuilds an instance from a loaded record and checks it against its process and
 * definition. The static finders search by processUN and pass each result through that checking
 * constructor, and deleteAll removes records by the same filter.
 */
package com.talbevel.portal.service.workflow.core.impl.approval;

import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.AttributeExpression;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.OperatorType;
import com.talbevel.llsdk6.imsimpl.jdbcmanagedobject.JDBCManagedObject;
import com.talbevel.llsdk6.imsimpl.paging.SearchContext;
import com.talbevel.llsdk6.imsimpl.paging.SearchResults;
import com.talbevel.portal.service.workflow.IWorkflowConstants;
import com.talbevel.portal.service.workflow.core.IActivityInstance;
import com.talbevel.portal.service.workflow.core.IProcessInstance;
import com.talbevel.portal.service.workflow.core.IWFObjectId;
import com.talbevel.portal.service.workflow.core.WorkflowException;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApprovalActivityInstance extends BaseApprovalObject implements
        IActivityInstance {

    private static final long serialVersionUID = -5258172698723659346L;
    /**
     * Shared by every instance and by the static finders, so creation, search and deletion all
     * address the same stored object type.
     */
    private static ObjectType objectType = ObjectType.fromString("WF ACTIVITY INSTANCE");
    /**
     * Attribute holding the owning process instance's id; the finders and deleteAll filter on it.
     */
    private static final String ATTR_PROCESS_INSTANCE_UN = "processUN";
    private static final String ATTR_ACTIVITY_ID = "activityID";
    private ApprovalProcessInstance processInstance;
    private ApprovalProcessActivity processActivity;

    ApprovalActivityInstance(String envOID, ApprovalSession approvalSession, ApprovalProcessInstance processInstance, ApprovalProcessActivity activity) throws SmApiException {

        super(envOID, approvalSession, IWorkflowConstants.WF_OBJECT_TYPE_ACTIVITY_INST, objectType, activity.getName(), activity.getDescription());
        this.processInstance = processInstance;
        this.processActivity = activity;
        Map<String, String> attrs = new HashMap<String, String>();
        Map<String, String> data = null;
        // getNativeID on an ApprovalObjectId returns this same id field, so the loading
        // constructor's check compares against the value stored here.
        attrs.put(ATTR_PROCESS_INSTANCE_UN, ((ApprovalObjectId) processInstance.getId()).id);
        attrs.put(ATTR_ACTIVITY_ID, ((ApprovalObjectId) activity.getId()).id);
        data = getDataFields();
        // The participant fields take the activity's internal activity name, display name and
        // description.
        data.put("PARTICIPANT_ID", activity.getActivityName());
        data.put("PARTICIPANT_NAME", activity.getName());
        data.put("PARTICIPANT_DESCRIPTION", activity.getDescription());

        createMO(attrs, null, null);
    }

    private ApprovalActivityInstance(ApprovalSession approvalSession, ApprovalProcessInstance processInstance, JDBCManagedObject mo) throws SmApiException, WorkflowException {
        super(approvalSession, IWorkflowConstants.WF_OBJECT_TYPE_ACTIVITY_INST, mo);
        this.processInstance = processInstance;
        // Rejects a record whose processUN attribute differs from the given process instance's
        // native id, so a record cannot be attached to the wrong process.
        if (!processInstance.getId().getNativeID().equals(mo.getAttribute(ATTR_PROCESS_INSTANCE_UN))) {
            throw new WorkflowException("Activity instance references an incorrect process instance");
        }
        ApprovalProcessDefinition defn = (ApprovalProcessDefinition) processInstance.getProcessDefinition();
        // Looks the activity up by display name, the value the creating constructor passes as this
        // object's name; if two activities share that name, which one matches is unspecified.
        processActivity = (ApprovalProcessActivity) defn.getActivityByName(mo.getAttribute("name"));
        if (processActivity == null) {
            throw new WorkflowException("Activity instance references an incorrect activity definition");
        }
    }

    static List<ApprovalActivityInstance> getActivityInstances(ApprovalProcessInstance processInstance) throws WorkflowException {
        ApprovalSession session = (ApprovalSession) processInstance.getSession();
        try {
            SearchContext criteria = searchContext(objectType, ATTR_PROCESS_INSTANCE_UN, OperatorType.EQUALS, (String) processInstance.getId().getNativeID());
            SearchResults<ManagedObject> results = getMOProvider(processInstance.getEnvironment(), objectType).findManagedObjects(criteria);
            List<ApprovalActivityInstance> instances = new ArrayList<ApprovalActivityInstance>();
            // A record that fails either check in the loading constructor throws WorkflowException
            // out of the loop, so one bad record fails the whole call; no results give an empty
            // list.
            for (ManagedObject mo : results.getDataAsList()) {
                instances.add(new ApprovalActivityInstance(session, processInstance, (JDBCManagedObject) mo));
            }
            return instances;
        } catch (SmApiException e) {
            // SmApiException from the search or from building an instance is wrapped;
            // WorkflowException passes through unchanged.
            throw new WorkflowException(e);
        }
    }

    static ApprovalActivityInstance getActivityInstance(ApprovalProcessInstance processInstance, IWFObjectId id) throws WorkflowException {
        ApprovalSession session = (ApprovalSession) processInstance.getSession();
        try {
            // Fetches by the id's native value as a string; a missing record gives null rather
            // than an exception.
            ManagedObject mo = getMOProvider(processInstance.getEnvironment(), objectType).getManagedObject(id.getNativeID().toString(), null);
            if (mo == null) {
                return null;
            } else {
                return new ApprovalActivityInstance(session, processInstance, (JDBCManagedObject) mo);
            }
        } catch (SmApiException e) {
            throw new WorkflowException(e);
        }
    }

    /**
     * Loads all of the process's activity instances and returns the first whose activity id equals
     * the given activity's id, or null; each call searches the store again.
     */
    static ApprovalActivityInstance getActivityInstance(ApprovalProcessInstance processInstance, ApprovalProcessActivity processActivity) throws WorkflowException {
        List<ApprovalActivityInstance> instances = getActivityInstances(processInstance);
        for (ApprovalActivityInstance instance : instances) {
            if (instance.getProcessActivityId().equals(processActivity.getId())) {
                return instance;
            }
        }
        return null;
    }

    static void deleteAll(ApprovalProcessInstance processInstance) throws WorkflowException {
        // Filters on processUN with the same value getActivityInstances searches by.
        deleteAll(objectType, new AttributeExpression(ATTR_PROCESS_INSTANCE_UN, OperatorType.EQUALS, processInstance.getId().getNativeID().toString()));
    }

    public IWFObjectId getProcessInstanceId() throws WorkflowException {
        return processInstance.getId();
    }

    public IProcessInstance getProcessInstance() {
        return processInstance;
    }

    public IWFObjectId getProcessActivityId() throws WorkflowException {
        return processActivity.getId();
    }

    ApprovalProcessActivity getProcessActivity() {
        return processActivity;
    }
}
