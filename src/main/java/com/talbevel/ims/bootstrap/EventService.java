package com.talbevel.ims.bootstrap;

import com.talbevel.imapi.ext.EventDefinition;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.RelationshipActionType;

import java.util.List;

import javax.jms.Message;

/**
 * Abstract event service. It registers itself with Service under the name "EventService".
 */
public abstract class EventService extends Service
{
    // --------------------------------------------------------------------------------------------
    // CONSTRUCTORS
    // --------------------------------------------------------------------------------------------

    public EventService() throws Exception
    {
        super("EventService");
    }

    // --------------------------------------------------------------------------------------------
    // SERVICE CLASS METHODS
    // --------------------------------------------------------------------------------------------

    public abstract void startUp() throws Exception;

    /**
     * startUp and shutdown are the lifecycle hooks every implementation must supply.
     */
    public abstract void shutdown() throws Exception;

    // --------------------------------------------------------------------------------------------
    // EVENT SERVICE INTERFACE
    // --------------------------------------------------------------------------------------------

    public abstract void postEvent(String taskId, String envUniqueId) throws Exception;

    /**
     * EventPostingThread uses this overload to re-post a saved event, passing task id, event id,
     * environment id and priority in that order.
     */
    public abstract void postEvent(String taskId, String eventId, String envUniqueId, int eventPriority) throws Exception;

    /**
     * Posts an event carried in a JMS message.
     */
    public abstract void postEvent(Message jmsMessage) throws Exception;

    /**
     * Finds an <code>EventDefinition</code> given its unique name.
     *
     * @param eventName
     * @return event definition
     */
    public abstract EventDefinition findEventDefinitionByName(String eventName);

    /**
     * Finds an <code>EventDefinition</code> given the action and target object type.
     *
     * @param action
     * @param objectType
     * @return event definition
     */
    public abstract EventDefinition findEventDefinition(ActionType action, ObjectType objectType);

    /**
     * Finds all <code>EventDefinition</code>s for given action and target object type.
     *
     * @param action
     * @param objectType
     * @return List of event definitions
     */
    public abstract List<EventDefinition> findEventDefinitions(ActionType action, ObjectType objectType);

    /**
     * Finds an <code>EventDefinition</code> given the relationship action and source and
     * target object type.
     *
     * @param action
     * @param sourceType
     * @param targetRole
     * @param targetType
     * @return event definition
     */
    public abstract EventDefinition findEventDefinition(RelationshipActionType action, ObjectType sourceType, String targetRole, ObjectType targetType);

    /**
     * Creates <code>Event</code> given the event name
     *
     * @param taskSession
     * @param eventDefName
     * @return event object
     */
    public abstract IMSEvent createEvent(TaskSession taskSession, String eventDefName);

    /**
     * Creates Event given event name and single event argument.
     *
     * @param taskSession
     * @param eventDefName
     * @param arg
     * @return event object
     */
    public abstract IMSEvent createEvent(TaskSession taskSession, String eventDefName, Object arg);

    /**
     * Creates Event based on given event name & arguments
     *
     * @param eventDefName
     * @param args
     */
    public abstract IMSEvent createEvent(String eventDefName, Object[] args);

    /**
     * Creates an event from a task session and event name. It also carries a property, a key, and
     * the old and new values.
     */
    public abstract IMSEvent createEvent(TaskSession taskSession,
                                         String eventDefName,
                                         Object property,
                                         String key,
                                         Object oldValue,
                                         Object newValue);


    /**
     * Cancels an <code>Event</code>.
     *
     * @param event
     */
    public abstract boolean cancelEvent(IMSEvent event) throws Exception;

    /**
     * Rejects an <code>Event</code>.
     *
     * @param event
     */
    public abstract boolean rejectEvent(IMSEvent event) throws Exception;


    /**
     * Retries an <code>Event</code>.
     *
     * @param event
     */
    public abstract boolean retryEvent(IMSEvent event) throws Exception;

    /**
     * Cancels an event of the <code>TaskSession</code>.
     *
     * @param taskSession
     * @param guid
     */
    public abstract boolean cancelEvent(TaskSession taskSession, String guid) throws Exception;

    /**
     * Rejects an event of the <code>TaskSession</code>.
     *
     * @param taskSession
     * @param guid
     */
    public abstract boolean rejectEvent(TaskSession taskSession, String guid) throws Exception;

}
