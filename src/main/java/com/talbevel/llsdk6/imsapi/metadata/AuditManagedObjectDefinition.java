package com.talbevel.llsdk6.imsapi.metadata;

import com.talbevel.llsdk6.imsapi.type.AuditLevelType;
import com.talbevel.sdk.apiutil.SmApiException;
import java.util.Hashtable;

/**
 * Audit settings of one object type within an event.
 */
public interface AuditManagedObjectDefinition {

    public AuditLevelType getAuditLevel();

    /**
     * @return the audit level names (AuditLevelType.unmarshall) by attribute name
     */
    public Hashtable getAttributeAuditLevels() throws SmApiException;
}
