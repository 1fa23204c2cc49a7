package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.events.DeleteAccessTaskEvent;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.AccessTask;
import com.talbevel.llsdk6.imsapi.provider.AccessTaskProvider;

import java.util.HashMap;
import java.util.Vector;

/**
 * This tab handler is used to delete a Access Task.  Once it is deleted, it will
 * generate a DeleteAccessTaskEvent.
 *
 */
public class DeleteAccessTaskTabHandler extends DeleteTabHandlerBase {

    /** version of the serializable format. */
    private static final long  serialVersionUID = 3157383018739331959L;
    /** Constant used to specify the name of the Access Task to delete. */
    public static final String NAME             = "Name";
    /** Constant used to specify the tag of the Access Task to delete. */
    public static final String TAG              = "Tag";

    /**
     * Generate events for the Access Tasks that were deleted.
     * @exception java.lang.Exception
     */
    public void generateEvents ()
        throws Exception
    {
        TheContainer.logDebugMessage("In tag " + _tagName + " generate events");

        Vector              deletedResources =
                                getDeletedResources();
        DeleteAccessTaskEvent deletedEvent;
        AccessTask            deletedObject;

        // Each object in getDeletedResources gets its own event, so deleting three tasks queues
        // three DeleteAccessTaskEvents, in the same order.
        for (int i=0; i < deletedResources.size(); i++)
        {
            // This cast assumes every deleted resource is an AccessTask. Anything else throws
            // ClassCastException and stops event generation partway through.
            deletedObject = (AccessTask)deletedResources.elementAt(i);
            deletedEvent  = new DeleteAccessTaskEvent(_taskSession, deletedObject);
            TheContainer.logDebugMessage("Enqueing event " + deletedEvent.getEventName() + " for object " + deletedObject.getUniqueName());

            // The workflow is attached before the event is queued, so the queued event carries the
            // configured workflow settings.
            TabHandlerHelper.setTaskWorkflow(deletedEvent, _configProperties);
            _taskSession.enqueueSecondaryEvent(deletedEvent);
        }
    }

    /**
     * Read in the raw data for the AccessTask to delete and generate the appropriate Access Task
     * objects to delete.
     * @param data the raw data map containing the data specified on the tab
     * @exception java.lang.Exception
     */
    public void updateRawData (java.util.HashMap data)
        throws Exception
    {
        //build up a vector of the subjects to delete
        Vector deletedAccessTasks = new Vector();

        //get the raw data collection representation
        RawDataCollection collection = TabHandlerHelper.buildRawDataCollection (data);

        //now check the NAMES
        Vector   deleteCollection = collection.getDataByAction (NAME);
        RawData  deleteData;
        String   uid;
        for (int i=0; i < deleteCollection.size(); i++)
        {
            AccessTask          task = null;
            AccessTaskProvider ap;

            deleteData = (RawData) deleteCollection.elementAt(i);
            uid        = deleteData.getValue();

            // A blank name is never looked up. It is reported with code 4060, while a name that
            // does not match any task gets 4059.
            if (uid.length() > 0)
            {
               ap = InternalServiceAccessor.getAccessTaskProvider (_taskSession.getIMSEnvironment());
               try
               {
                  // Only NoSuchObjectException is caught. Any other failure from the provider
                  // leaves updateRawData, and the remaining names and tags are not processed.
                  task = ap.findAccessTask(uid);
                  TheContainer.logDebugMessage("AccessTask: " + uid + " will be deleted");
                  deletedAccessTasks.add(task);
               }
               catch (NoSuchObjectException ex)
               {
                  //no task found, so record the error here and leave it at that for now
                  TheContainer.logErrorMessage("Unable to find accessTask: " + uid + " from parameter data to delete");
                  Object[] params = {uid};
                  // The failed value is recorded as a task error and the loop goes on, so one bad
                  // entry does not block the valid ones.
                  _taskSession.addErrorObject (new TaskErrorObject("4059", params, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName));
               }
            }
            else
            {
               //blank name
               TheContainer.logErrorMessage("Unable to find accessTask: " + uid + " from parameter data to delete");
               Object[] params = {uid};
               _taskSession.addErrorObject (new TaskErrorObject("4060", params, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName));
            }
        }

        //now check the TAGs
        deleteCollection = collection.getDataByAction (TAG);
        // Tags are resolved after names, into the same list. A task given both by name and by tag
        // is added twice, because nothing removes duplicates.
        for (int i=0; i < deleteCollection.size(); i++)
        {
            AccessTask          task = null;
            AccessTaskProvider ap;

            deleteData = (RawData) deleteCollection.elementAt(i);
            String tag = deleteData.getValue();

            if (tag.length() > 0)
            {
               ap = InternalServiceAccessor.getAccessTaskProvider (_taskSession.getIMSEnvironment());
               try
               {
                  task = ap.findByTag(tag);
                  TheContainer.logDebugMessage("AccessTask: " + tag + " will be deleted");
                  deletedAccessTasks.add(task);
               }
               catch (NoSuchObjectException ex)
               {
                  //no task found, so record the error here and leave it at that for now
                  TheContainer.logErrorMessage("Unable to find accessTask: " + tag + " from parameter data to delete");
                  Object[] params = {tag};
                  _taskSession.addErrorObject (new TaskErrorObject("4059", params, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName));
               }
            }
            else
            {
               //blank tag
               TheContainer.logErrorMessage("Unable to find accessTask: " + tag + " from parameter data to delete");
               Object[] params = {tag};
               _taskSession.addErrorObject (new TaskErrorObject("4060", params, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName));
            }
        }

        //add the Access Task objects to be deleted into the trash bin
        if (deletedAccessTasks.size() > 0)
        {
           // This is reached only if at least one lookup succeeded. If every entry failed, nothing
           // is queued and only the error objects remain.
           setSubjects (deletedAccessTasks);
        }
    }

    /**
     * Lists the event name this tab can raise. It has to stay in step with the event class that
     * generateEvents queues.
     */
    public Vector getEventsGeneratedFromTab (TabHandlerMetaDataContext mdcontext)
        throws java.lang.Exception
    {
        Vector results = new Vector();
        results.add("DeleteAccessTaskEvent");

        return results;
    }
}
