package com.talbevel.portal.service.workflow.core.impl.workpoint;

import com.talbevel.idmutils.Localizer;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.businessprocess.WorkflowUser;
import com.talbevel.ims.util.I18N;
import com.talbevel.ims.util.UtilMethods;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.provider.UserProvider;
import com.talbevel.portal.service.workflow.IWorkflowConstants;
import com.talbevel.portal.service.workflow.core.IActivityInstance;
import com.talbevel.portal.service.workflow.core.IProcessInstance;
import com.talbevel.portal.service.workflow.core.IWFObjectId;
import com.talbevel.portal.service.workflow.core.IWorkItem;
import com.talbevel.portal.service.workflow.core.WorkflowException;
import com.talbevel.rtl.util.Debug;
import com.talbevel.sdk.apiutil.SmApiException;
import com.workpoint.client.ClientContext;
import com.workpoint.client.Job;
import com.workpoint.client.WorkItemEntry;
import com.workpoint.common.data.ActivityInstData;
import com.workpoint.common.data.WorkItemData;
import com.workpoint.common.data.WorkItemHistoryData;
import com.workpoint.common.data.table.WorkItemParticipantTable;
import com.workpoint.common.util.TableID;
import com.workpoint.gui.external.WpImageUtils;
import com.workpoint.server.ejb.WorkPointEJBException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Wraps a single Workpoint WorkItemEntry. The delegation fields are held only in this object and
 * are filled in by callers, not read from the engine.
 */
public class WorkpointWorkItem extends BaseWorkpointObject implements IWorkItem
{
	private static final long serialVersionUID = 1L;
	protected WorkItemEntry m_entry = null;
	/**
	 * Must stay in step with the two templates below, because reserve() writes the history text
	 * that getRecordedDelegator() parses. The whole text must match. Group 1 is the reserver and
	 * the optional group 2 is the delegator. Reluctant quantifiers end each name at the first
	 * "%#_".
	 */
	private static Pattern historyPattern = Pattern.compile("\\ARESERVED _#%(.+?)%#_(?: DELEGATED _#%(.+?)%#_)?\\z");
	private static String noDelegatorTemplate = "RESERVED _#%{0}%#_";
	private static String delegatorTemplate = "RESERVED _#%{0}%#_ DELEGATED _#%{1}%#_";
	protected static Logger _log=Logger.getLogger("ims.workflow");
	public static final String PROC_REF = "PROC_REF";

	/**
	 * @param session - WFSession object
	 * @param entry - WorkItemEntry object
	 */
	public WorkpointWorkItem(WorkpointSession session, WorkItemEntry entry)
	{
		super(session);
		this.m_entry = entry;
	}

	// IWorkItem Interface Methods
	/**
	 * returns a WFIObjectId for this Object
	 * @return IWFObjectId for this object's Id
	 */	
	public IWFObjectId getId() throws WorkflowException
	{
		// The iteration is part of the id, so work items from repeated runs of one activity get
		// distinct ids.
		return new WorkpointObjectId(this.m_entry.getActivityInstID(), this.m_entry.getActivityIteration(), this.getType());
	}

	/**
	 * This method returns the type of the object, which is always the work item type.
	 * @return Instance type
	 */
	public int getType() throws WorkflowException
	{
		return IWorkflowConstants.WF_OBJECT_TYPE_WORK_ITEM;
	}

	/**
	 * @return The Name for this Object
	 */
	public String getName() throws WorkflowException
	{
		return this.m_entry.getName();
	}

	/** This method will return the process instance for the job for this work item.
	 * @return the IProcessInstance object for this work item
	 */
	public IProcessInstance getProcessInstance() throws WorkflowException
    {
		TableID jobid = this.m_entry.getJobID();

        Job job = null;
        try
        {
            // The cause is reduced to its message here, so the original stack trace is lost.
            job = Job.queryByID(this.m_session.m_clientContext, jobid, true);
        }
        catch (Exception e)
        {
        	throw new WorkflowException(e.getMessage());
        }
        return new WorkpointProcessInstance(this.m_session, job);
    }

    /**
	 * @return returns the state of this work item
	 */
	public int getState() throws WorkflowException
	{
		// Throws if the engine reports a state outside the six known codes.
		return WorkpointUtil.mapImplToWorkItemState(this.m_entry.getWorkStateID());
	}


