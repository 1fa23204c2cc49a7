/*
 * Deletes logical attribute handler definitions named in a tab's raw data. updateRawData looks up
 * each value under the Name action through the environment settings provider, logging and
 * recording a task error for empty or unknown names, then hands the found definitions to
 * setSubjects. setSubjects rejects the whole batch unless every object matches the task's primary
 * object type and the current administrator may execute the task; otherwise it adds them to
 * _subjects and calls deleteResource. generateEvents then enqueues one DeleteLAHDefinitionEvent
 * for each entry of getDeletedResources().
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.events.DeleteLAHDefinitionEvent;
import com.talbevel.ims.exception.NotAuthorizedException;
import com.talbevel.ims.exception.NotAuthorizedSubjectException;
import com.talbevel.ims.exception.WrongSubjectException;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.metadata.LogicalAttributeHandlerDefinition;
import com.talbevel.llsdk6.imsapi.provider.EnvironmentSettingsProvider;
import com.talbevel.llsdk6.imsapi.provider.SecurityProvider;

import java.util.HashMap;
import java.util.Vector;

public class DeleteLAHDefinitionTabHandler extends DeleteTabHandlerBase {

    private static final long serialVersionUID = 9152833866095003166L;
    /**
     * Only action key this tab reads; its values are definition names.
     */
    public static final String NAME = "Name";

    public DeleteLAHDefinitionTabHandler() {
    }

    public void generateEvents() throws Exception {
        TheContainer.logDebugMessage("In tag " + _tagName + " generate events");
        Vector deletedResources = getDeletedResources();
        for (int i = 0; i < deletedResources.size(); i++) {
            // Every element is cast to LogicalAttributeHandlerDefinition, so any other object type
            // here fails with a ClassCastException.
            LogicalAttributeHandlerDefinition deletedObject = (LogicalAttributeHandlerDefinition) deletedResources.elementAt(i);
            DeleteLAHDefinitionEvent deletedEvent = new DeleteLAHDefinitionEvent(_taskSession, deletedObject);
            TheContainer.logDebugMessage("Enqueing event " + deletedEvent.getEventName() + " for object " + deletedObject.getUniqueName());
            // Workflow from the tab configuration is set on the event before it is queued on the
            // session.
            TabHandlerHelper.setTaskWorkflow(deletedEvent, _configProperties);
            _taskSession.enqueueSecondaryEvent(deletedEvent);
        }
    }

    public void updateRawData(HashMap data) throws Exception {
        Vector deletedLAH = new Vector();
        Vector deleteCollection;
        RawData deleteData;
        String lahname;
        RawDataCollection collection = TabHandlerHelper.buildRawDataCollection(data);

        // process 'delete by name'
        deleteCollection = collection.getDataByAction(NAME);
        // For names ["x", ""] with no definition called x, nothing is added, x yields error 4100,
        // the empty value yields 4101, and setSubjects is never reached.
        for (int i = 0; i < deleteCollection.size(); i++) {
            // get the next deleted value
            LogicalAttributeHandlerDefinition lahdef = null;
            deleteData = (RawData) deleteCollection.elementAt(i);
            lahname = deleteData.getValue();
            if (lahname.length() > 0) {
                // The environment settings provider is fetched anew for each non-empty name from
                // the task session's IMS environment.
                EnvironmentSettingsProvider esp = InternalServiceAccessor.getImsEnvironment(_taskSession.getIMSEnvironment()).getEnvironmentSettingsProvider();
                try {
                    // A missing definition surfaces as NoSuchObjectException, caught below so the
                    // loop moves on to the next name.
                    lahdef = esp.getLogicalAttributeHandlerDefinition(lahname);
                    TheContainer.logDebugMessage("LogicalAttributeHandlerDefinition: " + lahname + " will be deleted");
                    deletedLAH.add(lahdef);
                } catch (NoSuchObjectException ex) {
                    TheContainer.logErrorMessage("Unable to find LogicalAttributeHandlerDefinition: " + lahname + " from parameter data to delete");
                    Object[] params = {lahname};
                    _taskSession.addErrorObject(new TaskErrorObject("4100", //  Error Code
                            params,     // error params
                            "",        // SubStep Descr
                            ProcessStep.DATAVALIDATE,            // Process Step
                            ErrorLevel.ERROR,       // Error Level
                            _tagName));  // Tab Handler Name
                }
            } else {
                TheContainer.logErrorMessage("Unable to find LogicalAttributeHandlerDefinition: " + lahname + " from parameter data to delete");
                Object[] params = {lahname};
                _taskSession.addErrorObject(new TaskErrorObject("4101", //  Error Code
                        params,     // error params
                        "",        // SubStep Descr
                        ProcessStep.DATAVALIDATE,            // Process Step
                        ErrorLevel.ERROR,       // Error Level
                        _tagName));  // Tab Handler Name
            }
        }

        // set the deleted LogicalAttributeHandlerDefinitions
        if (deletedLAH.size() > 0) {
            setSubjects(deletedLAH);
        }
    }

    /**
     * Declares the single event name this tab can produce; the metadata context is not used.
     */
    public Vector getEventsGeneratedFromTab(TabHandlerMetaDataContext mdcontext) throws Exception {
        Vector results = new Vector();
        results.add("DeleteLAHDefinitionEvent");
        return results;
    }

    protected void setSubjects(Vector subjects) throws WrongSubjectException, NotAuthorizedSubjectException, Exception {
        SecurityProvider sp = InternalServiceAccessor.getSecurityProvider(_taskSession.getIMSEnvironment());
        for (int i = 0; i < subjects.size(); i++) {
            ManagedObject obj = (ManagedObject) subjects.elementAt(i);

            // Any object whose type differs from the task's primary object type aborts the whole
            // batch before anything is recorded.
            if (obj.getObjectType() != _taskSession.getTSContext().getTask().getPrimaryObjectType()) {
                throw new WrongSubjectException(_taskSession.getTSContext().getTask(), obj);
            }
        }

        // Authorization is checked once for the task as a whole, after every subject passed the
        // type check; failing it throws NotAuthorizedException before anything is added to
        // _subjects or deleted.
        if (!sp.canAdminExecuteTask(_taskSession.getTSContext().getAdministrator(), _taskSession.getTSContext().getTask())) {
            throw new NotAuthorizedException(_taskSession.getTSContext().getTask(), _taskSession.getTSContext().getAdministrator());
        }

        // add the subjects to the list of all subjects
        _subjects.addAll(subjects);
        // delete resources
        deleteResource(subjects);

        return;
    }
}
