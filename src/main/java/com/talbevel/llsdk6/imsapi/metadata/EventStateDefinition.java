package com.talbevel.llsdk6.imsapi.metadata;

import com.talbevel.llsdk6.imsapi.type.AuditEventStateSeverityType;

/**
 * An event state that is audited, with its severity.
 */
public interface EventStateDefinition {

    public String getState();

    public AuditEventStateSeverityType getStateSeverity();
}