   /**
	 * This method will return the activity instance for this work item.
	 * @return activity instance for this work item
	 */
	public IActivityInstance getActivityInstance() throws WorkflowException
    {
		// The type codes used here are 1 for the process and 3 for the activity, the same as
		// getProcessInstanceId and getActivityInstanceId.
		IWFObjectId jobId = new WorkpointObjectId(this.m_entry.getJobID(), IWorkflowConstants.WF_OBJECT_TYPE_PROCESS_INST);
		IWFObjectId actInstId = new WorkpointObjectId(this.m_entry.getActivityInstID(), IWorkflowConstants.WF_OBJECT_TYPE_ACTIVITY_INST);

		return this.getSession().getActivityInstance(jobId, actInstId);
    }

	public String getStateName() throws WorkflowException
	{
  		int state =  this.getState();
  		Localizer localizer = Localizer.getInstance();


  		 // These are abstract states from mapImplToWorkItemState; any other value yields an empty
  		 // string.
  		 switch (state)
		 {
			 case WORK_STATE_PLANNED:
			 {
				 return localizer.getLocalizedString("wi_state_planned");
			 }
			 case WORK_STATE_AVAILABLE:
			 {
			 	return localizer.getLocalizedString("wi_state_available");
			 }
			 case WORK_STATE_OPEN:
			 {
				 //get process instance and retrieve the reserved-by data field
				 //if mapping has a reserved-by, then we know that admin has forced reservation
				 String reservedBy = getProcessInstance().getDataField("reserved-by");
				 String assigneeFriendlyName=I18N.decodeWFUserID(this.getReservedBy()).friendlyName;

				 if(UtilMethods.empty(reservedBy))
				 {
					 return localizer.getFormattedString("wi_state_open",new Object[]{assigneeFriendlyName});
				 }
				 else
				 {
					 return localizer.getFormattedString("wi_state_open_by_admin",new Object[]{assigneeFriendlyName,reservedBy});
				 }
			 }
			 case WORK_STATE_PENDING:
			 {
			 	return localizer.getLocalizedString("wi_state_pending");
			 }
			 case WORK_STATE_COMPLETE:
			 {
			 	return localizer.getLocalizedString("wi_state_complete");
			 }
			 case WORK_STATE_CANCELED:
			 {
			 	return localizer.getLocalizedString("wi_state_cancelled");
			 }
		 }
		 return "";
	}

	/**
	 * @param state changes the state of this work item
	 */
    public void changeState(int state) throws WorkflowException
	{
		// An invalid state throws here, before the engine is called.
		short wpState = WorkpointUtil.mapWorkItemStateToImpl(state);
		try
		{
			this.m_entry.changeState(wpState);
		}
		catch (Exception e)
		{
			throw new WorkflowException(e.getMessage());
		}
	}

	/**
	 * @return the description of the Activity Instance for this Work Item
	 */
	public String getDescription() throws WorkflowException
	{
		return(this.getActivityInstance().getDescription());
	}

	/**
	 * returns a WFIObjectId for this Object's Process Instance
	 * @return IWFObjectId for this object's process's Id
	 */
	public IWFObjectId getProcessInstanceId() throws WorkflowException
	{
		return new WorkpointObjectId(this.m_entry.getJobID(), IWorkflowConstants.WF_OBJECT_TYPE_PROCESS_INST);
	}

	/**
	 * returns the jobName of this Work Items job
	 * @return  job's name
	 */
	public String getJobName() throws WorkflowException
	{
		return this.m_entry.getJobName();
	}

	/**
	 * returns a WFIObjectId for this Object's Activity Instance
	 * @return IWFObjectId for this object's Activity's Id
	 */
	public IWFObjectId getActivityInstanceId() throws WorkflowException
	{
		TableID tableID = this.m_entry.getActivityInstID();
		return new WorkpointObjectId(tableID, IWorkflowConstants.WF_OBJECT_TYPE_ACTIVITY_INST);
	}

	/**
	 * @return who is assigned this work item of the job
	 */
	public String getReservedBy() throws WorkflowException
	{
		return this.m_entry.getAssignedResourceID();
	}

