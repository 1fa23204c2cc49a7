/*
 * Builds an audit EventProfile from an IMSEvent when the adapter is constructed. The constructor
 * derives a short event name, creates the profile, and then fills it in two passes: first task
 * session and event details, then the parent organisation DN. Each pass catches and logs its own
 * exceptions. A failing task session or parent lookup leaves those fields unset, and the rest of
 * the profile is still filled. Callers read the result through getEventProfile.
 */
package com.talbevel.ims.audit;

import com.talbevel.imapi.ParentOrganizationEvent;
import com.talbevel.ims.EventProfile;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.task.ImpersonatedTaskData;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.EventHelper;
import com.talbevel.ims.util.I18N;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.Task;

import java.util.Locale;

import org.apache.log4j.Logger;

public class EventProfileAdapter {
	
	private static final int PRIMARY_MO_INDEX = 0;
	private static final int PARENTORG_INDEX = 1;
	
	public static final String PUBLIC_NAME = "Public User";
	
	public static String EVENT_TYPE_TASK = "task";
	public static String EVENT_TYPE_EVENT = "event";
	
	private static Logger logger = null;
	
	EventProfile m_evtProfile = null;
	EventProfile.TaskSessionProfile taskSessionProfile = null;
	
 
	/**
	 * Short class name of the event, used only in the parent-organisation error message.
	 */
	String m_eventName = null;
	
 
	
	static {
		logger = Logger.getLogger("ims.audit");
	}
	
	public EventProfileAdapter(IMSEvent evt, String eventState){
		// Computed before extraction so the error message in extractParentOrgDN can name the
		// event.
		m_eventName = getEventName(evt);
		
		m_evtProfile = new EventProfile();
		taskSessionProfile = m_evtProfile.getTaskSessionProfile();
		
		extractEventProfile(evt, eventState);
		extractParentOrgDN(evt);
	}
	
	public EventProfile getEventProfile(){
		return m_evtProfile;
	}
	private void extractEventProfile(IMSEvent evt, String eventState){
	        String adminName = "";
	        String adminDN = "";
	        TaskSession ts = evt.getTaskSession();
	        Task task = null;
 
	        // Extract task session details; failures are logged and the event details are still set
	        try{

	            // A null task session or task throws here and the catch below absorbs it, so every
	            // task session field stays unset.
	            task = ts.getTask();
	            // Public tasks have no administrator to look up, so both name and DN are recorded
	            // as PUBLIC_NAME.
	            if (!task.isPublic()){
	                adminName = ts.getTSContext().getAdministrator().getFriendlyName();
	                adminDN = ts.getTSContext().getAdministrator().getUniqueName();
	            } else {
	                adminName = PUBLIC_NAME;
	                adminDN = PUBLIC_NAME;
	            }

	            taskSessionProfile.setAdminDN(adminDN);
	            taskSessionProfile.setAdminName(adminName);
	            taskSessionProfile.setParentTaskSessionOID(ts.getInitiatorTaskSessionID());

	            taskSessionProfile.setTaskDescription( ts.getTask().getTaskDescription());
	            taskSessionProfile.setTaskID( ts.getTask().getUniqueName());
	            taskSessionProfile.setTaskName(ts.getTask().getFriendlyName());
	            taskSessionProfile.setTaskPriority(ts.getPriority());
	            taskSessionProfile.setTaskState(ts.getState().toString());
	            taskSessionProfile.setTaskSessionID(ts.getTaskSessionId());
 
			    taskSessionProfile.setTaskTag(ts.getTask().getTaskTag());

	            // Must run after setTaskDescription, because it appends the impersonation text to
	            // the description already stored on the sub-profile.
	            setImpersonationDetails(taskSessionProfile,ts);

	            // task session specific details
				m_evtProfile.setAdminName(adminName);
				m_evtProfile.setAdminDN(adminDN);
 
				m_evtProfile.setIMSEnvOID(ts.getIMSEnvironment());
				Locale locale = ts.getLocale();
				// Locale.toString gives forms such as "en_US"; a null locale throws here after the
				// earlier fields are already set.
				m_evtProfile.setLocale(locale.toString());
				m_evtProfile.setIMSEnvName(ts.getIMSEnvironmentFriendlyName());

	        }catch (Exception ex){
	        	logger.debug("Exception in profile adapter");
	        	logger.debug("Exception:", ex);
	        }
			// Set outside the try so the event's state, name, description and id are recorded even
			// when task session extraction failed partway.
			m_evtProfile.setEventState(eventState);
 
				m_evtProfile.setEventName(evt.getEventName());
				m_evtProfile.setEventDescription(evt.getDescription());
				m_evtProfile.setEventId(evt.getEventId());
 
	}
	
	private void extractParentOrgDN(IMSEvent evt){
		try {
			// Only events implementing ParentOrganizationEvent carry a parent; for other events,
			// or a null parent, the DN is left unset.
			if (evt instanceof ParentOrganizationEvent) {
				ManagedObject _parentOrg = ((ParentOrganizationEvent) evt).getParentOrg();
				if (_parentOrg != null)
				{
					m_evtProfile.setParentOrgDN(_parentOrg.getUniqueName());
				}
			}

		}
		catch (Exception expn)
		{
			logger.debug(I18N.lookup("ImsAudit.EventProfileAdapter.ErrorExtractingParentOrg",expn.getMessage(), m_eventName));
		}
	}	
	
	private String getEventName(Object o)
	{
		String longName = o.getClass().getName();
		return EventHelper.getShortName(longName);
	}
    private void setImpersonationDetails(EventProfile.TaskSessionProfile taskSessionProfile, TaskSession ts){
        try{
            // A null session or a task that is not impersonated leaves the description unchanged.
            if (ts != null && ts.isImpersonatedTask()){
                ImpersonatedTaskData impersonationData = ts.getImpersonatedTaskData();
                if (impersonationData !=null ){
                    String desc;
                    // Appends with no separator, so a description "Modify User" and impersonation
                    // text "X" become "Modify UserX"; a null or empty description is replaced by
                    // the impersonation text alone.
                    if (taskSessionProfile.getTaskDescription() != null && taskSessionProfile.getTaskDescription().length() > 0)
                        desc = taskSessionProfile.getTaskDescription().concat(impersonationData.toString());
                    else
                        desc = impersonationData.toString();

                    taskSessionProfile.setTaskDescription(desc);
                }}
        } catch (Exception e){
            // The exception is swallowed so the caller's try block goes on to set the remaining
            // profile fields.
            logger.error("Error while setting impersonation details");
        }
    }
}
