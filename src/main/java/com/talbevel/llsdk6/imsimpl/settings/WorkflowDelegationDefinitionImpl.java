/*
 * Reads two workflow delegation flags, enabled and usedates, each false unless it is stored as
 * true.
 */
package com.talbevel.llsdk6.imsimpl.settings;

import com.talbevel.llsdk6.imsapi.metadata.WorkflowDelegationDefinition;

import java.util.Properties;

/**
 * &lt;WorkflowDelegationDefinition enabled usedates/&gt;
 */
public class WorkflowDelegationDefinitionImpl extends Definition implements WorkflowDelegationDefinition {

    private static final long serialVersionUID = 1L;

    public WorkflowDelegationDefinitionImpl(Properties props) {
        super(props);
    }

    public boolean isEnabled() { return bool("enabled", false); }

    /**
     * Read on its own, so it may be true while delegation itself is disabled.
     */
    public boolean isUseDatesEnabled() { return bool("usedates", false); }
}
