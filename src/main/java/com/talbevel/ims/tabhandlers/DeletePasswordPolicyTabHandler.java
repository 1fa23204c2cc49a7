/*
 * Turns request data naming password policies into queued deletions and then into deletion events.
 * updateRawData resolves each non-empty name through the password policy provider, records a task
 * error for each blank or unknown name, and hands the found policies to setSubjects. That method
 * checks each policy against the task's primary object type and checks that the administrator may
 * run the task. It then stores the policies in _subjects and in the inherited deletion container.
 * generateEvents later reads that container and enqueues one DeletePasswordPolicyEvent per policy.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.events.DeletePasswordPolicyEvent;
import com.talbevel.ims.exception.NotAuthorizedException;
import com.talbevel.ims.exception.NotAuthorizedSubjectException;
import com.talbevel.ims.exception.WrongSubjectException;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.PasswordPolicy;
import com.talbevel.llsdk6.imsapi.provider.PasswordPolicyProvider;
import com.talbevel.llsdk6.imsapi.provider.SecurityProvider;

import java.util.HashMap;
import java.util.Vector;

public class DeletePasswordPolicyTabHandler extends DeleteTabHandlerBase
{
	private static final long serialVersionUID = 6289689328814502464L;
	/**
	 * Action key whose entries in the raw data collection carry the names of the policies to
	 * delete.
	 */
	public static final String NAME = "Name";

	public DeletePasswordPolicyTabHandler()
	{
		super();
	}
	
	
	/**
	 * Overloaded methods contained within TabHandlerBase.java
	 */
	public void generateEvents() throws Exception
	{
		TheContainer.logDebugMessage("In tag " + this._tagName + " generate events");
		// Everything queued through deleteResource, including the policies added by setSubjects;
		// an empty container enqueues nothing.
		Vector deletedResources = this.getDeletedResources();
		for (int i=0; i < deletedResources.size(); i++)
		{
			PasswordPolicy deletedObject = (PasswordPolicy)deletedResources.elementAt(i);
			DeletePasswordPolicyEvent deletedEvent = new DeletePasswordPolicyEvent(this._taskSession, deletedObject);
			TheContainer.logDebugMessage("Enqueing event "+ deletedEvent.getEventName() +
			                             " for object " + deletedObject.getUniqueName());
			// Workflow settings from the configuration properties are attached before the event is
			// queued on the session.
			TabHandlerHelper.setTaskWorkflow(deletedEvent, this._configProperties);
			this._taskSession.enqueueSecondaryEvent(deletedEvent); 
		}
	}
	
	public void updateRawData(HashMap data) throws Exception
	{
		Vector deletedPasswordPolicies = new Vector();
		
		RawDataCollection collection = TabHandlerHelper.buildRawDataCollection(data);
		// Only entries filed under the Name action are read; other entries in the data map are
		// ignored here.
		Vector deleteCollection = collection.getDataByAction(NAME);
		for (int i=0; i < deleteCollection.size(); i++)
		{
			PasswordPolicy passwordPolicy = null;
			RawData deleteData = (RawData)deleteCollection.elementAt(i);
			String passwordPolicyName = deleteData.getValue();
			// Example: values "a", "" and "b", where no policy "b" exists, give one policy for
			// "a", error 4207 for the blank value and error 4206 for "b".
			if (passwordPolicyName.length() > 0)
			{
				PasswordPolicyProvider pp = InternalServiceAccessor.getPasswordPolicyProvider(_taskSession.getIMSEnvironment());
				try
				{
					passwordPolicy = pp.getPasswordPolicy(passwordPolicyName);
					TheContainer.logDebugMessage("PasswordPolicy: " + passwordPolicyName + " will be deleted");
					deletedPasswordPolicies.add(passwordPolicy);
				}
				catch (NoSuchObjectException ex)
				{
					TheContainer.logErrorMessage("Unable to find PasswordPolicy: " + passwordPolicyName + " from parameter data to delete");
					Object[] params = {passwordPolicyName};
					// A failed lookup becomes a data-validation error on the session rather than
					// an exception, so the remaining names are still processed.
					this._taskSession.addErrorObject(new TaskErrorObject("4206", params, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, this._tagName));
				}
			}
			else
			{
				TheContainer.logErrorMessage("Unable to find PasswordPolicy: " + passwordPolicyName + " from parameter data to delete");
				Object[] params = {passwordPolicyName};
				this._taskSession.addErrorObject(new TaskErrorObject("4207", params, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, this._tagName));
			}
		}
		// setSubjects runs only when at least one policy was found, so a request with only bad
		// names records errors and queues nothing.
		if (deletedPasswordPolicies.size() > 0) this.setSubjects(deletedPasswordPolicies);
	}
	
	/**
	 * Overloaded methods contained within TabHandler.java
	 */
	public Vector getEventsGeneratedFromTab(TabHandlerMetaDataContext mdcontext) throws Exception
	{
		Vector results = new Vector();
		// Must name the event class that generateEvents enqueues.
		results.add("DeletePasswordPolicyEvent");
		return results;
	}
	
	
	/**
	 * Replaces the inherited checks. Every subject must match the task's primary object type, and
	 * the administrator must be allowed to run the task as a whole; there is no per-object scope
	 * check. Unlike the inherited version, an empty vector does not return early, so the
	 * permission check still runs.
	 */
	public void setSubjects(Vector subjects) throws WrongSubjectException,
	                                                NotAuthorizedSubjectException,
	                                                Exception
	{
		SecurityProvider sp = InternalServiceAccessor.getSecurityProvider(this._taskSession.getIMSEnvironment());

		for (int i=0; i<subjects.size(); i++)
		{
			// The type loop finishes before the permission check, so a mismatched object throws
			// WrongSubjectException even for an authorized administrator.
			ManagedObject obj = (ManagedObject)subjects.elementAt(i);
			// check if the subject is the same type as the task
			if (obj.getObjectType() != this._taskSession.getTSContext().getTask().getPrimaryObjectType())
			{
				throw new WrongSubjectException(this._taskSession.getTSContext().getTask(), obj);
			}
		}
		 
		// verify that the admin can execute the task
		if (! sp.canAdminExecuteTask(this._taskSession.getTSContext().getAdministrator(),
		                             this._taskSession.getTSContext().getTask()))
		{
			throw new NotAuthorizedException(this._taskSession.getTSContext().getTask(),
			                          this._taskSession.getTSContext().getAdministrator());
		}			 
		// all subjects passed the checks, so add them to the list
		this._subjects.addAll(subjects);
		
		// Queuing the policies here is what lets generateEvents and the inherited dataValidate see
		// them later.
		deleteResource(subjects);
		
	}

}	/* End of DeletePasswordPolicyTabHandler */
