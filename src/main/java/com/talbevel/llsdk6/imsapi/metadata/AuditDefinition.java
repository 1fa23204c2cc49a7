/*
 * Exposes whether auditing is enabled, its level and data source, and looks up the settings of one
 * event by name.
 */
package com.talbevel.llsdk6.imsapi.metadata;

import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.type.AuditLevelType;

/**
 * Audit settings of an environment.
 */
public interface AuditDefinition {

    public boolean isEnabled();

    public AuditLevelType getAuditLevel();

    public String getDataSource();

    public AuditEventDefinition getAuditEventDefinition(String eventName) throws NoSuchObjectException;
}
