/*
 * Exposes one event's audit enablement, level and enabled states, and returns the audit settings
 * of a given object type within that event.
 */
package com.talbevel.llsdk6.imsapi.metadata;

import com.talbevel.llsdk6.imsapi.type.AuditLevelType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.sdk.apiutil.SmApiException;
import java.util.Vector;

/**
 * Audit settings of one event.
 */
public interface AuditEventDefinition {

    public boolean isEnabled();

    public AuditLevelType getAuditLevel();

    public Vector<EventStateDefinition> getEnabledStates();

    public AuditManagedObjectDefinition getAuditManagedObjectDefinition(ObjectType objectType) throws SmApiException;
}
