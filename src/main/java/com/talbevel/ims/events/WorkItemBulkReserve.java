/*
 * Reserves work items in bulk, mirroring the release operation with the state tests inverted.
 * isMatchedAction keeps only items in state 1. For each one, itemOpertation asks the workflow
 * service whether the item is available to its owner and checks that its state is not 4. If either
 * test fails, it reports a localized "not available" failure under the item's number and returns
 * 2. Otherwise it asks the task service to reserve the item and returns 1.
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
 * Bulk operation that reserves a collection of work items
 */
public class WorkItemBulkReserve extends BaseWorkItemBulkEvent {
	private static final long serialVersionUID = 6348096675391059305L;
	private static final String NAME = Localizer.getInstance().getLocalizedString("page.bulkOperation.workItems.reserve");

	public WorkItemBulkReserve(Collection<String> items, WorkflowUser items_ownerInfo) {
		super("WorkItemBulkReserve", items, items_ownerInfo);
	}

	public WorkItemBulkReserve(Localizer  localizer, Collection<String> items, WorkflowUser items_ownerInfo) {
		super("WorkItemBulkReserve", localizer, items, items_ownerInfo);
	}

	public WorkItemBulkReserve(TaskSession tSession, Collection<String> items, WorkflowUser items_ownerInfo) {
		super(tSession, "WorkItemBulkReserve", items, items_ownerInfo);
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

        // Either condition alone sends the item to the failure branch. For example, an available
        // item in state 4 is reported, not reserved.
        if (!service.isItemAvailable(workItems_ownerInfo, item.getId().toString(), true, true)
				|| item.getState() == 4) {

			reportFailure(numberParam,
					Localizer.getInstance().getLocalizedString("page.workItem.itemNotAvailable"));
			return 2;
		}
        
        TaskService service1 = InternalServiceAccessor.getTaskService();
        // Reached only when the item is available and not in state 4; admin and owner are passed
        // separately, with three trailing flags.
        service1.reserve(tSession, items_adminInfo, workItems_ownerInfo, item, true, true, false);

		return 1;
    }
	
	@Override
	protected boolean isMatchedAction(TaskSession tSession, IWorkItem item)
			throws Exception {
		// Only state 1 matches, the complement of the release filter.
		return item.getState() == 1;
	}
	
	@Override
	protected String getAction() {
		return "reserve";
	}
}
