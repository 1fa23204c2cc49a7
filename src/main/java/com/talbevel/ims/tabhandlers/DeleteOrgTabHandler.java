/*
 * Deletes organizations named by unique name in a tab's raw data. updateRawData looks each
 * UniqueName value up with findOrg, records task error 4057 for unknown names and 4058 for empty
 * ones, and passes the found organizations to the inherited setSubjects. generateEvents then
 * builds one DeleteOrganizationEvent per entry of getDeletedResources(). Each event gets both the
 * organization and the result of its getOrg call.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.events.DeleteOrganizationEvent;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.llsdk6.imsapi.provider.OrganizationProvider;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

public class DeleteOrgTabHandler extends DeleteTabHandlerBase {

    private static final long serialVersionUID = 9109376803770542112L;
    /**
     * Action key whose values are organization unique names.
     */
    public static final String UIDNAME = "UniqueName";

    public DeleteOrgTabHandler() {
    }

    public void generateEvents() throws Exception {
        TheContainer.logDebugMessage("In tag " + _tagName + " generate events");
        Vector attributes = new Vector();
        // One enumeration over an empty vector is shared by every iteration; having no elements,
        // it yields nothing however often it is read.
        Enumeration empty = attributes.elements();
        Vector deletedResources = getDeletedResources();
        for (int i = 0; i < deletedResources.size(); i++) {
            Organization deletedObject = (Organization) deletedResources.elementAt(i);
            // The event receives the deleted organization together with what getOrg returns for it
            // when called with the empty enumeration.
            DeleteOrganizationEvent deletedEvent = new DeleteOrganizationEvent(_taskSession, deletedObject, deletedObject.getOrg(empty));
            TheContainer.logDebugMessage("Enqueing event " + deletedEvent.getEventName() + " for object " + deletedObject.getUniqueName());
            // Workflow from the tab configuration is attached before the event is queued as a
            // secondary event.
            TabHandlerHelper.setTaskWorkflow(deletedEvent, _configProperties);
            _taskSession.enqueueSecondaryEvent(deletedEvent);
        }
    }

    public void updateRawData(HashMap data) throws Exception {
        Vector deletedOrgs = new Vector();
        Vector attributes = new Vector();
        // The same empty enumeration is passed as the second argument to every findOrg call.
        Enumeration empty = attributes.elements();
        Vector deleteCollection;
        RawData deleteData;
        String uid;
        RawDataCollection collection = TabHandlerHelper.buildRawDataCollection(data);

        // process 'delete by unique Org name'
        deleteCollection = collection.getDataByAction(UIDNAME);
        // For values ["sales", ""] where sales is unknown, deletedOrgs stays empty, errors 4057
        // and 4058 are recorded, and setSubjects is skipped.
        for (int i = 0; i < deleteCollection.size(); i++) {
            // get the next deleted value
            Organization org = null;
            deleteData = (RawData) deleteCollection.elementAt(i);
            uid = deleteData.getValue();
            if (uid.length() > 0) {
                OrganizationProvider op = InternalServiceAccessor.getOrgProvider(_taskSession.getIMSEnvironment());
                try {
                    // An unknown name surfaces as NoSuchObjectException, caught below so the
                    // remaining values are still processed.
                    org = op.findOrg(uid, empty);
                    TheContainer.logDebugMessage("Org: " + uid + " will be deleted");
                    deletedOrgs.add(org);
                } catch (NoSuchObjectException ex) {
                    TheContainer.logErrorMessage("Unable to find org: " + uid + " from parameter data to delete");
                    Object[] params = {uid};
                    _taskSession.addErrorObject(new TaskErrorObject("4057", //  Error Code
                            params,     // error params
                            "",        // SubStep Descr
                            ProcessStep.DATAVALIDATE,            // Process Step
                            ErrorLevel.ERROR,       // Error Level
                            _tagName));  // Tab Handler Name
                }
            } else {
                TheContainer.logErrorMessage("Unable to find org: " + uid + " from parameter data to delete");
                Object[] params = {uid};
                _taskSession.addErrorObject(new TaskErrorObject("4058", //  Error Code
                        params,     // error params
                        "",        // SubStep Descr
                        ProcessStep.DATAVALIDATE,            // Process Step
                        ErrorLevel.ERROR,       // Error Level
                        _tagName));  // Tab Handler Name
            }
        }

        // set the orgs
        if (deletedOrgs.size() > 0) {
            // setSubjects is inherited; this handler adds no type or authorization checks of its
            // own.
            setSubjects(deletedOrgs);
        }
    }

    /**
     * Declares the single event name this tab can produce; the metadata context is ignored.
     */
    public Vector getEventsGeneratedFromTab(TabHandlerMetaDataContext mdcontext) throws Exception {
        Vector results = new Vector();
        results.add("DeleteOrganizationEvent");
        return results;
    }
}