	/** Implementation of IWorkItem.getAssignees().<BR>
	 *  Returns the list of current assignees for the work item, each of which
	 *  matches one of the resources in the work item's resource list.
	 */
	@Override
	public List<User> getAssignees(Collection<String> properties) {
		// Null resource IDs and resources that cannot be resolved to a user are skipped, so the
		// result can be shorter than the resource list.
		List<User> assignees = new ArrayList<User>();
		String curEnvOid = "";
		UserProvider userProvider = null;
		for (WorkItemParticipantTable partTable : getAssigneesInternal())
		{
			String resourceId = partTable.getResourceID();
			if(resourceId!=null)
			{
				I18N.NameEnv resource = I18N.decodeWFUserID(resourceId);
				try
				{
					if (!curEnvOid.equals(resource.envOid))
					{
						userProvider = InternalServiceAccessor.getUserProvider(resource.envOid); 
						
					}
					// Convert the param collection of properties to an enumeration of String for the user provider
					Enumeration<String> propertiesEnum;
					// A Vector is used as is. Any other collection is copied. A null collection
					// makes every lookup throw, so every assignee is logged and skipped.
					if ( properties instanceof Vector)
					{
						propertiesEnum = ((Vector)properties).elements();
					}
					else
					{
						propertiesEnum = new Vector<String>(properties).elements();
					}
					// 'user' is created, and populated with the properties given in 'propertiesEnum'
					User user = userProvider.findUser(resource.friendlyName, propertiesEnum);
					assignees.add(user);
					
				} catch (Exception e)
				{
					TheContainer.logDebugMessage("Could not find a user for workflow assignee resource ID " + resource +
							" - this resource will be ignored.");
				}
			}
		}
		return assignees;
	}
	/**
	 * Returns a list WorkItemParticipantTable, each matched with a resource in the
	 * work item's resource list.
	 */
	private List<WorkItemParticipantTable> getAssigneesInternal()
	{
		// Any WorkflowException results in an empty list. isAssignedTo then returns false, and
		// addAssignees treats every requested user as new.
		try
		{
			WorkpointActivityInstance wpActInstance = (WorkpointActivityInstance)getActivityInstance();
			WorkItemData wiData = wpActInstance.getWorkItemData(m_entry.getActivityIteration());
			return wiData.getResourceList();
		}
		catch (WorkflowException e)
		{
			TheContainer.logWarningThrowable(e, "Couldn't retrieve assignees of a workitem, returned an empty list.");
			return new ArrayList<WorkItemParticipantTable>();
		}
	}
	
	@Override
	public void removeAssignees(Collection<User> assignees) throws WorkflowException 
	{
		_log.debug("Removing Assignees from a work item");
		try {
			Vector<String> resourceIDs = new Vector<String>();
			
			for (User assignee : assignees)
			{
				// Builds the same workflow user ID form that getAssignees decodes with
				// decodeWFUserID.
				String resourceID = I18N.getWFUserID(assignee.getFriendlyName(), assignee.getImsEnvironment().getUniqueName());
				_log.debug("Removing Assignees:" + resourceID);
				resourceIDs.add(resourceID);
			}
			// If the current reserver is among those removed, the item is first put back to
			// available (1), so it is not left reserved by a user who is no longer an assignee.
			if (resourceIDs.contains(m_entry.getAssignedResourceID()))
				changeState(WORK_STATE_AVAILABLE);
			ClientContext cc = ((WorkpointSession)getSession()).getClientContext();
			Job job = Job.queryByID(cc, m_entry.getJobID(), true);
			ActivityInstData activity = job.getActivityByID(m_entry.getActivityInstID());
			WorkItemData wi = activity.getWorkItem(m_entry.getActivityIteration());
			for (WorkItemParticipantTable wipt : wi.getResourceList())
			{
				// Rows still marked for insert are left alone and only existing rows are marked
				// for delete. Nothing is removed until job.save().
				if (resourceIDs.contains(wipt.getResourceID()) && !wipt.isMarkedForInsert())
				{
					_log.debug("Removing from workpoint participant table: " + wipt.getResourceID());
					wipt.markForDelete();
				}
			}
			job.save();
		} catch (Exception e)
		{
			throw new WorkflowException(e);
		}
	}

