package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.events.DeleteAdminTaskEvent;
import com.talbevel.ims.exception.NotAuthorizedException;
import com.talbevel.ims.exception.NotAuthorizedSubjectException;
import com.talbevel.ims.exception.WrongSubjectException;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.provider.AdminTaskProvider;
import com.talbevel.llsdk6.imsapi.provider.SecurityProvider;

import java.util.HashMap;
import java.util.Vector;

/**
 * This tab handler is used to delete a Admin Task.  Once it is deleted, it will
 * generate a DeleteAdminTaskEvent.
 *
 */
public class DeleteAdminTaskTabHandler extends DeleteTabHandlerBase {

    /** version of the serializable format. */
    private static final long  serialVersionUID = 6437275087947371680L;
    /** Constant used to specify the name of the Admin Task to delete. */
    public static final String NAME             = "Name";
    /** Constant used to specify the tag of the Admin Task to delete. */
    public static final String TAG              = "Tag";

    /**
     * Generate events for the Admin Tasks that were deleted.
     * @exception java.lang.Exception
     */
    public void generateEvents ()
        throws Exception
    {
        // The debug trace includes the tag name, so each tab's events can be told apart in the
        // log.
        TheContainer.logDebugMessage("In tag " + _tagName + " generate events");

        Vector              deletedResources =
                                getDeletedResources();
        DeleteAdminTaskEvent deletedEvent;
        AdminTask            deletedObject;

        // One DeleteAdminTaskEvent is queued per deleted admin task, in the order the tasks were
        // deleted.
        for (int i=0; i < deletedResources.size(); i++)
        {
            // This cast assumes setSubjects let through only AdminTask objects. Anything else
            // throws ClassCastException here.
            deletedObject = (AdminTask)deletedResources.elementAt(i);
            deletedEvent  = new DeleteAdminTaskEvent(_taskSession, deletedObject);
            TheContainer.logDebugMessage("Enqueing event " + deletedEvent.getEventName() + " for object " + deletedObject.getUniqueName());

            // The workflow has to be attached before the event is queued to take effect on it.
            TabHandlerHelper.setTaskWorkflow(deletedEvent, _configProperties);
            _taskSession.enqueueSecondaryEvent(deletedEvent);
        }
    }

