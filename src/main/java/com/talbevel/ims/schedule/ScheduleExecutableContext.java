package com.talbevel.ims.schedule;

import java.io.Serializable;

/**
 * Interface to hold job specific info for use in a ScheduleExecutable.
 * 
 */
public interface ScheduleExecutableContext extends Serializable{

    /**
     * Set the TaskSession ID as a String.
     * @param id
     */
    public void setTaskSessionId(String id);
    
    /**
     * Return the TaskSession ID as a String.
     */
    public String getTaskSessionId();

    /**
     * Return the friendly name of the Task this context contains.
     * @return String friendly name of the task referenced in this context
     */
    public String getTaskFriendlyName();

    /**
     * Set the friendly name of the Task this context contains.
     * @param taskFriendlyName
     */
    public void setTaskFriendlyName(String taskFriendlyName);
    
    /**
     * Set the IMS environment OID.
     * @param mEnvOID
     */
    public void setMEnvOID(String mEnvOID);
    
    /**
     * Return the IMS environment OID.
     */
    public String getMEnvOID();
    
}
