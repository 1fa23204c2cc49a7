/*
 * Drives the workflow template tab. It refuses to start unless workflow is enabled in the
 * environment settings, then takes the template from the task session's subject and the action
 * type from the task. That action type picks both the event name the tab advertises and the event
 * generateEvents enqueues: create, modify, delete or view. getEventMapping builds the event
 * mapping lazily from the template's process name and process configuration dictionary, then keeps
 * it. A delete skips data validation and enqueues one delete event per session subject.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.IMEventName;
import com.talbevel.imapi.TabHandlerContext;
import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.events.CreateWorkflowTemplateEvent;
import com.talbevel.ims.events.DeleteWorkflowTemplateEvent;
import com.talbevel.ims.events.ModifyWorkflowTemplateEvent;
import com.talbevel.ims.events.ViewWorkflowTemplateEvent;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.ims.managedobject.WorkflowTemplate;
import com.talbevel.ims.managedobject.impl.WorkflowTemplateImpl;
import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.provider.EnvironmentSettingsProvider;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.portal.service.workflow.core.EventMapping;

import java.util.Enumeration;
import java.util.Vector;

public class WorkflowTemplateTabHandler extends ProfileTabHandlerBase {

    private static final long serialVersionUID = -1192739943417120947L;
	/**
	 * The session subject cast to the implementation type. It is set in initialize, so the other
	 * methods need initialize to have run first.
	 */
	private WorkflowTemplateImpl wfConfig;
    /**
     * Lazy cache for getEventMapping; it stays null until that method's first call.
     */
    private EventMapping eventMapping = null;
    private ActionType taskActionType;
    
    public void initialize(TabHandlerContext context) throws Exception{
		//workflow should be enabled to proceed with the Workflow tabhanler
		EnvironmentSettingsProvider esp = context.getEnvironmentSettingsProvider();
		// The check runs before super.initialize, so a disabled workflow stops the tab before any
		// base setup happens.
		if (!esp.getWorkflowDefinition().isEnabled()){	
            // WARNING: Workflow configuration is disabled
            throw new IMSException("4139",
                                   (Object[])null);
        }

        super.initialize(context);
        wfConfig = (WorkflowTemplateImpl)_taskSession.getSubject();
        taskActionType = _taskSession.getTask().getActionType();
    }
    
    public EventMapping getEventMapping() {
        if (eventMapping == null) {
            String workflowProcess = wfConfig.getProcessName();
            PropertyDict linkedData = wfConfig.getProcessConfigurationDict();
            eventMapping = new EventMapping(_taskSession.getTask().getTaskTag(), "WORKFLOW_PROCESS", workflowProcess);
            // The dictionary is parsed only when it holds a key equal to the mapping's event name.
            // In that case every key, not just that one, is split on dots and passed with its
            // value to processLDEntry; a key a.b.c becomes the parts a, b and c.
            if (linkedData != null && linkedData.containsKey( eventMapping.getEventName())) {
                for (Enumeration keys = linkedData.keys(); keys.hasMoreElements();) {
                    String ldKey = (String)keys.nextElement();
                    String ldValue = linkedData.getString(ldKey);
                    String parsedKey[] = ldKey.split("\\.");
                    eventMapping.processLDEntry(parsedKey, ldValue);
                }
            }
        }
        return eventMapping;
    }

    /**
     * @return the wfConfig
     */
    public WorkflowTemplate getWorkflowConfiguration() {
        return wfConfig;
    }

    /** A delete has no profile to validate: its subjects are only removed. */
    public void dataValidate() throws Exception {
        if (taskActionType != ActionType.DELETE)
            super.dataValidate();
    }

    public Vector getEventsGeneratedFromTab(TabHandlerMetaDataContext mdcontext) throws Exception {
        Vector events = new Vector<String>();
        if(taskActionType == ActionType.CREATE) {
            events.add(IMEventName.getName(CreateWorkflowTemplateEvent.class));
        } else if(taskActionType == ActionType.MODIFY) {
            events.add(IMEventName.getName(ModifyWorkflowTemplateEvent.class));
        } else if(taskActionType == ActionType.DELETE) {
            events.add(IMEventName.getName(DeleteWorkflowTemplateEvent.class));
        } else {
            // Any action type other than create, modify or delete advertises the view event.
            events.add(IMEventName.getName(ViewWorkflowTemplateEvent.class));
        }
        return events;
    }   
    
    public void generateEvents() throws Exception {
        IMSEvent event = null; 
        if(taskActionType == ActionType.CREATE) {
            // On create, the template is marked as an event-level workflow type and given the
            // mapping's process name before the event captures it.
            wfConfig.setAttribute("wfprocesstype", "eventLevelWorkflowType");
            wfConfig.setAttribute("wfprocessname", getEventMapping().getWorkflowProcess());
            event = new CreateWorkflowTemplateEvent(_taskSession, wfConfig, getEventMapping());
        } else if(taskActionType == ActionType.MODIFY) {
            event = new ModifyWorkflowTemplateEvent(_taskSession, wfConfig, getEventMapping());            
        } else if(taskActionType == ActionType.DELETE) {
            // a delete task holds the templates its search found as its subjects
            for (Object subject : _taskSession.getSubjects())
                _taskSession.enqueuePrimaryEvent(new DeleteWorkflowTemplateEvent(_taskSession, (WorkflowTemplateImpl) subject));
            // Returns early: each delete event is already enqueued, and the view and workflow
            // steps below do not apply to it.
            return;
        } 
        
        // Only create and modify reach the else branch and take the tab's workflow settings from
        // the config properties; view builds its own event without them.
        if(taskActionType == ActionType.VIEW) {
            event = new ViewWorkflowTemplateEvent(_taskSession, wfConfig);            
        } else {
            TabHandlerHelper.setTaskWorkflow(event, _configProperties);
        }
        
        _taskSession.enqueuePrimaryEvent(event);
    }

}
