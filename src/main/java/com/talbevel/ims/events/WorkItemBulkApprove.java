/*
 * Approves a set of work items in bulk. The base bulk event receives the localized display name
 * and the action text "approved". Its per-item step passes each item to notifyWorkflow with that
 * same text.
 */
package com.talbevel.ims.events;

import com.talbevel.ims.businessprocess.WorkflowUser;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.Localizer;
import com.talbevel.portal.service.workflow.core.IWorkItem;

import java.util.Collection;

/**
 * Bulk operation that approves a collection of work items
 */
public class WorkItemBulkApprove extends BaseWorkItemBulkEvent {
	private static final long serialVersionUID = -375103703991028188L;
	/**
	 * Resolved once, at class load, from the shared Localizer instance, so
	 * getBulkOperationFriendlyName returns the same text whichever constructor or localizer was
	 * used.
	 */
	private static final String NAME = Localizer.getInstance().getLocalizedString("page.bulkOperation.workItems.approve");

	public WorkItemBulkApprove(Collection<String> items, WorkflowUser items_ownerInfo) {
		super("WorkItemBulkApprove", items, items_ownerInfo);
	}

	public WorkItemBulkApprove(Localizer  localizer, Collection<String> items, WorkflowUser items_ownerInfo) {
		super("WorkItemBulkApprove", localizer, items, items_ownerInfo);
	}

	public WorkItemBulkApprove(TaskSession tSession, Collection<String> items, WorkflowUser items_ownerInfo) {
		super(tSession, "WorkItemBulkApprove", items, items_ownerInfo);
	}

	@Override
	protected String getBulkOperationFriendlyName() {
		return NAME;
	}

	@Override
	protected int itemOpertation(TaskSession tSession,
			int numberParam, IWorkItem item, WorkflowUser workItems_ownerInfo,
			WorkflowUser items_adminInfo) throws Exception {
		
		// No availability or state check is made here, unlike release and reserve, so every item
		// handed in is notified and the step returns 1.
		notifyWorkflow(tSession, workItems_ownerInfo, item, "approved");
		return 1;
	}
	
	@Override
	protected String getAction() {
		return "approved";
	}
}
