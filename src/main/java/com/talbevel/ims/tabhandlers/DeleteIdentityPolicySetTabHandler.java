/*
 * Turns a tab's raw delete parameters into identity policy set deletions. updateRawData resolves
 * each value submitted under the OID or Name action to a BusinessPolicySet. For each empty or
 * unmatched value it records a task error and carries on instead of stopping. The resolved sets go
 * through setSubjects, which checks their object type against the task's primary object type, adds
 * them to the shared _subjects list and passes them to deleteResource. generateEvents later walks
 * getDeletedResources() and enqueues one DeleteIdentityPolicySetEvent per entry.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.events.DeleteIdentityPolicySetEvent;
import com.talbevel.ims.exception.NotAuthorizedSubjectException;
import com.talbevel.ims.exception.WrongSubjectException;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.BusinessPolicySet;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.provider.BusinessPolicySetProvider;

import java.util.HashMap;
import java.util.Vector;

public class DeleteIdentityPolicySetTabHandler extends DeleteTabHandlerBase {

    private static final long serialVersionUID = -5086958894718053965L;
    /**
     * Action key selecting raw entries whose value is a policy set identifier, resolved with
     * getBusinessPolicySet.
     */
    public static final String UIDNAME = "OID";
    /**
     * Action key selecting raw entries whose value is a policy set name, resolved with
     * findBusinessPolicySet.
     */
    public static final String NAME = "Name";

    public DeleteIdentityPolicySetTabHandler() {
    }

    public void generateEvents() throws Exception {
        TheContainer.logDebugMessage("In tag " + _tagName + " generate events");
        // Every element is cast to BusinessPolicySet, so any other kind of object in this vector
        // fails with a ClassCastException.
        Vector deletedResources = getDeletedResources();
        for (int i = 0; i < deletedResources.size(); i++) {
            BusinessPolicySet deletedObject = (BusinessPolicySet) deletedResources.elementAt(i);
            DeleteIdentityPolicySetEvent deletedEvent = new DeleteIdentityPolicySetEvent(_taskSession, deletedObject);
            TheContainer.logDebugMessage("Enqueing event " + deletedEvent.getEventName() + " for object " + deletedObject.getUniqueName());
            // Workflow settings from the tab's configuration are attached before the event is
            // placed on the session's secondary queue.
            TabHandlerHelper.setTaskWorkflow(deletedEvent, _configProperties);
            _taskSession.enqueueSecondaryEvent(deletedEvent);
        }
    }

    public void updateRawData(HashMap data) throws Exception {
        Vector deletedSets = new Vector();
        Vector deleteCollection;
        RawData deleteData;
        String uid;
        RawDataCollection collection = TabHandlerHelper.buildRawDataCollection(data);

        // process 'delete by Identity Policy set OID'
        deleteCollection = collection.getDataByAction(UIDNAME);
        // Errors are collected on the task session rather than thrown, so one bad value does not
        // stop the rest; for OID values ["a", ""] where "a" exists, deletedSets gets a's set and
        // "" yields error 4061.
        for (int i = 0; i < deleteCollection.size(); i++) {
            // get the next deleted value
            BusinessPolicySet policySet = null;
            deleteData = (RawData) deleteCollection.elementAt(i);
            uid = deleteData.getValue();
            if (uid.length() > 0) {
                BusinessPolicySetProvider ap = InternalServiceAccessor.getBusinessPolicySetProvider(_taskSession.getIMSEnvironment());
                try {
                    // getBusinessPolicySet signals a miss by throwing NoSuchObjectException, which
                    // is caught below and recorded as error 4060.
                    policySet = ap.getBusinessPolicySet(uid);
                    TheContainer.logDebugMessage("Policy Set: " + uid + " will be deleted");
                    deletedSets.add(policySet);
                } catch (NoSuchObjectException ex) {
                    TheContainer.logErrorMessage("Unable to find policy set: " + uid + " from parameter data to delete");
                    Object[] params = {uid};
                    _taskSession.addErrorObject(new TaskErrorObject("4060", //  Error Code
                            params,     // error params
                            "",        // SubStep Descr
                            ProcessStep.DATAVALIDATE,            // Process Step
                            ErrorLevel.ERROR,       // Error Level
                            _tagName));  // Tab Handler Name
                }
            } else {
                TheContainer.logErrorMessage("Unable to find rol: " + uid + " from parameter data to delete");
                Object[] params = {uid};
                _taskSession.addErrorObject(new TaskErrorObject("4061", //  Error Code
                        params,     // error params
                        "",        // SubStep Descr
                        ProcessStep.DATAVALIDATE,            // Process Step
                        ErrorLevel.ERROR,       // Error Level
                        _tagName));  // Tab Handler Name
            }
        }

        // process 'delete by Identity Policy set name'
        deleteCollection = collection.getDataByAction(NAME);
        // Name entries are appended to the same deletedSets list; nothing here removes a set
        // already named by OID, so such a set can appear twice.
        for (int i = 0; i < deleteCollection.size(); i++) {
            // get the next deleted value
            BusinessPolicySet policySet = null;
            deleteData = (RawData) deleteCollection.elementAt(i);
            uid = deleteData.getValue();
            if (uid.length() > 0) {
                BusinessPolicySetProvider ap = InternalServiceAccessor.getBusinessPolicySetProvider(_taskSession.getIMSEnvironment());
                try {
                    // findBusinessPolicySet reports a miss with null, which is turned into
                    // NoSuchObjectException so both passes share one error path and code.
                    if ((policySet = ap.findBusinessPolicySet(uid)) == null)
                        throw new NoSuchObjectException(uid);
                    TheContainer.logDebugMessage("Policy Set: " + uid + " will be deleted");
                    deletedSets.add(policySet);
                } catch (NoSuchObjectException ex) {
                    TheContainer.logErrorMessage("Unable to find policy set: " + uid + " from parameter data to delete");
                    Object[] params = {uid};
                    _taskSession.addErrorObject(new TaskErrorObject("4060", //  Error Code
                            params,     // error params
                            "",        // SubStep Descr
                            ProcessStep.DATAVALIDATE,            // Process Step
                            ErrorLevel.ERROR,       // Error Level
                            _tagName));  // Tab Handler Name
                }
            } else {
                TheContainer.logErrorMessage("Unable to find rol: " + uid + " from parameter data to delete");
                Object[] params = {uid};
                _taskSession.addErrorObject(new TaskErrorObject("4061", //  Error Code
                        params,     // error params
                        "",        // SubStep Descr
                        ProcessStep.DATAVALIDATE,            // Process Step
                        ErrorLevel.ERROR,       // Error Level
                        _tagName));  // Tab Handler Name
            }
        }

        // set the policy sets
        if (deletedSets.size() > 0) {
            // setSubjects is skipped when nothing resolved, so a request where every value is
            // invalid only leaves errors on the session.
            setSubjects(deletedSets);
        }
    }

    /**
     * Declares the single event name this tab can produce; the metadata context is not consulted.
     */
    public Vector getEventsGeneratedFromTab(TabHandlerMetaDataContext mdcontext) throws Exception {
        Vector results = new Vector();
        results.add("DeleteIdentityPolicySetEvent");
        return results;
    }

    /**
     * All objects are type-checked before any is added, so one mismatch throws
     * WrongSubjectException, leaves _subjects unchanged and never reaches deleteResource.
     */
    protected void setSubjects(Vector subjects) throws WrongSubjectException, NotAuthorizedSubjectException, Exception {
        for (int i = 0; i < subjects.size(); i++) {
            ManagedObject obj = (ManagedObject) subjects.elementAt(i);

            if (obj.getObjectType() != _taskSession.getTSContext().getTask().getPrimaryObjectType())
                throw new WrongSubjectException(_taskSession.getTSContext().getTask(), obj);
        }
        // add the subjects to the list of all subjects
        _subjects.addAll(subjects);

        // delete resources
        deleteResource(subjects);

        return;
    }
}
