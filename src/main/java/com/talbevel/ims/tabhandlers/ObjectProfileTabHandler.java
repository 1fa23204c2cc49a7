/*
 * Builds the event for the task's subject, but only on the primary tab; other tabs only log. A new
 * object gets the event defined for the task's action and object type, queued as the primary
 * event. A persisted object is treated as modified even under a create task, and its event is
 * queued only if alwaysGenerateEvent is set or an attribute differs from its original value;
 * otherwise a VIEW event is built and only audited. getEventsGeneratedFromTab lists the event
 * names this logic can produce.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.AuditEvent;
import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.imapi.ext.EventDefinition;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.bootstrap.EventService;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;

import java.util.Vector;

/** Profile handler that generates the event for the task's subject object. */
public class ObjectProfileTabHandler extends ProfileTabHandlerBase {


	private static final long serialVersionUID = -1574262459526795037L;

	@Override
	public void generateEvents() throws Exception
    {
		AdminTask task = _taskSession.getTask();
		EventService eventService = InternalServiceAccessor.getEventService();
		ManagedObject obj = _taskSession.getSubject();
		ActionType actionType = task.getActionType();
		if (_primaryTab)
		{
			boolean isPersisted = obj.persisted();
			if (isPersisted)
			{
				// ActionType could be both create and modify in same wf, if the passed in object has already persisted,
				// the create task(ActionType=create) should be treated as modify
				if (actionType.equals(ActionType.CREATE))
					actionType = ActionType.MODIFY;
			}
			if (isPersisted)
			{
				boolean generateModifyEvent = alwaysGenerateEvent();
				
				if (!generateModifyEvent)
				{
					//Generate the modify event only if some attribute has changed
					Vector attributes = obj.enumerateAttributes();
					// Every attribute is compared with its original value; one difference is
					// enough to produce the modify event.
					for (int i = 0; i < attributes.size(); i++)
					{
						String attr = (String)attributes.elementAt(i);
						if (!obj.getAttribute(attr).equals(obj.getOriginalAttribute(attr)))
							generateModifyEvent = true;
					}
				}
				
				if (generateModifyEvent)
				{
					TheContainer.logDebugMessage("Generating an object event");
					EventDefinition definition = eventService.findEventDefinition(actionType, obj.getObjectType());
					// A missing event definition for this action and object type stops generation
					// with IMSException 2042, carrying the object type and action as arguments.
					if (definition == null)
					{
						Object[] args = { obj.getObjectType(), actionType };
						throw new IMSException("2042", args);
					}
	
					IMSEvent event = eventService.createEvent(_taskSession, definition
							.getEventName(), obj);
	
					TabHandlerHelper.setTaskWorkflow(event, _configProperties);
	
					_taskSession.enqueuePrimaryEvent(event);
				}
				else
				{
					TheContainer.logDebugMessage("Generating an object event");
					// When nothing changed, the VIEW event is passed to auditEvent and never
					// queued or given a workflow; its error arguments still name the mapped action
					// rather than VIEW.
					EventDefinition definition = eventService.findEventDefinition(ActionType.VIEW, obj.getObjectType());
					if (definition == null)
					{
						Object[] args = { obj.getObjectType(), actionType };
						throw new IMSException("2042", args);
					}
	
					// Nothing has been modified, so only audit a VIEW event.
					IMSEvent event = eventService.createEvent(_taskSession, definition.getEventName(), obj);
					_taskSession.auditEvent((AuditEvent)event);
				}
			}
			else
			{
				TheContainer.logDebugMessage("Generating an object event");
				EventDefinition definition = eventService.findEventDefinition(actionType, obj.getObjectType());
				if (definition == null)
				{
					Object[] args = { obj.getObjectType(), actionType };
					throw new IMSException("2042", args);
				}
	
				IMSEvent event = eventService.createEvent(_taskSession, definition.getEventName(), obj);
	
				TabHandlerHelper.setTaskWorkflow(event, _configProperties);
	
				_taskSession.enqueuePrimaryEvent(event);
			}
		}
		else
		{
			TheContainer
					.logDebugMessage("This is not the primary tab - not generating the event.  TagName: "
							+ _tagName + " executionOrder: " + _executionOrder);
		}
    }

	@Override
	public Vector getEventsGeneratedFromTab(TabHandlerMetaDataContext mdcontext) throws Exception
    {
		Vector results = new Vector();
		EventService eventService = InternalServiceAccessor.getEventService();
		ActionType actionType = mdcontext.getTask().getActionType();
		ObjectType objectType = mdcontext.getTask().getPrimaryObjectType();
		addEvent(results, eventService.findEventDefinition(actionType, objectType));
		// For any action other than CREATE, SELFCREATE or VIEW, the VIEW event name is listed too,
		// matching the audit-only branch for an unchanged persisted object.
		if (actionType != ActionType.CREATE
			&& actionType != ActionType.SELFCREATE
			&& actionType != ActionType.VIEW)
			addEvent(results, eventService.findEventDefinition(ActionType.VIEW, objectType));
		return results;
    }

    private void addEvent(Vector results, EventDefinition definition)
    {
    	if (definition != null)
    		results.add(definition.getEventName());
    }
}
