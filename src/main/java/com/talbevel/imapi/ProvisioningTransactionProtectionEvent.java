package com.talbevel.imapi;

/**
 * Performs a transaction protection around a provisioning workflow.
 *
 * This event should be used by implementers of IMS Java plugins, such as
 * EventHandlers and Provisioning Connectors that are involved with performing
 * an operation in the repository that should be protected against transaction
 * failure in the event that an error is encountered in a later part of a workflow.
 *
 * The implementers should implement an object or class that implements
 * ProvisioningTransactionProtectionEvent and then call performTransactionProtection
 * before any provisioning operation occurs and then call completeEndOfTaskOperations
 * once they have successfully done all provisioning for the entire task.
 *
 * Note: Provisioning connectors should not perform a transaction protection as they
 * can recover based on the return result from doConfigure.
 * EventHandlers should only perform one transaction protection per event as, once they
 * return from onEvent, it is assumed that they repository is committed at that point.
 */
public interface ProvisioningTransactionProtectionEvent
{
    /**
     * Call before any provisioning operation runs. An event handler should do this at most once
     * per event, because returning from onEvent treats the repository as committed.
     */
    public void performTransactionProtection() throws Exception;

    /**
     * Call only after all provisioning for the entire task has succeeded.
     */
    public void completeEndOfTaskOperations() throws Exception;

    public IMEvent getRetryEvent();
}
