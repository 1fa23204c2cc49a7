/*
 * Deletes users named in request data and turns each queued user into a deletion event.
 * updateRawData looks up each non-empty unique name through the user provider, records task errors
 * for blank or unknown names, and passes the found users to the inherited setSubjects. That method
 * runs the security and type checks chosen by the task's primary object type, then queues the
 * users. dataValidate flags an administrator deleting their own entry. generateEvents enqueues one
 * DeleteUserEvent per queued user, carrying the user's organization.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.events.DeleteUserEvent;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.provider.UserProvider;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

public class DeleteUserTabHandler extends DeleteTabHandlerBase
{
	private static final long serialVersionUID = 1744735945260451461L;
	/**
	 * Action key whose raw data entries hold the unique names of the users to delete.
	 */
	public static final String UIDNAME = "UniqueName";

	public DeleteUserTabHandler()
	{
		super();
	}
	
	/**
	 * Overloaded methods contained within TabHandlerBase.java
	 */
	public void generateEvents() throws Exception
	{
		TheContainer.logDebugMessage("In tag " + this._tagName + " generate events");
		Vector attributes = new Vector();
		// An enumeration over an empty vector, passed as the attribute list; since it has no
		// elements, it can be reused on every pass of the loop.
		Enumeration empty = attributes.elements();
		Vector deletedResources = this.getDeletedResources();
		for (int i=0; i < deletedResources.size(); i++)
		{
			User user = (User)deletedResources.elementAt(i);
			// The user's organization is fetched here with the empty attribute list and passed
			// into the event along with the user.
			DeleteUserEvent deletedUser = new DeleteUserEvent(this._taskSession, user, user.getOrg(empty));
			TheContainer.logDebugMessage("Enqueing event "+ deletedUser.getEventName() +
			                             " for object " + user.getUniqueName());
			TabHandlerHelper.setTaskWorkflow(deletedUser, this._configProperties);
			this._taskSession.enqueueSecondaryEvent(deletedUser); 
		}
	}
	
	/*
	 * Validate the data entered.
	 */
	public void dataValidate() throws Exception
	{
		// Check that admin is not trying to delete him/herself.
		deleteSelfCheck();
	}

	/*
	 * The delete Task should never be allowed to delete the admin executing the task.
	 */
	private void deleteSelfCheck() throws Exception
	{
		// This is the only check dataValidate runs here; the inherited type check is not called.
		// Unique names are compared with equals, so the match is exact and case-sensitive. A match
		// adds error 4072 instead of throwing, so every queued user is still examined; for
		// example, an administrator whose unique name is queued twice gets two errors.
		String adminDN = this._taskSession.getTSContext().getAdministrator().getUniqueName();
		Vector deletedResources = this.getDeletedResources();
		for (int i=0; i < deletedResources.size(); i++)
		{
			User user = (User)deletedResources.elementAt(i);
			if (adminDN.equals(user.getUniqueName()))
			{
				TheContainer.logErrorMessage("Administrator: "  + adminDN + " is not allowed to delete him/herself. ");
				Object[] params = {adminDN};
				this._taskSession.addErrorObject(new TaskErrorObject("4072", params, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, this._tagName));
			}
		}
	}
	
	public void  updateRawData(HashMap data) throws Exception
	{
		Vector deletedUsers = new Vector();
		Vector attributes = new Vector();
		Enumeration empty = attributes.elements();
		
		RawDataCollection collection = TabHandlerHelper.buildRawDataCollection(data);
		// Only entries filed under the UniqueName action are read.
		Vector deleteCollection = collection.getDataByAction(UIDNAME);
		for (int i=0; i < deleteCollection.size(); i++)
		{
			User user = null;
			RawData deleteData = (RawData)deleteCollection.elementAt(i);
			String uid = deleteData.getValue();
			// A blank value gives error 4054 and an unknown name gives error 4053; both are
			// recorded on the session, so the later names are still processed.
			if (uid.length() > 0)
			{
				UserProvider up = InternalServiceAccessor.getUserProvider(this._taskSession.getIMSEnvironment());
				try
				{
					user = up.findUser(uid, empty);
					TheContainer.logDebugMessage("User: " + uid + " will be deleted");
					deletedUsers.add(user);
				}
				catch (NoSuchObjectException ex)
				{
					TheContainer.logErrorMessage("Unable to find user: "  + uid + " from parameter data to delete");
					Object[] params = {uid};
					this._taskSession.addErrorObject(new TaskErrorObject("4053", params, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, this._tagName));
				}
			}
			else
			{
				TheContainer.logErrorMessage("Unable to find user: "  + uid + " from parameter data to delete");
				Object[] params = {uid};
				this._taskSession.addErrorObject(new TaskErrorObject("4054", params, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, this._tagName));
			}
		}
		// The inherited setSubjects runs only if some user was found; with only bad names, errors
		// are recorded and nothing is queued.
		if (deletedUsers.size() > 0) this.setSubjects(deletedUsers);
	}
	
	/**
	 * Overloaded methods contained within TabHandler.java
	 */
	public Vector getEventsGeneratedFromTab(TabHandlerMetaDataContext mdcontext) throws Exception
	{
		Vector results = new Vector();
		// Must match the event class that generateEvents enqueues.
		results.add("DeleteUserEvent");
		return results;
	}

}	/* End of DeleteUserTabHandler */
