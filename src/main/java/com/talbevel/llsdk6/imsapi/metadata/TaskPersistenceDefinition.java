package com.talbevel.llsdk6.imsapi.metadata;

/**
 * Task persistence settings: which workflow threads run and the timeout interval.
 */
public interface TaskPersistenceDefinition {

    public boolean isWorkpointActionThreads();

    public boolean isWorkpointAlertThreads();

    public boolean isWorkpointJobThreads();

    public boolean isWorkpointMailThreads();

    public boolean isAnyThreads();

    public boolean isTimeoutInterval();

    public long getTimeoutIntervalValue();
}
