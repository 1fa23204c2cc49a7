package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.events.DeleteAdminRoleEvent;
import com.talbevel.ims.exception.NotAuthorizedException;
import com.talbevel.ims.exception.NotAuthorizedSubjectException;
import com.talbevel.ims.exception.WrongSubjectException;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.AdminRole;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.provider.AdminRoleProvider;
import com.talbevel.llsdk6.imsapi.type.ObjectType;

import java.util.HashMap;
import java.util.Vector;

/**
 * This tab handler is used to delete a Admin Role.  Once it is deleted, it will
 * generate a DeleteAdminRoleEvent.
 *
 */
public class DeleteAdminRoleTabHandler extends DeleteRoleTabHandlerBase {

   /** Version of the serializable format. */
   private static final long  serialVersionUID = 2078422364158562672L;

   /** Constant used to specify the OID of the Admin Role to delete. */
   public static final String UIDNAME           = "OID";

   /** Constant used to specify the Name of the Admin Role to delete. */
   public static final String NAME              = "Name";

   /**
    * Generate events for the subjects that were deleted.
    * @exception java.lang.Exception
    */
   public void generateEvents ()
      throws Exception
   {
      TheContainer.logDebugMessage("In tag " + _tagName + " generate events");
      Vector                     deletedResources  = getDeletedResources();
      DeleteAdminRoleEvent       deletedEvent;
      AdminRole                  deletedObject;

      // One DeleteAdminRoleEvent is queued per deleted role, in the order the roles were deleted.
      for (int i=0; i < deletedResources.size(); i++)
      {
         // This cast assumes setSubjects let through only AdminRole objects. The type check there
         // compares against the task's primary object type, not the Java class.
         deletedObject = (AdminRole) deletedResources.elementAt(i);
         deletedEvent  = new DeleteAdminRoleEvent(_taskSession, deletedObject);
         TheContainer.logDebugMessage("Enqueing event " + deletedEvent.getEventName() + " for object " + deletedObject.getUniqueName());

         // The workflow is set before the event is queued, so the queued event carries it.
         TabHandlerHelper.setTaskWorkflow(deletedEvent, _configProperties);
         _taskSession.enqueueSecondaryEvent(deletedEvent);
      }
   }

   /**
    * Read in the raw data for the AdminRole to delete and generate the appropriate AdminRole
    * objects to delete.
    * @param data the raw data map containing the data specified on the tab
    * @exception java.lang.Exception
    */
   public void updateRawData (java.util.HashMap data)
      throws Exception
   {
      //build up a vector of the subjects to delete
      Vector deletedRoles = new Vector();

      //get the raw data collection representation
      RawDataCollection collection = TabHandlerHelper.buildRawDataCollection (data);

      //get the OIDs
      Vector   deleteCollection = collection.getDataByAction (UIDNAME);
      int      size             = deleteCollection.size();
      RawData  deleteData;
      String   uid;
      for (int i=0; i < size; i++)
      {
         AdminRole          role = null;
         AdminRoleProvider   ap = null;

         deleteData = (RawData) deleteCollection.elementAt(i);
         uid        = deleteData.getValue();

         // Error codes here differ from the task handlers. A blank value gets 4061 and an
         // unmatched value gets 4060.
         if (uid.length() > 0)
         {
             //try to find the role with the matching OID
             ap = InternalServiceAccessor.getAdminRoleProvider (_taskSession.getIMSEnvironment());
             try
             {
                // An OID is resolved with getAdminRole, while a name is resolved with
                // findAdminRole in the loop below. Both lookups fill the same list.
                role = ap.getAdminRole(uid);
                TheContainer.logDebugMessage("Role: " + uid + " will be deleted");
                deletedRoles.add(role);
             }
             catch (NoSuchObjectException ex)
             {
               //no role found, so record the error here and leave it at that for now
               TheContainer.logErrorMessage("Unable to find role: " + uid + " from parameter data to delete");
               Object[] params = {uid};
               _taskSession.addErrorObject(new TaskErrorObject("4060", params, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR,_tagName));
             }
         }
         else
         {
            // Same handling as a blank name: report the entry and move on to the next one.
            TheContainer.logErrorMessage("Unable to find rol: " + uid + " from parameter data to delete");
            Object[] params = {uid};
            _taskSession.addErrorObject(new TaskErrorObject("4061", params, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR,_tagName));
         }
      }

      //now find roles by name
      deleteCollection = collection.getDataByAction (NAME);
      // The size is read again because deleteCollection now holds the name entries instead of the
      // OIDs.
      size             = deleteCollection.size();
      for (int i=0; i < size; i++)
      {
         AdminRole         role = null;
         AdminRoleProvider  ap = null;

         deleteData = (RawData) deleteCollection.elementAt(i);
         uid        = deleteData.getValue();

         if (uid.length() > 0)
         {
                //try to find the admin role with the matching name
                ap = InternalServiceAccessor.getAdminRoleProvider (_taskSession.getIMSEnvironment());
                // Only NoSuchObjectException is caught. Any other provider failure aborts the rest
                // of updateRawData.
                try
                {
                   role = ap.findAdminRole(uid);
                   TheContainer.logDebugMessage("Role: " + uid + " will be deleted");
                   deletedRoles.add(role);
                }
                catch (NoSuchObjectException ex)
                {
                    //no role found, so record the error here and leave it at that for now
                    TheContainer.logErrorMessage("Unable to find role: " + uid + " from parameter data to delete");
                    Object[] params = {uid};
                    _taskSession.addErrorObject(new TaskErrorObject("4060", params, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR,_tagName));
                }
         }
         else
         {
            //blank name
            TheContainer.logErrorMessage("Unable to find rol: " + uid + " from parameter data to delete");
            Object[] params = {uid};
            _taskSession.addErrorObject(new TaskErrorObject("4061", params, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR,_tagName));
         }
      }

      //add the roles to be deleted
      if (deletedRoles.size() > 0)
      {
         // Skipped when no role resolved, so the ownership check and the deletion only run on a
         // non-empty list.
         setSubjects(deletedRoles);
      }
   }

   public Vector getEventsGeneratedFromTab (TabHandlerMetaDataContext mdcontext)
      throws java.lang.Exception
   {
      Vector results = new Vector();
      results.add("DeleteAdminRoleEvent");

      return results;
   }

   /**
    * Checks the subjects' type and that the administrator owns the roles,
    * then queues the subjects for deletion.
    */
   protected void setSubjects(Vector subjects) throws WrongSubjectException, NotAuthorizedSubjectException, Exception {
      //will have to verify to make sure the subject vector is okay
      for (int i=0; i < subjects.size(); i++)
      {
         ManagedObject obj = (ManagedObject) subjects.elementAt(i);
         // The object types are compared by reference. Every subject must match the task's primary
         // object type.
         if (obj.getObjectType() != _taskSession.getTSContext().getTask().getPrimaryObjectType())
         {
            // All types are checked before anything is recorded. One mismatch throws and none of
            // the subjects are queued.
            throw new WrongSubjectException(_taskSession.getTSContext().getTask(), obj);
         }
      }
      
      //only the role owner can delete an admin role
      if (!isUserRoleOwner(subjects, ObjectType.ADMIN_ROLE))
          throw new NotAuthorizedException(_taskSession.getTSContext().getTask(), _taskSession.getTSContext().getAdministrator());
       
      // The subjects are recorded first and then passed to deleteResource. Both happen only after
      // the type and ownership checks pass.
      _subjects.addAll(subjects);

      deleteResource(subjects);

   }

}
