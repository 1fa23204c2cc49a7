/*
 * Declares one callback for each event state, each taking the event and free to throw any
 * exception. In the controller above, methods with the same names move an event along by setting
 * its "next_state" attribute, which each handler either sets or leaves alone.
 */
package com.talbevel.ims.businessprocess;

import com.talbevel.ims.IMSEvent;

public interface IMSEventListener {

	public static final String EVENTLISTENER_CATEGORY = "ims.tmt.eventlistener";

	// user events, accessed in users workflow
	public void begin(IMSEvent evt) throws Exception;
	/**
	 * In the controller, pre runs the "before" listeners. Audit events go straight to COMPLETED,
	 * while return codes 0 or 2 send other events to APPROVED.
	 */
	public void pre(IMSEvent evt) throws Exception;
	public void pending(IMSEvent evt) throws Exception;
	public void approved(IMSEvent evt) throws Exception;
	public void rejected(IMSEvent evt) throws Exception;
	public void executing(IMSEvent evt) throws Exception;
	public void post(IMSEvent evt) throws Exception;
	public void invalid(IMSEvent evt) throws Exception;
	public void cancelled(IMSEvent evt) throws Exception;
	public void complete(IMSEvent evt) throws Exception;

	// Primary/secondary and audit states
	public void primary_pending(IMSEvent evt) throws Exception;
	public void primary_complete(IMSEvent evt) throws Exception;
	public void secondary_pending(IMSEvent evt) throws Exception;
	public void audit(IMSEvent evt) throws Exception;

	// Task states (see IMSState.java)
	public void pre_tasks_pending(IMSEvent evt) throws Exception;
	public void pre_tasks_complete(IMSEvent evt) throws Exception;
	public void post_tasks_pending(IMSEvent evt) throws Exception;
	public void post_tasks_complete(IMSEvent evt) throws Exception;
	public void task_aborted(IMSEvent evt) throws Exception;
}
