package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.events.CreateOrganizationEvent;
import com.talbevel.ims.events.ModifyOrganizationEvent;
import com.talbevel.ims.events.ViewOrganizationEvent;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.llsdk6.imsapi.type.ActionType;

import java.util.Vector;

/**
* The Profile Tab handler for handling events that need to be generated from Organizations.
* To generate these events, simply create the event object and enqueue it in the task session.
* Once that is done we are done.
*/

public class OrgProfileTabHandler extends ProfileTabHandlerBase {

	static final private long serialVersionUID = -92146773609525980L;

	/**
	 * Generate events from the profile tab.  On a modify this generates a modify event object
	 * when a non-logical attribute has changed, otherwise a view event object which is audited.
	 * On a create this generates a create event object under the parent organization.
	 * Modify and create events are enqueued as primary events in the task session.
	 */
//====================================================================
	public void generateEvents() throws Exception {
		// The subject is cast without a check, so this handler relies on the task subject being an
		// Organization.
		Organization org = (Organization)_taskSession.getSubject();

		// ---------------------------------------------------------------------
		// For MODIFY we get a view event if nothing has been changed and the
		// modify event if something has been changed.  For CREATE a create
		// event is generated for the new organization.
		// ---------------------------------------------------------------------

		if (_primaryTab) {

			TheContainer.logDebugMessage("Generating Event for Admin");

			if (_taskSession.getTask().getActionType() == ActionType.MODIFY) {

				Vector attributes = _taskSession.getSubject().enumerateAttributes();
				boolean generateModifyEvent = false;

				// The loop does not stop at the first change. Any one changed non-logical
				// attribute is enough to choose the modify event.
				for (int i = 0; i < attributes.size(); i++) {

					String attr = (String)attributes.elementAt(i);
					// Logical attributes are skipped, so a task that changes only logical
					// attributes produces a view event, not a modify event.
					if (!InternalServiceAccessor.getLogicalAttributeService().isLogical(attr)) {
						if (!_taskSession.getSubject().getAttribute(attr).equals(
								_taskSession.getSubject().getOriginalAttribute(attr))) {

							generateModifyEvent = true;
						}
					}
				}

				if (generateModifyEvent) {

					TheContainer.logDebugMessage("Generating a modify org event");
					ModifyOrganizationEvent modifyOrgEvent = new ModifyOrganizationEvent(_taskSession,org,org.getOrg(null));
					TabHandlerHelper.setTaskWorkflow(modifyOrgEvent, _configProperties);
					_taskSession.enqueuePrimaryEvent(modifyOrgEvent);
				} else {

					TheContainer.logDebugMessage("Generating a view org event");
					ViewOrganizationEvent viewOrgEvent = new ViewOrganizationEvent(_taskSession,org,org.getOrg(null));
					// The view event is only audited, never enqueued, so it gets no task workflow
					// setting.
					_taskSession.auditEvent(viewOrgEvent);
				}
			} 

			// This is a separate check, but an action type cannot be both MODIFY and CREATE, so at
			// most one event path runs per call.
			if (_taskSession.getTask().getActionType() == ActionType.CREATE) {

				Organization parentOrg = TabHandlerHelper.handleOrgOnCreate(org, 
						_taskSession,_configProperties,this,_tagName);

				// With no parent organization, error 4089 is recorded at the data validation step
				// and no create event is enqueued.
				if (parentOrg == null) {

					TheContainer.logErrorMessage("Unable to create org, organization is not specified");
					Object[]params = new Object[0];
					_taskSession.addErrorObject(new TaskErrorObject("4089", params, "", 
							ProcessStep.DATAVALIDATE, ErrorLevel.ERROR,_tagName));
				} else {

					TheContainer.logDebugMessage("Generating a create org event");
					CreateOrganizationEvent createOrgEvent = new CreateOrganizationEvent(_taskSession,org, parentOrg);
					TabHandlerHelper.setTaskWorkflow(createOrgEvent, _configProperties);
					_taskSession.enqueuePrimaryEvent(createOrgEvent);
				}
			}
		}
		TheContainer.logDebugMessage("This is not the primary tab - not generating the " +
			"event.  TagName: " + _tagName +
			" executionOrder: " + _executionOrder);
	}

	/**
	 * The names returned here must match the event classes that generateEvents creates for the
	 * same action type. Any other action type yields an empty Vector.
	 */
	public Vector getEventsGeneratedFromTab(TabHandlerMetaDataContext mdcontext) throws Exception	{
		Vector results = new Vector();
		if (mdcontext.getTask().getActionType() == ActionType.CREATE)	{
			results.add("CreateOrganizationEvent");
		}
		if (mdcontext.getTask().getActionType() == ActionType.MODIFY)	{
			results.add("ModifyOrganizationEvent");
			results.add("ViewOrganizationEvent");
		}
		return results;
	}
}
