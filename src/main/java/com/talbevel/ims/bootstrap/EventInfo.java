/*
 * Holds one posted event's task id, environment id, event id, priority and posted date, each
 * mutable through a setter.
 */
package com.talbevel.ims.bootstrap;

import java.util.Date;

public class EventInfo implements Comparable<EventInfo> {

    private String envId = null;
    private String eventId = null;
    private int eventPriority = 0;
    private String taskId = null;
    private Date postedDate = null;

    public EventInfo(String taskId, String envId, String eventId, int eventPriority, Date postedDate) {
        this.envId = envId;
        this.eventId = eventId;
        this.eventPriority = eventPriority;
        this.postedDate = postedDate;
        this.taskId = taskId;
    }

    /**
     * Equality looks only at envId, so two events of the same environment are equal whatever their
     * task, event id, priority or date; hashCode uses the same field to stay consistent.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        EventInfo other = (EventInfo) obj;
        if (envId == null) {
            if (other.envId != null) {
                return false;
            }
        } else if (!envId.equals(other.envId)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Yields 31 + envId.hashCode(), or 31 when envId is null.
        result = prime * result + ((envId == null) ? 0 : envId.hashCode());
        return result;
    }

    public int compareTo(EventInfo o) {
        // Reverses date order so the newest comes first. Comparing a 10:00 item with a 09:00 item
        // computes 09:00.compareTo(10:00), a negative value, so 10:00 sorts earlier. A null
        // postedDate on either side throws NullPointerException, and the ordering ignores envId,
        // so it can disagree with equals.
        return o.postedDate.compareTo(this.postedDate);
    }

    public String getEnvId() {
        return envId;
    }

    public void setEnvId(String envId) {
        this.envId = envId;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public int getEventPriority() {
        return eventPriority;
    }

    public void setEventPriority(int eventPriority) {
        this.eventPriority = eventPriority;
    }

    public Date getPostedDate() {
        return postedDate;
    }

    public void setPostedDate(Date postedDate) {
        this.postedDate = postedDate;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }
}
