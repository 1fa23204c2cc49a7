/*
 * Stores a work item through a JDBC provider on its own in-memory Derby database and reads it
 * back. The test then checks that BaseApprovalObject.getOptionalAttribute gives null both for a
 * column never set and for one stored as an empty string, while a set column comes back with its
 * value.
 */
package com.talbevel.portal.service.workflow.core.impl.approval;

import static org.junit.Assert.*;

import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsimpl.jdbcmanagedobject.JDBCManagedObjectProvider;

import java.util.Hashtable;

import org.apache.derby.jdbc.EmbeddedDataSource;
import org.junit.Test;

/** A stored work item's optional columns (reserver, delegator) as the internal engine reads them back. */
public class ApprovalRecordTest {

    @Test
    public void unsetOrEmptyOptionalColumnsReadAsNone() throws Exception {
        EmbeddedDataSource ds = new EmbeddedDataSource();
        ds.setDatabaseName("memory:approvalrecords");
        ds.setCreateDatabase("create");
        JDBCManagedObjectProvider.setDefaultDataSource(ds);
        JDBCManagedObjectProvider<ManagedObject> provider = new JDBCManagedObjectProvider<ManagedObject>(
            ObjectType.fromString("WF WORK ITEM"), null, null, null);
        Hashtable<String, String> props = new Hashtable<String, String>();
        props.put("name", "Approve");
        // Stored as an empty string on purpose; the test expects it to read the same as the
        // never-set reservedBy.
        props.put("delegator", "");
        ManagedObject item = provider.createManagedObject(props, null);
        item.modifyObject();

        // Read back through the provider so the values come from the stored row, not from the
        // object created above.
        ManagedObject stored = provider.getManagedObject(item.getUniqueName(), null);
        assertNull(BaseApprovalObject.getOptionalAttribute(stored, "reservedBy"));
        assertNull(BaseApprovalObject.getOptionalAttribute(stored, "delegator"));
        assertEquals("Approve", BaseApprovalObject.getOptionalAttribute(stored, "name"));
    }
}
