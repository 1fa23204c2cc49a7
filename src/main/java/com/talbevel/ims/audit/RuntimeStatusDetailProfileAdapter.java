/*
 * Builds an audit EventProfile from a RuntimeStatusDetail. The constructor records the display
 * name, creates the profile, fetches its task-session profile and then calls extractEventProfile
 * to fill both. Event state, name, description and id are set before the try, so they remain even
 * if a later read fails. Inside the try the admin, task and environment data are added, several
 * fields are set again, and the event id is replaced by "N/A".
 */
package com.talbevel.ims.audit;

import com.talbevel.ims.EventProfile;
import com.talbevel.ims.IMSState;
import com.talbevel.ims.statusDetail.RuntimeStatusDetail;

import org.apache.log4j.Logger;

public class RuntimeStatusDetailProfileAdapter {
    
    private static Logger logger = null;
    private EventProfile m_evtProfile = null;
    private String m_eventName = null;
    private EventProfile.TaskSessionProfile taskSessionProfile = null;
   
    
    static {
        logger = Logger.getLogger("ims.audit");
    }
    
    public RuntimeStatusDetailProfileAdapter(RuntimeStatusDetail rsd) {
        m_eventName = rsd.getDisplayName();
        m_evtProfile = new EventProfile();
        // Fetched before extractEventProfile, which fills it from the parent task's details.
        taskSessionProfile = m_evtProfile.getTaskSessionProfile();

        extractEventProfile(rsd);
    }
    
    /**
     * Returns IMS event profile
     * @return IMS event profile
     */
    public EventProfile getEventProfile(){
        return m_evtProfile;
    }
    
    private void extractEventProfile(RuntimeStatusDetail rsd) {
        
        String adminName = "";
        String adminDN = "";

       
        m_evtProfile.setEventState(IMSState.AUDIT.toString());
        m_evtProfile.setEventName(m_eventName);
        m_evtProfile.setEventDescription(rsd.getDescription());
        // When the try block finishes, "N/A" replaces this id and the parent event id goes to
        // parentEventOID instead. This value survives only if an exception cuts the block short.
        m_evtProfile.setEventId(rsd.getParentIMEventID());
       
        try {
           
            adminName = rsd.getAdminName();
            adminDN = rsd.getAdmindn();

            taskSessionProfile.setAdminDN(adminDN);
            taskSessionProfile.setAdminName(adminName);
            taskSessionProfile.setParentTaskSessionOID(rsd.getParentTSIDOfParentTask());
            taskSessionProfile.setTaskDescription(rsd.getParentTaskDescription());
            taskSessionProfile.setTaskID(rsd.getParentTaskID());
            taskSessionProfile.setTaskName(rsd.getParentTaskFriendlyName());
            taskSessionProfile.setTaskState(rsd.getParentTaskState());
            taskSessionProfile.setTaskSessionID(rsd.getParentTasksesionID());
            taskSessionProfile.setTaskTag(rsd.getParentTaskTag());
            taskSessionProfile.setTaskID(rsd.getParentTaskID());
            taskSessionProfile.setTaskName(rsd.getParentTaskFriendlyName());

            m_evtProfile.setIMSEnvName(rsd.getIMEFriendlyName());
            m_evtProfile.setAdminName(adminName);
            m_evtProfile.setAdminDN(adminDN);
            m_evtProfile.setIMSEnvOID(rsd.getIMEID());
            m_evtProfile.setIMSEnvName(rsd.getIMEFriendlyName());
            m_evtProfile.setEventState(IMSState.AUDIT.toString());
            m_evtProfile.setEventName(m_eventName);
            m_evtProfile.setEventDescription(rsd.getDescription());
            // A null locale throws here, so the parent event OID and the "N/A" id are then left
            // unset.
            m_evtProfile.setLocale(rsd.getLocale().toString());
            m_evtProfile.setParentEventOID(rsd.getParentIMEventID());
            m_evtProfile.setEventId("N/A");


        } catch (Exception ex) {
            // Failures are logged only at debug level and are not rethrown.
            logger.debug("Exception:", ex);
        }

    }

}