	/**
	 * This method will add the set of workflow users as assignees of this work item.
	 * @param assignees - a set of WorkflowUsers to be added as assignees.
	 */
	public void addAssignees(Set<WorkflowUser> assignees) throws WorkflowException {
		_log.debug("Adding Assignees to a work item.");
		Vector<String> resourceIds = new Vector<String>();
		for (WorkflowUser wfu : assignees)
		{
			_log.debug("Adding Assignee: " + wfu.getUserWFName());
			resourceIds.add(wfu.getUserWFName());
		}
		// Users who are already participants are dropped, so each remaining ID is added only once
		// per call.
		for (WorkItemParticipantTable wipt : getAssigneesInternal())
		{
			String resourceId = wipt.getResourceID();
			if (resourceIds.contains(resourceId))
				resourceIds.remove(resourceId);
		}
		try 
		{
			ClientContext cc = ((WorkpointSession)getSession()).getClientContext();
			Job job = Job.queryByID(cc, m_entry.getJobID(), true);
			// Each new user is added both as an activity participant and to this iteration's
			// resource list, then saved once. An empty set still queries and saves the job.
			for (String newResource : resourceIds)
			{
				ActivityInstData wpActInstance = job.getActivityByID(m_entry.getActivityInstID()); 
				wpActInstance.createParticipant(null, null, null, newResource, true);
				WorkItemData wiData = wpActInstance.getWorkItem(m_entry.getActivityIteration());
				wiData.createResource(newResource);
			}
			job.save();
		} catch (Exception e)
		{
			throw new WorkflowException(e);
		}


	}

	/**
	 * @return last date this Work Item was updated
	 */
	public Date getLastUpdateDate () throws WorkflowException
	{
		return this.m_entry.getLastUpdateDate();
	}

	/**
	 * @return last Workflow System id to update this Work Item
	 */
	public String getLastUpdateId() throws WorkflowException
	{
		return this.m_entry.getLastUpdateID();
	}

	/** String getInitiator
	 */
	public String getInitiator() throws WorkflowException
	{
		return this.getProcessInstance().getInitiator();
	}

	/**
	 * @return the mapping level of the process instance of this work item's activity
	 */
	public String getMappingLevel( ) throws WorkflowException
	{
		return this.getActivityInstance().getProcessInstance().getMappingLevel();
	}
	
	/**
	 * Returns the initiator ID
	 * @return String 
	 * @throws WorkflowException
	 */
	public String getInitiatorID () throws WorkflowException
	{
		String id = this.getProcessInstance().getInitiatorID();
		// Falls back to the initiator when no initiator ID is stored.
		if (id == null || id.isEmpty())
			id = getInitiator();
		return id;
	}

	/**
	 * @return the date when the job was created
	 * @throws WorkflowException
	 */
    public Date getInitiationDate() throws WorkflowException
    {
    	return this.getProcessInstance().getInitiationDate();
    }

    /**
   	 * @return the Title of a job
   	 */
   	 public String getTitle() throws WorkflowException
   	 {
   		final String TITLE_KEY = "nete.NISProcessTitle";
   	  	  return this.getProcessInstance().getDataField(TITLE_KEY);
   	 }

   	 /**
   	  * Returns true if reserve supported, false otherwise
   	  */
   	 public boolean supportsReserve()
   	 {
   		 return true;
   	 }
   	 
	/**
	 * isDelegated depends only on the DN. A delegator name set without a DN is still reported as
	 * "" by getDelegatedFrom.
	 */
	private String delegatedFromDN = null;
	private String delegatedFrom = null;
	
	/**
	 * Returns true if workitem is delegated, false otherwise
	 */
	 public boolean isDelegated()
	 {
		 return delegatedFromDN != null;
	 }
	 /**
    	 * Sets the userDN of the delegator for this workitem. Internally we don't care if isDelegated returns false.
    	 */
    	public void setDelegatedFromDN(String userUniqueName)
    	{
    		delegatedFromDN = userUniqueName;
    	}
    	/**
    	 * Returns the delegator's userDN if the workitem is actually delegated,
    	 * returns empty string otherwise.
    	 */
    	public String getDelegatedFromDN()
    	{
    		return isDelegated() ? delegatedFromDN : "";
    	}
    	/**
    	 * Returns the delegator's name if the workitem is actually delegated,
    	 * returns empty string otherwise.
    	 */
    	public String getDelegatedFrom() 
    	{
    		return isDelegated() ? delegatedFrom : "";
    	}
    	
    	/**
    	 * Sets the delegator for this workitem
    	 */
    	public void setDelegatedFrom(String delegatedFrom)
    	{
    		this.delegatedFrom = delegatedFrom;
    	}
   	
