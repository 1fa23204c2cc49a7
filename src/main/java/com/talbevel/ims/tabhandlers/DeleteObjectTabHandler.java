/*
 * Deletes arbitrary managed objects named in a tab's raw data, without fixing their type up front.
 * updateRawData resolves values under the Name action with findManagedObject and values under the
 * OID action with getManagedObject. Both lookups go through a provider requested for
 * ObjectType.NONE, and each empty or unknown value leaves a task error. Found objects go to the
 * inherited setSubjects. generateEvents picks the event for each deleted object at run time from
 * the event service, keyed by the task's action type and that object's own type, rather than
 * constructing one fixed event class.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.IMEventName;
import com.talbevel.imapi.ext.EventDefinition;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.bootstrap.EventService;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.events.DeleteObjectEvent;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.provider.ManagedObjectProvider;
import com.talbevel.llsdk6.imsapi.type.ObjectType;

import java.util.HashMap;
import java.util.Vector;

public class DeleteObjectTabHandler extends DeleteTabHandlerBase {

    private static final long serialVersionUID = -636674213629175387L;
    /**
     * Action key whose values are managed object names.
     */
    public static final String NAME = "Name";
    /**
     * Action key whose values are managed object identifiers.
     */
    public static final String OID = "OID";

    public DeleteObjectTabHandler() {
    }

    public void generateEvents() throws Exception {
        EventService eventService = InternalServiceAccessor.getEventService();
        TheContainer.logDebugMessage("In tag " + _tagName + " generate events");
        Vector deletedResources = getDeletedResources();
        for (int i = 0; i < deletedResources.size(); i++) {
            ManagedObject deletedObject = (ManagedObject) deletedResources.elementAt(i);
            // The definition is looked up per object, so deleted objects of different types can
            // produce different events.
            EventDefinition definition = eventService.findEventDefinition(_taskSession.getTask().getActionType(), deletedObject.getObjectType());
            // createEvent builds the event from the definition's event name, the task session and
            // the deleted object.
            IMSEvent deletedEvent = eventService.createEvent(_taskSession, definition.getEventName(), deletedObject);
            TheContainer.logDebugMessage("Enqueing event " + deletedEvent.getEventName() + " for object " + deletedObject.getUniqueName());
            // Workflow settings from the tab configuration are attached before the event is
            // queued.
            TabHandlerHelper.setTaskWorkflow(deletedEvent, _configProperties);
            _taskSession.enqueueSecondaryEvent(deletedEvent);
        }
    }

    public void updateRawData(HashMap data) throws Exception {
        Vector deletedObjects = new Vector();
        Vector deleteCollection;
        RawData deleteData;
        String name;
        RawDataCollection collection = TabHandlerHelper.buildRawDataCollection(data);
        // currently only handles Objects of unknown type (ObjectType.NONE)
        ObjectType moType = ObjectType.NONE;

        // process 'delete by name'
        deleteCollection = collection.getDataByAction(NAME);
        for (int i = 0; i < deleteCollection.size(); i++) {
            // get the next deleted value
            ManagedObject obj = null;
            deleteData = (RawData) deleteCollection.elementAt(i);
            name = deleteData.getValue();
            if (name.length() > 0) {
                // moType stays ObjectType.NONE for both passes, so every value, named or by
                // identifier, uses the same kind of provider.
                ManagedObjectProvider mop = InternalServiceAccessor.getManagedObjectProvider(_taskSession.getIMSEnvironment(), moType);
                try {
                    // Lookup by name passes null as the second argument; a NoSuchObjectException
                    // leads to error 4059.
                    obj = mop.findManagedObject(name, null);
                    TheContainer.logDebugMessage("ManagedObject: " + name + " will be deleted");
                    deletedObjects.add(obj);
                } catch (NoSuchObjectException ex) {
                    TheContainer.logErrorMessage("Unable to find ManagedObject: " + name + " from parameter data to delete");
                    Object[] params = {name};
                    _taskSession.addErrorObject(new TaskErrorObject("4059", //  Error Code
                            params,     // error params
                            "",        // SubStep Descr
                            ProcessStep.DATAVALIDATE,            // Process Step
                            ErrorLevel.ERROR,       // Error Level
                            _tagName));  // Tab Handler Name
                }
            } else {
                TheContainer.logErrorMessage("Unable to find ManagedObject: " + name + " from parameter data to delete");
                Object[] params = {name};
                // Empty values use code 4060 in this handler, distinct from the not-found code
                // 4059.
                _taskSession.addErrorObject(new TaskErrorObject("4060", //  Error Code
                        params,     // error params
                        "",        // SubStep Descr
                        ProcessStep.DATAVALIDATE,            // Process Step
                        ErrorLevel.ERROR,       // Error Level
                        _tagName));  // Tab Handler Name
            }
        }

        // process 'delete by OID'
        deleteCollection = collection.getDataByAction(OID);
        // The OID pass appends to the same deletedObjects vector after the name pass, so with Name
        // ["n1"] and OID ["o1"] both found, the subjects are ordered [n1's object, o1's object].
        for (int i = 0; i < deleteCollection.size(); i++) {
            // get the next deleted value
            ManagedObject task = null;
            deleteData = (RawData) deleteCollection.elementAt(i);
            String oid = deleteData.getValue();
            if (oid.length() > 0) {
                ManagedObjectProvider mop = InternalServiceAccessor.getManagedObjectProvider(_taskSession.getIMSEnvironment(), moType);
                try {
                    // getManagedObject resolves by identifier, again with null as the second
                    // argument, and misses are reported like the name pass.
                    task = mop.getManagedObject(oid, null);
                    TheContainer.logDebugMessage("ManagedObject: " + oid + " will be deleted");
                    deletedObjects.add(task);
                } catch (NoSuchObjectException ex) {
                    TheContainer.logErrorMessage("Unable to find ManagedObject: " + oid + " from parameter data to delete");
                    Object[] params = {oid};
                    _taskSession.addErrorObject(new TaskErrorObject("4059", //  Error Code
                            params,     // error params
                            "",        // SubStep Descr
                            ProcessStep.DATAVALIDATE,            // Process Step
                            ErrorLevel.ERROR,       // Error Level
                            _tagName));  // Tab Handler Name
                }
            } else {
                TheContainer.logErrorMessage("Unable to find ManagedObject: " + oid + " from parameter data to delete");
                Object[] params = {oid};
                _taskSession.addErrorObject(new TaskErrorObject("4060", //  Error Code
                        params,     // error params
                        "",        // SubStep Descr
                        ProcessStep.DATAVALIDATE,            // Process Step
                        ErrorLevel.ERROR,       // Error Level
                        _tagName));  // Tab Handler Name
            }
        }

        // set the deleted objects
        if (deletedObjects.size() > 0) {
            // setSubjects is not overridden here, so the base class decides how these objects are
            // checked and deleted.
            setSubjects(deletedObjects);
        }
    }

    /**
     * Takes no metadata context and derives the event name from DeleteObjectEvent's class through
     * IMEventName instead of a string literal.
     */
    public Vector getEventsGeneratedFromTab() throws Exception {
        Vector results = new Vector();
        results.add(IMEventName.getName(DeleteObjectEvent.class));
        return results;
    }
}
