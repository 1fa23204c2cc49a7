/*
 * Exercises the JDBC-backed managed object provider against an embedded in-memory Apache Derby
 * database. Each test creates objects with createManagedObject and stores them with modifyObject,
 * then reads them back through the provider's lookups and its search. All three tests use a
 * provider built in setUp for one object type. The static default data source is set before that
 * provider is constructed. Derby keeps a named in-memory database for the life of the JVM, so rows
 * written by one test can still be there in the next; the tests keep their names and values apart.
 */
package com.talbevel.llsdk6.imsimpl.jdbcmanagedobject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.policy.rule.ScopeRule;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.AttributeExpression;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.GenericAttributeFilter;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.OperatorType;
import com.talbevel.llsdk6.imsimpl.paging.SearchContext;
import com.talbevel.llsdk6.imsimpl.paging.SearchResults;

import java.util.Hashtable;
import java.util.Map;

import org.apache.derby.jdbc.EmbeddedDataSource;
import org.junit.Before;
import org.junit.Test;

public class JDBCManagedObjectProviderTest {

    /**
     * The same type is given to the provider and to both parts of the scope rule in the search
     * test, so the search covers the objects this provider stores.
     */
    private static final ObjectType TYPE = ObjectType.fromString("WF PROCESS DEF");

    private JDBCManagedObjectProvider<ManagedObject> provider;

    @Before
    public void setUp() {
        // The "create" flag makes Derby create the in-memory database on first connect instead of
        // failing because it does not exist.
        EmbeddedDataSource ds = new EmbeddedDataSource();
        ds.setDatabaseName("memory:objectstore");
        ds.setCreateDatabase("create");
        JDBCManagedObjectProvider.setDefaultDataSource(ds);
        // The default data source is set on the line above, before this constructor runs; the
        // other three constructor arguments are passed as null.
        provider = new JDBCManagedObjectProvider<ManagedObject>(TYPE, null, null, null);
    }

    @Test
    public void objectIsFoundByItsUniqueOrFriendlyNameElseNotFound() throws Exception {
        Hashtable<String, String> props = new Hashtable<String, String>();
        props.put("%FRIENDLY_NAME%", "Printer");
        ManagedObject mo = provider.createManagedObject(props, null);
        mo.modifyObject();
        // Lookup by unique name and lookup by friendly name (next line) must resolve to the same
        // stored object.
        assertEquals("Printer", provider.findManagedObject(mo.getUniqueName(), null).getFriendlyName());
        assertEquals(mo.getUniqueName(), provider.findManagedObject("Printer", null).getUniqueName());
        try {
            // An unknown name is expected to throw NoSuchObjectException, whereas getManagedObject
            // returns null for a deleted object at the end of the next test.
            provider.findManagedObject("NoPrinter", null);
            fail("found an unknown object");
        } catch (NoSuchObjectException expected) {
        }
    }

    @Test
    public void storedObjectIsFoundAndItsChangeReadBack() throws Exception {
        Hashtable<String, String> props = new Hashtable<String, String>();
        props.put("name", "approval");
        props.put("description", "first");
        // Cast to JDBCManagedObject to reach the linked-data methods, which the ManagedObject type
        // does not offer here.
        JDBCManagedObject mo = (JDBCManagedObject) provider.createManagedObject(props, null);
        Hashtable<String, String> section = new Hashtable<String, String>();
        section.put("level", "1");
        // The linked-data section is a named map of key/value pairs, stored together with the
        // attributes by the single modifyObject call below.
        mo.setLinkedData("MODataField", section);
        mo.modifyObject();
        String uniqueName = mo.getUniqueName();
        assertNotNull(uniqueName);

        JDBCManagedObject found = (JDBCManagedObject) provider.getManagedObject(uniqueName, null);
        assertEquals("approval", found.getAttribute("name"));
        assertEquals("1", found.getLinkedData("MODataField").get("level"));
        // The unique-attribute lookup finds the object by the value of its "name" attribute.
        assertEquals(uniqueName, provider.findManagedObjectByUniqueAttribute("name", "approval", null).getUniqueName());

        found.setAttribute("description", "second");
        Map<String, String> changed = (Map<String, String>) found.getLinkedData("MODataField");
        changed.put("level", "2");
        found.setLinkedData("MODataField", changed);
        found.modifyObject();

        JDBCManagedObject reread = (JDBCManagedObject) provider.getManagedObject(uniqueName, null);
        assertEquals("second", reread.getAttribute("description"));
        assertEquals("2", reread.getLinkedData("MODataField").get("level"));

        SearchContext sc = new SearchContext();
        sc.setScopeRule(new ScopeRule(new GenericAttributeFilter(TYPE,
                new AttributeExpression("description", OperatorType.EQUALS, "second")), TYPE));
        SearchResults<ManagedObject> results = provider.findManagedObjects(sc);
        // Only the first result is checked; no other stored object has this description, so it
        // must be this one.
        assertEquals(uniqueName, results.next().getUniqueName());

        reread.delete();
        // After delete the lookup returns null rather than throwing.
        assertNull(provider.getManagedObject(uniqueName, null));
    }

    @Test
    public void missingLinkedDataSectionIsHandedOutEmptyAndStoredOnceSet() throws Exception {
        JDBCManagedObject mo = (JDBCManagedObject) provider.createManagedObject(new Hashtable<String, String>(), null);
        mo.modifyObject();
        // A section that was never stored is handed out as an empty dict, while getLinkedData for
        // the same name returns null. setLinkedDataDict takes no section name, yet the value is
        // read back under "Config" after modifyObject.
        com.talbevel.llsdk6.imsapi.collections.PropertyDict config = mo.getLinkedDataDict("Config");
        assertEquals(0, config.size());
        assertNull(mo.getLinkedData("Config"));
        config.put("WORKFLOW_PROCESS", "SingleStepApproval");
        mo.setLinkedDataDict(config);
        mo.modifyObject();
        assertEquals("SingleStepApproval", ((JDBCManagedObject) provider.getManagedObject(mo.getUniqueName(), null)).getLinkedData("Config").get("WORKFLOW_PROCESS"));
    }
}
