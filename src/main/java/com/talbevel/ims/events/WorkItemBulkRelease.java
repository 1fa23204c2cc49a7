/*
 * Releases work items in bulk. isMatchedAction keeps items whose state is not 1. For each one,
 * itemOpertation asks the workflow service whether the item is available to its owner and checks
 * that its state is 4. If either test fails, it reports a localized "not open" failure under the
 * item's number and returns 2. Otherwise it calls the task service's release and returns 1.
 */
package com.talbevel.ims.events;

import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.businessprocess.TaskService;
import com.talbevel.ims.businessprocess.WorkflowService;
import com.talbevel.ims.businessprocess.WorkflowUser;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.Localizer;
import com.talbevel.portal.service.workflow.core.IWorkItem;

import java.util.Collection;

/**
 * Bulk operation that releases a collection of work items
 */
public class WorkItemBulkRelease extends BaseWorkItemBulkEvent {
	private static final long serialVersionUID = 6642890045143379863L;
	private static final String NAME = Localizer.getInstance().getLocalizedString("page.bulkOperation.workItems.release");

	public WorkItemBulkRelease(Collection<String> items, WorkflowUser items_ownerInfo) {
		super("WorkItemBulkRelease", items, items_ownerInfo);
	}

	public WorkItemBulkRelease(Localizer  localizer, Collection<String> items, WorkflowUser items_ownerInfo) {
		super("WorkItemBulkRelease", localizer, items, items_ownerInfo);
	}

	public WorkItemBulkRelease(TaskSession tSession, Collection<String> items, WorkflowUser items_ownerInfo) {
		super(tSession, "WorkItemBulkRelease", items, items_ownerInfo);
	}

	@Override
	protected String getBulkOperationFriendlyName() {
		return NAME;
	}

	@Override
	protected int itemOpertation(TaskSession tSession, int numberParam,
			IWorkItem item, WorkflowUser workItems_ownerInfo, WorkflowUser items_adminInfo)
			throws Exception {

		WorkflowService service = InternalServiceAccessor.getWorkflowService();

        // Both tests must pass. For example, an available item in state 3 still takes the failure
        // branch, and release is never called for it.
        if (!service.isItemAvailable(workItems_ownerInfo, item.getId().toString(), true, true)
				|| item.getState() != 4) {

			reportFailure(numberParam,
					Localizer.getInstance().getLocalizedString("page.workItem.itemNotOpen"));
			return 2;
		}
        
        TaskService service1 = InternalServiceAccessor.getTaskService();
		// Only reached after both checks pass; the acting admin and the item's owner are passed to
		// release as separate users.
		service1.release(tSession, items_adminInfo, workItems_ownerInfo, item, true);

		return 1;
    }
	
	@Override
	protected boolean isMatchedAction(TaskSession tSession, IWorkItem item)
			throws Exception {
		// Matches every state except 1, the exact complement of the reserve operation's filter.
		return item.getState() != 1;
	}
	
	@Override
	protected String getAction() {
		return "release";
	}
}
