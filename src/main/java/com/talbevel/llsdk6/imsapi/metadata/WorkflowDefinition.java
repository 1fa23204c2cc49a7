package com.talbevel.llsdk6.imsapi.metadata;

import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import java.util.Map;

/**
 * Workflow settings of an environment: the workflow engine and the static event mappings.
 */
public interface WorkflowDefinition extends ManagedObject {

    public boolean isEnabled();

    public WorkflowType getType();

    public Map<String, String> getMappings();

    public void setMappings(Map<String, String> mappings);

    /**
     * The workflow engine.
     */
    public enum WorkflowType {
        INTERNAL, WORKPOINT
    }
}