    /**
     * Read in the raw data for the AdminTask to delete and generate the appropriate Admin Task
     * objects to delete.
     * @param data the raw data map containing the data specified on the tab
     * @exception java.lang.Exception
     */
    public void updateRawData (java.util.HashMap data)
        throws Exception
    {
        //build up a vector of the subjects to delete
        Vector deletedTasks = new Vector();

        //get the raw data collection representation
        RawDataCollection collection = TabHandlerHelper.buildRawDataCollection (data);

        //now check the NAMES
        Vector   deleteCollection = collection.getDataByAction (NAME);
        RawData  deleteData;
        String   uid;
        for (int i=0; i < deleteCollection.size(); i++)
        {
            AdminTask          task = null;
            AdminTaskProvider ap;

            deleteData = (RawData) deleteCollection.elementAt(i);
            uid        = deleteData.getValue();

            // A blank name is not looked up. It gets code 4060, while an unmatched name gets 4059.
            if (uid.length() > 0)
            {
               ap = InternalServiceAccessor.getAdminTaskProvider (_taskSession.getIMSEnvironment());
               try
               {
                  // Only NoSuchObjectException is caught. Any other failure from findAdminTask
                  // leaves updateRawData, so the remaining names and tags are skipped.
                  task = ap.findAdminTask(uid);
                  TheContainer.logDebugMessage("AdminTask: " + uid + " will be deleted");
                  deletedTasks.add(task);
               }
               catch (NoSuchObjectException ex)
               {
                  //no task found, so record the error here and leave it at that for now
                  TheContainer.logErrorMessage("Unable to find adminTask: " + uid + " from parameter data to delete");
                  Object[] params = {uid};
                  // The failure is recorded and the loop carries on with the next entry.
                  _taskSession.addErrorObject (new TaskErrorObject("4059", params, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName));
               }
            }
            else
            {
               //blank name
               TheContainer.logErrorMessage("Unable to find adminTask: " + uid + " from parameter data to delete");
               Object[] params = {uid};
               _taskSession.addErrorObject (new TaskErrorObject("4060", params, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName));
            }
        }

        //now check the TAGs
        deleteCollection = collection.getDataByAction (TAG);
        // Tags are resolved after names, into the same list. A task named both ways appears twice,
        // because nothing removes duplicates.
        for (int i=0; i < deleteCollection.size(); i++)
        {
            AdminTask          task = null;
            AdminTaskProvider ap;

            deleteData = (RawData) deleteCollection.elementAt(i);
            String tag = deleteData.getValue();

            if (tag.length() > 0)
            {
               ap = InternalServiceAccessor.getAdminTaskProvider (_taskSession.getIMSEnvironment());
               try
               {
                  task = ap.findByTag(tag);
                  TheContainer.logDebugMessage("AdminTask: " + tag + " will be deleted");
                  deletedTasks.add(task);
               }
               catch (NoSuchObjectException ex)
               {
                  //no task found, so record the error here and leave it at that for now
                  TheContainer.logErrorMessage("Unable to find adminTask: " + tag + " from parameter data to delete");
                  Object[] params = {tag};
                  _taskSession.addErrorObject (new TaskErrorObject("4059", params, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName));
               }
            }
            else
            {
               //blank tag
               TheContainer.logErrorMessage("Unable to find adminTask: " + tag + " from parameter data to delete");
               Object[] params = {tag};
               _taskSession.addErrorObject (new TaskErrorObject("4060", params, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName));
            }
        }

        //add the Admin Task objects to be deleted into the trash bin
        if (deletedTasks.size() > 0)
        {
           // Called only when at least one task resolved. If every lookup failed, only the error
           // objects are left.
           setSubjects (deletedTasks);
        }
    }

    /**
     * Reports the event name this tab can raise. It has to match the event class queued in
     * generateEvents.
     */
    public Vector getEventsGeneratedFromTab (TabHandlerMetaDataContext mdcontext)
        throws java.lang.Exception
    {
        Vector results = new Vector();
        results.add("DeleteAdminTaskEvent");

        return results;
    }

    /**
     * Checks the subjects' type and that the administrator may execute the task,
     * then queues the subjects for deletion.
     */
    protected void setSubjects(Vector subjects) throws WrongSubjectException, NotAuthorizedSubjectException, Exception {
       // The provider is obtained once, before any checks, and used for the permission test below.
       SecurityProvider sp = InternalServiceAccessor.getSecurityProvider(_taskSession.getIMSEnvironment());


       //will have to verify to make sure the subject vector is okay
       for (int i=0; i < subjects.size(); i++)
       {
          ManagedObject obj = (ManagedObject) subjects.elementAt(i);
          // Every subject must match the task's primary object type, compared by reference. One
          // mismatch throws before anything is queued.
          if (obj.getObjectType() != _taskSession.getTSContext().getTask().getPrimaryObjectType())
          {
             throw new WrongSubjectException(_taskSession.getTSContext().getTask(), obj);
          }
       }

       // Permission is checked for the administrator against the current task as a whole, not for
       // each subject. A single refusal blocks deletion of every task in the list.
       if (!sp.canAdminExecuteTask(_taskSession.getTSContext().getAdministrator(), _taskSession.getTSContext().getTask()))
           throw new NotAuthorizedException(_taskSession.getTSContext().getTask(), _taskSession.getTSContext().getAdministrator());

       // Subjects are recorded and deleted only after both the type and permission checks pass.
       _subjects.addAll(subjects);

       deleteResource(subjects);

	}
}
