package com.talbevel.llsdk6.imsapi.metadata;

/**
 * Work item delegation settings of an environment's workflow.
 */
public interface WorkflowDelegationDefinition {

    public boolean isEnabled();

    public boolean isUseDatesEnabled();
}
