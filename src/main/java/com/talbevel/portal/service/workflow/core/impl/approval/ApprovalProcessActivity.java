/*
 * Holds one step of an approval process definition: its internal activity name plus a map from
 * action names to the activity each action leads to.
 */
package com.talbevel.portal.service.workflow.core.impl.approval;

import com.talbevel.portal.service.workflow.IWorkflowConstants;
import com.talbevel.portal.service.workflow.core.IProcessActivity;

import java.util.HashMap;
import java.util.Map;

public class ApprovalProcessActivity extends BaseApprovalObject implements
        IProcessActivity {

    private static final long serialVersionUID = -5253472698468319361L;
    private String activityName;
    private Map<String, String> actionMap = new HashMap<String, String>();

    ApprovalProcessActivity(String activityName, String name, String description, String internalID, Map<String, String> actions) {

        // Environment, session and stored object type are null, and no record is created here.
        super(null, null, IWorkflowConstants.WF_OBJECT_TYPE_ACTIVITY, null, name, description);
        this.activityName = activityName;
        actionMap.putAll(actions);
        setInternalID(internalID);
    }

    public String getActivityName() {
        return activityName;
    }

    public String getNextActivity(String action) {
        // Null when the action is not defined for this activity.
        return actionMap.get(action);
    }

    public Map<String, String> getActions() {
        return actionMap;
    }
}
