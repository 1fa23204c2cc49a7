package com.talbevel.ims.businessprocess;

import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.IMSState;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.persistence.PersistenceProviderFactory;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.utility.SubmitWFActionButton;
import com.talbevel.portal.service.workflow.core.IActivityInstance;
import com.talbevel.portal.service.workflow.core.IWFObjectId;
import com.talbevel.portal.service.workflow.core.IWFSession;
import com.talbevel.portal.service.workflow.core.IWorkItem;
import com.talbevel.portal.service.workflow.core.IWorkflowService;

import java.util.Date;
import java.util.List;

/**
 * Completes the workflow work item for an approval task when the session's ACTION_PERFORMED value
 * matches one of the task's submit buttons.
 */
public class ApprovalTaskTransactionHandler extends TaskHandler {
	protected final static String CURRENT_ORG = "ORG";
	protected final static String ADMIN_DN = "AdminDN";
	protected final static String TASK_NAME = "TaskName";
	protected static final String TRANSACTION_TASK_HANDLER = "transactionTaskHandler";
 
	public ApprovalTaskTransactionHandler() throws Exception
	{
	}
	 
	@Override
	public int handleTask(TaskSession ts) throws Exception{
		// A null value means no workflow action was taken; any non-null value must match a button
		// action or the task fails.
		String wfStatus =  ts.getAttribute("ACTION_PERFORMED");
		if (wfStatus != null) {
			AdminTask adminTask = ts.getTask();
			List approvalButtons = adminTask.getSubmitWFActionButtons();

			// Only actions defined by the task's own buttons are accepted, and the first matching
			// button wins.
			for ( int i=0; i<approvalButtons.size(); i++ ) {
				SubmitWFActionButton button = (SubmitWFActionButton) approvalButtons.get(i);
				
				// Get the approve action
				String approveAction = button.getAction();
				if (wfStatus.equals(approveAction)) {
					updateWorkItemStatus(ts, approveAction);
					return TaskHandler.DONE_PENDING;
				}
			}
			throw new Exception("Unknown workflow status: "+wfStatus);
			
		} else {
			// No workflow action was performed, nothing to do here.
			return TaskHandler.DONE_PENDING;
		}
	}

	protected void updateWorkItemStatus(TaskSession ts, String status) throws Exception
	{
		try
		{
			// Failures while recording the decision on the event are logged and rethrown, so the
			// work item below is not completed.
			IMSEvent evt = (IMSEvent) ts.getWFEvent();
			if ( evt != null) {
				String current_state_name = evt.getAttribute("status");
				IMSState current_state = IMSState.fromString(current_state_name);
				// if this is a forwarded approval task manually completed by the admin
				// then do not set the approver in this method
				if (ts.getTask().getActionType().isApproval() || 
					evt.getDecisionMaker() == null || 
					evt.getDecisionMaker().trim().length() == 0 || 
					evt.getDecisionMaker().equals("NONE"))
						evt.setDecisionMaker(ts.getTSContext().getAdministrator().getUniqueName());
				
				evt.setApprovalTime(new Date());
				PersistenceProviderFactory.getPersistenceProvider(evt.getEnvironmentId()).saveObject(evt, current_state, evt.getEventId());
			}
		} 
		catch (Exception e)
		{
			TheContainer.logErrorMessage("Exception in updateWorkItemStatus "+e.getMessage());
			TheContainer.logDebugThrowable(e);
			throw e;
		}

		IWFSession session = null;
		try {
			// Failing to open the session is rethrown and leaves the work item unchanged, although
			// the event update above may already be saved.
			session = WorkflowManager.getUserWFSession(new WorkflowUser(ts));
		} catch ( Exception e ){
			TheContainer.logErrorMessage("ApprovalTaskTransactionHandler: Error connecting to Workflow Connector: "+e.getMessage());
			throw e;
		}

		// The session is non-null here because the failure path above rethrows.
		IWorkflowService ws = session.getWorkflowService();
		try {
			// Get the workitem
			String workItemIdString = ts.getAttribute("workItemId");
			IWFObjectId workItemId = ws.stringToId(workItemIdString);
			IWorkItem workItem = session.getWorkItem(workItemId);

			// Get the activity and set the status of the activity to the
			// given status
			IActivityInstance activity = workItem.getActivityInstance();
			activity.setDataField("ACTION_PERFORMED", status);

			// Set the status of the workitem to completed
			workItem.changeState(IWorkItem.WORK_STATE_COMPLETE);
			// The task event is saved as COMPLETED only after the work item state change succeeds.
			PersistenceProviderFactory.getPersistenceProvider(ts.getIMSEnvironment()).saveObject(ts.getTaskEvent(), IMSState.COMPLETED, ts.getTaskSessionId());

		} catch ( Exception e ){
			throw e;
		} finally {
			// Always log out, even when the lookup or the state change throws.
			session.logOut();
		}
	}
}
