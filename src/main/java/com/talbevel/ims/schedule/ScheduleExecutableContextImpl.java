package com.talbevel.ims.schedule;

/**
 * Implementation of the ScheduleExecutableContext interface.
 *
 */
public class ScheduleExecutableContextImpl implements ScheduleExecutableContext{

    /**
     * The context is Serializable through its interface and travels in the job data map, so any
     * field added here must be serializable too. All fields stay null until their setters are
     * called.
     */
    private String mTaskSessionId;
    private String mTaskFriendlyName;
    private String mEnvOID;
    
    /**
     * Set the Task Session ID as a String.
     */
    public void setTaskSessionId(String id) {
        mTaskSessionId = id;
    }
    
    /**
     * Return the Task Session ID as a String.
     */
    public String getTaskSessionId() {
        return mTaskSessionId;    
    }
    
    /**
     * Return the friendly name of the Task this context contains.
     */
    public String getTaskFriendlyName() {
        return mTaskFriendlyName;
    }
    
    /**
     * Set the friendly name of the Task this context contains.
     */
    public void setTaskFriendlyName(String taskFriendlyName) {
        this.mTaskFriendlyName = taskFriendlyName;
    }
    
    /**
     * Set the IMS environment OID.
     */
    public void setMEnvOID(String mEnvOID) {
        this.mEnvOID = mEnvOID;
    }
    
    /**
     * Return the IMS environment OID.
     */
    public String getMEnvOID() {
        return mEnvOID;
    }
    
}