   	/**
   	 * Returns true if 'assignee' is assigned to this workItem, false otherwise.
   	 */
   	 public boolean isAssignedTo(User assignee) throws WorkflowException
   	 {
   		 try
   		 {
			String workflowResourceID = I18N.getWFUserID(assignee.getFriendlyName(), assignee.getImsEnvironment().getUniqueName());
			return isAssignedTo(workflowResourceID);
		} catch (SmApiException e) {
			throw new WorkflowException(e);
		}
   	 }
   	 /**
   	 * Returns true if 'assignee' is assigned to this workItem, false otherwise.
   	 */
   	 public boolean isAssignedTo(WorkflowUser assignee) throws WorkflowException
   	 {
   		 return isAssignedTo(assignee.getUserWFName());
   	 }
   	 
   	 /**
   	 * Returns true if 'resourceID' is assigned to this workItem, false otherwise.
   	 */
   	 private boolean isAssignedTo(String resourceID)
   	 {
   		 for (WorkItemParticipantTable wipt : getAssigneesInternal())
		 {
			 String participantID = wipt.getResourceID();
			 if (participantID != null && participantID.equals(resourceID))
				 return true;
		 }
		 return false;
   	 }

   	 /**
   	 * Returns the delegator for a workItem.
   	 * @return the WorkflowUser representing the delegator, null if a delegator is not recorded
   	 * @throws WorkflowException, if any error occurs
   	 */
   	public WorkflowUser getRecordedDelegator() throws WorkflowException {
   		// Only valid while reserved (abstract 4). Workpoint state 4 also maps to 4, which is why
   		// the history loop below compares against the same value.
   		if (getState() != WORK_STATE_OPEN) {
   			throw new WorkflowException("Workitem is not reserved");
   		}

   		try{
   			WorkItemHistoryData[] history = m_entry.getWorkItemHistory();
   			String delegatorWFId = null;
   			// walk the history backwards to find the latest reservation by the current reserver
   			for (int i = history.length - 1; i >= 0; --i) {
   				WorkItemHistoryData data = history[i];
   				short state = data.getStateID();
   				// A null history text is matched as "", which never matches, so such entries are
   				// skipped.
   				if (state == 4) {
   					String text = data.getText();
   					Matcher historyMatcher = historyPattern.matcher(text != null ? text : "");
   					if (historyMatcher.matches()) {
   						String reserver = historyMatcher.group(1);
   						if (reserver.equals(getReservedBy())) {
   							// groupCount() is always 2 for this pattern. When there is no
   							// DELEGATED part, group(2) is null and delegatorWFId stays null.
   							if (historyMatcher.groupCount() == 2) {
   								delegatorWFId = historyMatcher.group(2);
   							}
   							// Only the newest reservation by the current reserver counts; older
   							// entries are ignored even if they name a delegator.
   							break;
   						}
   					}
   				}
   			}
   			if (delegatorWFId != null) {
   				Vector<String> attribs = new Vector<String>(Arrays.asList("%USER_DN%","%USER_ID%"));
   				I18N.NameEnv delegatorNE = I18N.decodeWFUserID(delegatorWFId);
   				UserProvider up = InternalServiceAccessor.getUserProvider(delegatorNE.envOid);
   				try {
   					User delegator = up.findUser(delegatorNE.friendlyName, attribs.elements());
   					return new WorkflowUser(delegatorNE.envOid, delegator.getUniqueName(), delegator.getFriendlyName(), delegatorWFId);
   				}
   				catch (NoSuchObjectException e) {
   					// do nothing
   				}
   			}
   			return null;

   		}
   		catch (Exception e)
   		{
   			throw new WorkflowException(e);
   		}
   	}

	/**
	 * Reserve work item on behalf of delegator
	 * @param delegator
	 * @throws WorkflowException
	 */
	 public void reserve(WorkflowUser delegator) throws WorkflowException {

		 // Reservation is only allowed from the available state (1). The history text records who
		 // reserved the item and, optionally, for whom. For example, "RESERVED _#%u1%#_ DELEGATED
		 // _#%d1%#_".
		 if(getState() != WORK_STATE_AVAILABLE )
			 throw new WorkflowException("Workitem is not available");
		 // change state of the work item to reserved
		 changeState(WORK_STATE_OPEN);
		 String historyItem;

		 if (delegator == null)
			 historyItem = MessageFormat.format(noDelegatorTemplate, getSession().getUserName());
		 else
			 historyItem = MessageFormat.format(delegatorTemplate, getSession().getUserName(), delegator.getUserWFName());

		 try
		 {	 
			 ClientContext cc = ((WorkpointSession)getSession()).getClientContext();
			 Job job = Job.queryByID(cc, m_entry.getJobID(), true);

			 ActivityInstData wpActInstance = job.getActivityByID(m_entry.getActivityInstID());
    		 WorkItemData wiData = wpActInstance.getWorkItem(m_entry.getActivityIteration());
    		 wiData.createHistory(historyItem.toString());

			 job.save();
		 }
		 catch (Exception e)
		 {
			 throw new WorkflowException(e);
		 }
	 }

