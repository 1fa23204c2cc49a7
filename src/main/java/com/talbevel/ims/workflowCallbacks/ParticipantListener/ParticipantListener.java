/*
 * Declares one callback that takes a workflow context, a Hashtable of parameters and the current
 * participant list, and returns a list.
 */
package com.talbevel.ims.workflowCallbacks.ParticipantListener;

import com.talbevel.imapi.WorkflowContext;

import java.util.Hashtable;
import java.util.List;

public interface ParticipantListener {

    /**
     * Both lists and the Hashtable are raw types, so callers and implementations must agree on
     * element types; any Exception may propagate.
     */
    public List updateParticipants(WorkflowContext workflowContext,
            Hashtable mappedParameters, List currentParticipants)
            throws Exception;
}
