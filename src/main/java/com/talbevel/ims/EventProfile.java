/*
 * Holds what an audit record needs about one event: the event, its environment and administrator,
 * and a nested profile of the task session it ran in. Values are filled in through the setters.
 * The task session part is created together with the event profile and has no setter, so callers
 * fill it in place through getTaskSessionProfile. The getters follow JavaBeans naming, so
 * name-based property access resolves them by their bean property names.
 */
package com.talbevel.ims;

import com.talbevel.llsdk6.imsapi.type.AuditEventStateSeverityType;

/**
 * What the audit writers record about an event: the event itself, its environment and
 * administrator, and the profile of the task session it ran in.
 */
public class EventProfile
{
    private String adminName;
    private String adminDN;
    private String imsEnvOID;
    private String imsEnvName;
    private String locale;
    private String eventState;
    /**
     * A type from the imsapi library; it stays null until it is set.
     */
    private AuditEventStateSeverityType eventStateSeverity;
    private String eventName;
    private String eventDescription;
    private String eventId;
    private String parentEventOID;
    private String parentOrgDN;
    /**
     * Created up front, so getTaskSessionProfile never returns null and always hands back this
     * same object, which callers then change in place.
     */
    private TaskSessionProfile taskSessionProfile = new TaskSessionProfile();

    /**
     * The task session part of an event profile.
     */
    public static class TaskSessionProfile
    {
        private String adminName;
        private String adminDN;
        private String parentTaskSessionOID;
        private String parentEventOID;
        private String taskDescription;
        private String taskID;
        private String taskName;
        /**
         * A primitive int, so a priority that was never set reads as 0 rather than null.
         */
        private int taskPriority;
        private String taskState;
        private String taskSessionID;
        private String taskTag;

        public void setAdminName(String adminName) { this.adminName = adminName; }
        public void setAdminDN(String adminDN) { this.adminDN = adminDN; }
        public String getParentTaskSessionOID() { return parentTaskSessionOID; }
        public void setParentTaskSessionOID(String oid) { this.parentTaskSessionOID = oid; }
        public String getParentEventOID() { return parentEventOID; }
        public String getTaskDescription() { return taskDescription; }
        public void setTaskDescription(String taskDescription) { this.taskDescription = taskDescription; }
        /**
         * Under the JavaBeans naming rule, getTaskID gives the property "taskID", so it is read by
         * that name.
         */
        public String getTaskID() { return taskID; }
        public void setTaskID(String taskID) { this.taskID = taskID; }
        public String getTaskName() { return taskName; }
        public void setTaskName(String taskName) { this.taskName = taskName; }
        public int getTaskPriority() { return taskPriority; }
        public void setTaskPriority(int taskPriority) { this.taskPriority = taskPriority; }
        public String getTaskState() { return taskState; }
        public void setTaskState(String taskState) { this.taskState = taskState; }
        public String getTaskSessionID() { return taskSessionID; }
        public void setTaskSessionID(String taskSessionID) { this.taskSessionID = taskSessionID; }
        public String getTaskTag() { return taskTag; }
        public void setTaskTag(String taskTag) { this.taskTag = taskTag; }
    }

    public TaskSessionProfile getTaskSessionProfile() { return taskSessionProfile; }
    public String getAdminName() { return adminName; }
    public void setAdminName(String adminName) { this.adminName = adminName; }
    public String getAdminDN() { return adminDN; }
    public void setAdminDN(String adminDN) { this.adminDN = adminDN; }
    /**
     * Because the first two letters after "get" are capitals, this getter gives the bean property
     * "IMSEnvOID", not "imsEnvOID".
     */
    public String getIMSEnvOID() { return imsEnvOID; }
    public void setIMSEnvOID(String imsEnvOID) { this.imsEnvOID = imsEnvOID; }
    public String getIMSEnvName() { return imsEnvName; }
    public void setIMSEnvName(String imsEnvName) { this.imsEnvName = imsEnvName; }
    public void setLocale(String locale) { this.locale = locale; }
    public String getEventState() { return eventState; }
    public void setEventState(String eventState) { this.eventState = eventState; }
    public AuditEventStateSeverityType getEventStateSeverity() { return eventStateSeverity; }
    public void setEventStateSeverity(AuditEventStateSeverityType severity) { this.eventStateSeverity = severity; }
    public String getEventName() { return eventName; }
    public void setEventName(String eventName) { this.eventName = eventName; }
    public String getEventDescription() { return eventDescription; }
    public void setEventDescription(String eventDescription) { this.eventDescription = eventDescription; }
    /**
     * In contrast to getTaskID, this getter gives the property "eventId", with a lowercase d.
     */
    public String getEventId() { return eventId; }
    public void setEventId(String eventId) { this.eventId = eventId; }
    public String getParentEventOID() { return parentEventOID; }
    public void setParentEventOID(String parentEventOID) { this.parentEventOID = parentEventOID; }
    public void setParentOrgDN(String parentOrgDN) { this.parentOrgDN = parentOrgDN; }
}
