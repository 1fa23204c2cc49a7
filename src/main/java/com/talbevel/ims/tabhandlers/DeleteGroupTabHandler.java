package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.events.DeleteGroupEvent;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.Group;
import com.talbevel.llsdk6.imsapi.provider.GroupProvider;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

/**
 * This tab handler is used to delete a Group.  Once it is deleted, it will
 * generate a DeleteGroupEvent.
 *
 */
public class DeleteGroupTabHandler extends DeleteTabHandlerBase {

    /** Version of the serializable format. */
    private static final long  serialVersionUID = 5345735161561598238L;

    /** Constant used to specify the uniqueName (DN) of the Group to delete. */
    public static final String UIDNAME             = "UniqueName";

    /**
     * Generate events for the subjects that were deleted.
     * @exception java.lang.Exception
     */
    public void generateEvents ()
        throws Exception
    {
        TheContainer.logDebugMessage("In tag " + _tagName + " generate events");
        //we don't really need any passed in values
        //so just put in a dummy one.
        Vector attributes    = new Vector();
        // This enumeration is empty, so getOrg is asked for no attributes. Because it holds no
        // elements, reusing it for every group does not run into an exhausted enumeration.
        Enumeration empty = attributes.elements();

        Vector                     deletedResources  = getDeletedResources();
        DeleteGroupEvent           deletedEvent;
        Group                      deletedObject;

        // One DeleteGroupEvent is queued per deleted group, in the order the groups were deleted.
        for (int i=0; i < deletedResources.size(); i++)
        {
            deletedObject   = (Group)deletedResources.elementAt(i);
            // The event also carries the group's organization, read through getOrg while the group
            // object is still available here.
            deletedEvent  = new DeleteGroupEvent(_taskSession,
                                                deletedObject,
                                                deletedObject.getOrg(empty));
            TheContainer.logDebugMessage("Enqueing event " + deletedEvent.getEventName() + " for object " + deletedObject.getUniqueName());

            // The workflow is attached before the event is queued, so the queued event carries it.
            TabHandlerHelper.setTaskWorkflow(deletedEvent, _configProperties);
            _taskSession.enqueueSecondaryEvent(deletedEvent);
        }
    }

    /**
     * Read in the raw data for the Group to delete and generate the appropriate Group
     * objects to delete.
     * @param data the raw data map containing the data specified on the tab
     * @exception java.lang.Exception
     */
    public void updateRawData (java.util.HashMap data)
        throws Exception
    {
        //build up a vector of the subjects to delete
        Vector deletedGroups = new Vector();
        Vector attributes    = new Vector();
        // This empty enumeration is shared by every findGroup call below. Having no elements, it
        // can be passed again without being used up.
        Enumeration empty = attributes.elements();

        //get the raw data collection representation
        RawDataCollection collection = TabHandlerHelper.buildRawDataCollection (data);

        //get the unique names
        Vector   deleteCollection = collection.getDataByAction (UIDNAME);
        int      size             = deleteCollection.size();
        RawData  deleteData;
        String   uid;
        for (int i=0; i < size; i++)
        {
            Group         group = null;
            GroupProvider  gp   = null;

            deleteData = (RawData) deleteCollection.elementAt(i);
            uid        = deleteData.getValue();

            // A blank unique name is not looked up. It gets code 4056, while an unmatched name
            // gets 4055.
            if (uid.length() > 0)
            {
                //try to find the group with the matching UniqueName
                gp = InternalServiceAccessor.getGroupProvider (_taskSession.getIMSEnvironment());
                try
                {
                   // Only NoSuchObjectException is caught. Any other failure aborts the rest of
                   // the loop.
                   group = gp.findGroup(uid, empty);
                   TheContainer.logDebugMessage("Group: " + uid + " will be deleted");
                   deletedGroups.add(group);
                }
                catch (NoSuchObjectException ex)
                {
                   //no group found, so record the error here and leave it at that for now
                   TheContainer.logErrorMessage("Unable to find group: " + uid + " from parameter data to delete");
                   Object[] params = {uid};
                   _taskSession.addErrorObject(new TaskErrorObject("4055", params, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR,_tagName));
                }
            }
            else
            {
               //this group uniquename is blank
               TheContainer.logErrorMessage("Unable to find group: " + uid + " from parameter data to delete");
               Object[] params = {uid};
               _taskSession.addErrorObject(new TaskErrorObject("4056", params, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR,_tagName));
            }
         }

        //add the groups to be deleted
        if (deletedGroups.size() > 0)
        {
           // Called only when at least one group resolved. Otherwise only the error objects
           // remain.
           setSubjects(deletedGroups);
        }

    }

    public Vector getEventsGeneratedFromTab (TabHandlerMetaDataContext mdcontext)
        throws java.lang.Exception
    {
        Vector results = new Vector();
        results.add("DeleteGroupEvent");

        return results;
    }

}
