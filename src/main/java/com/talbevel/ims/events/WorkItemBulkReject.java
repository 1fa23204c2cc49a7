/*
 * Rejects a set of work items in bulk. The base bulk event receives the localized display name and
 * the action text "rejected". Its per-item step passes each item to notifyWorkflow with that same
 * text.
 */
package com.talbevel.ims.events;

import com.talbevel.ims.businessprocess.WorkflowUser;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.Localizer;
import com.talbevel.portal.service.workflow.core.IWorkItem;

import java.util.Collection;

/**
 * Bulk operation that rejects a collection of work items
 */
public class WorkItemBulkReject extends BaseWorkItemBulkEvent {
	private static final long serialVersionUID = 8106485411209230749L;
	/**
	 * Resolved once, at class load, from the shared Localizer instance, so the friendly name
	 * ignores any localizer passed to a constructor.
	 */
	private static final String NAME = Localizer.getInstance().getLocalizedString("page.bulkOperation.workItems.reject");

	public WorkItemBulkReject(Collection<String> items, WorkflowUser items_ownerInfo) {
		super("WorkItemBulkReject", items, items_ownerInfo);
	}

	public WorkItemBulkReject(Localizer  localizer, Collection<String> items, WorkflowUser items_ownerInfo) {
		super("WorkItemBulkReject", localizer, items, items_ownerInfo);
	}

	public WorkItemBulkReject(TaskSession tSession, Collection<String> items, WorkflowUser items_ownerInfo) {
		super(tSession, "WorkItemBulkReject", items, items_ownerInfo);
	}

	@Override
	protected String getBulkOperationFriendlyName() {
		return NAME;
	}

	@Override
	protected int itemOpertation(TaskSession tSession, int numberParam,
			IWorkItem item, WorkflowUser workItems_ownerInfo, WorkflowUser items_adminInfo)
			throws Exception {
		
		// Makes no availability or state check before notifying, so the step always returns 1
		// unless notifyWorkflow throws.
		notifyWorkflow(tSession, workItems_ownerInfo, item, "rejected");
		return 1;
	}
	
	@Override
	protected String getAction() {
		return "rejected";
	}

}