     /**
 	 * This method will get and return the named Activity Instance Data Field for this work item
 	 * @param name - name of the Activity Instance Data Field
 	 * @return value of the Activity Instance Data Field
 	 */
 	public String getActivityDataField(String name) throws WorkflowException
 	{
 		try
 		{
 			return m_entry.getActivityUserDataString(name);
 		}
 		catch (Exception e)
 		{
 		 throw new WorkflowException(e);
 		}

 	}

     /**
 	 * This method will return the process job view for this work item.
 	 * @return process job view for this work item as a ByteArrayOutPutStream
 	 */
 	public ByteArrayOutputStream getJobView( String imageType /*ignored*/, int width, int height ) throws WorkflowException
 	{
 		IProcessInstance job = getProcessInstance();
		if (job != null)
		{
			TableID jobID = (TableID )((WorkpointObjectId) job.getId()).getNativeID() ;
			ClientContext cc = ((WorkpointSession)getSession()).getClientContext();
			try
			{
				// The image is always PNG, whatever imageType is passed.
				return WpImageUtils.createJobImage(cc, jobID, "png", width, height );
			}
			catch (WorkPointEJBException e)
			{
				 throw new WorkflowException(e);
			}
			catch (IOException ex)
			{
				throw new WorkflowException(ex);					
			}
		}
		else
		{
           throw new WorkflowException("getJobView:The JobID was null");
		}
	}
 	
 	 /**
 	 * Used to determine if two workitems are equal. We consider equality as:
 	 * 		workitem Id is the same
 	 * 		delegator is the same
 	 * @param object to compare with
 	 * @return true if equal, false otherwise
 	 */
 	public boolean equals(Object o) {
 		try {
 			if (null == o) return false;
 			if (o instanceof WorkpointWorkItem) {
 				// When the other item has a non-empty delegator name, equality needs the same id
 				// and the same delegator name. Otherwise the base class decides. Exceptions are
 				// logged and give false.
 				if ((((WorkpointWorkItem)o).getDelegatedFrom() != null) && !((WorkpointWorkItem)o).getDelegatedFrom().isEmpty()) {
 					return getId().equals(((BaseWorkpointObject)o).getId()) && getDelegatedFrom().equals(((WorkpointWorkItem)o).getDelegatedFrom());
 				}
 			}
 			return super.equals(o);
 		}
 		catch(Exception e)
 		{
 			Debug.warn(e,this.m_session.getLogCategory());
 		}
 		return false;
 	}
  	/**
 	 * Reads the job's SUPPORTS_RETRY data field.
 	 * @return true if the field is set to true, false if it is empty, not true or cannot be read
 	 */
    public boolean supportsRetry(){
    	boolean ret = false;
		try{
			String supportsRetry =m_entry.getJobUserDataString("SUPPORTS_RETRY");
			if(UtilMethods.empty(supportsRetry)) return ret;
			// parseBoolean ignores case, so "TRUE" gives true and any other text, such as "yes",
			// gives false.
			return Boolean.parseBoolean(supportsRetry);
		}
		catch(Exception e){
			TheContainer.logErrorMessage("Error in WorkpointWorkItem.supportsRetry()-"+e.getMessage());
		}
		return false;
    }
    
    /**
   	 * Reads the job's MANUAL_ACTIVITY data field.
   	 * @return true if the field is set to true, false if it is empty, not true or cannot be read
   	 */
    public boolean isManualActivity(){
    	boolean ret = false;
		try{
			String isManualActivity =m_entry.getJobUserDataString("MANUAL_ACTIVITY");
			if(UtilMethods.empty(isManualActivity)) return ret;
			// Same rule as supportsRetry: only a case-insensitive "true" gives true.
			return Boolean.parseBoolean(isManualActivity);
		}
		catch(Exception e){
			TheContainer.logErrorMessage("Error in WorkpointWorkItem.isManualActivity()-"+e.getMessage());
		}
		return false;
    }
}
