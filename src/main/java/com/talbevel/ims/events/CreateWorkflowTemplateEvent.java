/*
 * Creates a workflow template by writing a process mapping into the template's configuration
 * dictionary and then saving the template. The event reports the template as its primary managed
 * object. Its description is localized from the template's name under an explicit key.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.IMEventName;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.managedobject.impl.WorkflowTemplateImpl;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.portal.service.workflow.core.Mapping;

import org.apache.log4j.Logger;

public class CreateWorkflowTemplateEvent extends IMSEvent {
	private static final long serialVersionUID = -3596550819334830830L;
	protected static Logger logger = Logger.getLogger("com.talbevel.ims.events.WorkflowTemplateEvent");
	private WorkflowTemplateImpl wfConfig;
	private Mapping mapping;


	public CreateWorkflowTemplateEvent(TaskSession ts, WorkflowTemplateImpl wfConfig, Mapping mapping) throws Exception {
		super(ts, IMEventName.getName(CreateWorkflowTemplateEvent.class));
		this.wfConfig = wfConfig;
		this.mapping = mapping;
		setLocalizedDescription("event.description.CreateWorkflowTemplateEvent",
				                new Object[]{wfConfig.getName()});
	}

	public ManagedObject getPrimaryManagedObject() throws Exception {
		return this.wfConfig;
	}

	@Override
	public int execute() throws EventExecuteStateException {
		int retVal = 1;
		try {
			logger.info("Executing event: " + getEventName());
			PropertyDict wfDict = this.wfConfig.getProcessConfigurationDict();

			// The mapping is written into the dictionary under WORKFLOW_PROCESS before the
			// dictionary is attached, so the saved linked data includes it.
			this.mapping.persist(wfDict, "WORKFLOW_PROCESS");

			this.wfConfig.setLinkedDataDict(wfDict);
			this.wfConfig.modifyObject();

		} catch (Exception e) {
			logger.error("Error execduring CreateWorkflowTemplateEvent: ", e);
			// Only the exception message is passed to EventExecuteStateException; the full
			// exception is logged just above.
			throw new EventExecuteStateException(this, (null != e) ? e.getMessage() : null);
		}

		return retVal;
	}

}
