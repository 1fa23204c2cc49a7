/*
 * Turns request data that names access roles into role deletions. updateRawData resolves each
 * entry, first by object ID and then by name, through the access role provider, and logs and
 * records a task error for any blank or unknown value. setSubjects receives the roles that were
 * found. It checks each one's object type against the task's primary object type and checks the
 * administrator's ownership, then adds the roles to the subjects and passes them to
 * deleteResource. generateEvents casts each entry from getDeletedResources to an AccessRole and
 * enqueues one DeleteAccessRoleEvent per role, carrying the tab's workflow settings.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.events.DeleteAccessRoleEvent;
import com.talbevel.ims.exception.NotAuthorizedException;
import com.talbevel.ims.exception.NotAuthorizedSubjectException;
import com.talbevel.ims.exception.WrongSubjectException;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.AccessRole;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.provider.AccessRoleProvider;
import com.talbevel.llsdk6.imsapi.type.ObjectType;

import java.util.HashMap;
import java.util.Vector;

public class DeleteAccessRoleTabHandler extends DeleteRoleTabHandlerBase{


    private static final long serialVersionUID = 1386435243027442305L;
    public static final String UIDNAME = "OID";
    public static final String NAME = "Name";

    /**
     * Generates the Delete AccessRole events for deleted Access Roles.
     */
    public void generateEvents() throws Exception
    {
        TheContainer.logDebugMessage("In tag "+_tagName+" generate events");
		// Each element is cast to AccessRole, so any other object in this vector fails with a
		// ClassCastException.
		Vector deletedResources = getDeletedResources();
        for( int i = 0; i < deletedResources.size(); i++)
        {
            AccessRole accessRole = (AccessRole) deletedResources.elementAt(i);
            DeleteAccessRoleEvent deletedObject = new DeleteAccessRoleEvent(_taskSession, accessRole);
            TheContainer.logDebugMessage("Enqueing event "+deletedObject.getEventName()+" for object "+accessRole.getUniqueName());
            // Workflow settings from this tab's configuration are applied before the event is
            // enqueued, so the queued event carries them.
            TabHandlerHelper.setTaskWorkflow(deletedObject, _configProperties);
            _taskSession.enqueueSecondaryEvent(deletedObject);
        }
    }
    /**
     * Stores the deleted subject
     * @param data
     * @throws Exception
     */
	public void updateRawData(HashMap data)
		throws Exception
	{
        Vector deletedRoles = new Vector();
        RawDataCollection collection = TabHandlerHelper.buildRawDataCollection(data);
        // Entries under the "OID" action hold unique identifiers, which are resolved with
        // getAccessRole. Both passes append to the same deletedRoles vector, so a role given by
        // both ID and name is added twice.
        Vector deleteCollection = collection.getDataByAction("OID");

        for(int i=0; i<deleteCollection.size(); i++)
        {
            AccessRole role = null;
            RawData deleteData = (RawData) deleteCollection.elementAt(i);
            String uid = deleteData.getValue();
            // An empty value is reported as error 4061 without a lookup, and an unknown value is
            // reported as error 4060. Either error skips only that entry, and the loop goes on
            // with the rest.
            if(uid.length() > 0)
            {           
                AccessRoleProvider ap =InternalServiceAccessor.getAccessRoleProvider(_taskSession.getIMSEnvironment());

                try
                {
                    role = ap.getAccessRole(uid);
                    TheContainer.logDebugMessage("Role: "+ uid +" will be deleted");
                    deletedRoles.add(role);
                }
                catch(NoSuchObjectException ex)
                {
                    TheContainer.logErrorMessage("Unable to find role: "+ uid +" from parameter data to delete");
                    Object[] params = {uid};
                    _taskSession.addErrorObject(new TaskErrorObject("4060", params, "",
                            ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName));
                }

            }
            else
            {
                TheContainer.logErrorMessage("Unable to find rol: "+ uid +" from parameter data to delete");
                Object[] params = {uid};
                _taskSession.addErrorObject(new TaskErrorObject("4061", params, "",
                        ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName));
            }
        }

        // The second pass applies the same checks and error codes, but its values are role names,
        // which are resolved with findAccessRole.
        deleteCollection = collection.getDataByAction("Name");

        for(int i=0; i<deleteCollection.size(); i++)
        {
            AccessRole role = null;
            RawData deleteData = (RawData) deleteCollection.elementAt(i);
            String uid = deleteData.getValue();
            if(uid.length() > 0)
            {
                AccessRoleProvider ap =InternalServiceAccessor.getAccessRoleProvider(_taskSession.getIMSEnvironment());

                try
                {
                    role = ap.findAccessRole(uid);
                    TheContainer.logDebugMessage("Role: "+ uid +" will be deleted");
                    deletedRoles.add(role);
                }
                catch(NoSuchObjectException ex)
                {
                    TheContainer.logErrorMessage("Unable to find role: "+ uid +" from parameter data to delete");
                    Object[] params = {uid};
                    _taskSession.addErrorObject(new TaskErrorObject("4060", params, "",
                            ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName));
                }

            }
            else
            {
                TheContainer.logErrorMessage("Unable to find rol: "+ uid +" from parameter data to delete");
                Object[] params = {uid};
                _taskSession.addErrorObject(new TaskErrorObject("4061", params, "",
                        ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName));
            }
        }

        // setSubjects runs only when at least one role was resolved. For example, two blank
        // entries produce two 4061 errors and leave the subjects untouched.
        if(deletedRoles.size() > 0)
            setSubjects(deletedRoles);
	}
	
    public Vector getEventsGeneratedFromTab(TabHandlerMetaDataContext mdcontext) throws Exception
    {
        Vector results = new Vector();
        // The literal event name is the only event this tab reports that it generates.
        results.add("DeleteAccessRoleEvent");

        return results;
    }
    /**
     * overrides default setSubjects to validate the data is correct and security allow it to complete,
     * then marks the subjects for deletion.
     */
    protected void setSubjects(Vector subjects) throws WrongSubjectException, NotAuthorizedSubjectException, Exception
    {
        for(int i=0; i<subjects.size(); i++)
        {
            ManagedObject obj = (ManagedObject) subjects.elementAt(i);
            // Every object's type is checked before anything is stored, so a single wrong-typed
            // role throws WrongSubjectException and none of the vector is accepted.
            if (obj.getObjectType() != _taskSession.getTSContext().getTask().getPrimaryObjectType())
                throw new WrongSubjectException(_taskSession.getTSContext().getTask(), obj);
        }
        
        // Ownership is checked for the whole vector at once, and a failure throws
        // NotAuthorizedException before _subjects changes.
        boolean securityCheckResult = isUserRoleOwner(subjects, ObjectType.ACCESS_ROLE);
        if (!securityCheckResult)
            throw new NotAuthorizedException(_taskSession.getTSContext().getTask(), _taskSession.getTSContext().getAdministrator());
        
        // Subjects are added only after both checks pass, and then the same vector is handed to
        // deleteResource.
        _subjects.addAll(subjects);
        
        deleteResource(subjects);
     
    }
}
