/*
 * Serializable holder for one scheduled task: its job name, its JobTimeImpl schedule, the context
 * of a matching task, a nested SchedulingInfo describing that matching task, and an int task type.
 * The setters store values without checks, so callers decide which fields are filled.
 */
package com.talbevel.ims.schedule;

import java.io.Serializable;

public class SchedulingInfo implements Serializable
{
	static final long serialVersionUID = 5675677421570578525L;
	private String currentTaskJobName;
    private JobTimeImpl currentTaskSchedule;
    private ScheduleExecutableContext matchingTaskContext;
    /**
     * Holds another SchedulingInfo, so instances can link into a chain, and serializing one also
     * serializes the instance it links to.
     */
    private SchedulingInfo matchingTaskSchedule;
    /**
     * Starts at 0, which matches neither InitialTask (1) nor FollowupTask (2) until
     * setCurrentTaskType is called, and the setter accepts any int.
     */
    private int currentTaskType;
    public static final int InitialTask = 1;
    public static final int FollowupTask = 2;

    public SchedulingInfo(){}
    
    public String getCurrentTaskJobName(){ return currentTaskJobName; }

    public void setCurrentTaskJobName(String currentTaskJobName){
        this.currentTaskJobName = currentTaskJobName;
    }

    public JobTimeImpl getCurrentTaskSchedule(){ return currentTaskSchedule; }

    public void setCurrentTaskSchedule(JobTimeImpl currentTaskSchedule){
        this.currentTaskSchedule = currentTaskSchedule;
    }

    public ScheduleExecutableContext getMatchingTaskContext(){ return matchingTaskContext; }

    public void setMatchingTaskContext(ScheduleExecutableContext matchingTaskContext){
        this.matchingTaskContext = matchingTaskContext;
    }

    public SchedulingInfo getMatchingTaskSchedule(){ return matchingTaskSchedule; }

    public void setMatchingTaskSchedule(SchedulingInfo matchingTaskSchedule){
        this.matchingTaskSchedule = matchingTaskSchedule;
    }

    public int getCurrentTaskType(){ return currentTaskType; }

    public void setCurrentTaskType(int type){
        currentTaskType = type;
    }

}
