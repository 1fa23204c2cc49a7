/*
 * Exercises the directory's user, group and organization providers against an in-memory Derby
 * database reached through JNDI. setUp points the JNDI initial context at TestNamingFactory, binds
 * a Derby data source under jdbc/userstore, builds an ImsDirectoryImpl and creates a Sales
 * organization under the root. Each test then creates objects, stores them with modifyObject and
 * reads them back through the providers. The reads cover lookups, passwords, searches, nested and
 * dynamic groups, moves and the rewriting of unique names.
 */
package com.talbevel.llsdk6.imsimpl.directory;

import static org.junit.Assert.*;

import com.talbevel.llsdk6.imsapi.managedobject.Group;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.AttributeExpression;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.UserFilter;
import com.talbevel.llsdk6.imsapi.provider.GroupProvider;
import com.talbevel.llsdk6.imsapi.provider.OrganizationProvider;
import com.talbevel.llsdk6.imsapi.provider.UserProvider;
import com.talbevel.llsdk6.imsapi.type.ConjunctionType;
import com.talbevel.llsdk6.imsapi.type.GroupMembershipType;
import com.talbevel.llsdk6.imsapi.type.GroupReturnType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.OperatorType;
import com.talbevel.llsdk6.imsapi.type.SearchDepthType;
import com.talbevel.llsdk6.imsimpl.directory.jndi.JNDIDirectoryProvider;
import com.talbevel.llsdk6.imsimpl.managedobject.UniqueNameChangeHelper;

import java.util.Hashtable;
import java.util.Properties;
import java.util.UUID;
import java.util.Vector;

import org.apache.derby.jdbc.EmbeddedDataSource;
import org.junit.Before;
import org.junit.Test;

/** Users, groups and organizations of a directory kept in an in-memory Derby database. */
public class DirectoryProvidersTest {

    private ImsDirectoryImpl dir;
    private UserProvider up;
    private GroupProvider gp;
    private OrganizationProvider op;
    private Organization sales;

    @Before
    public void setUp() throws Exception {
        // Set before the directory is built so that its JNDI lookups go to TestNamingFactory.
        System.setProperty("java.naming.factory.initial", TestNamingFactory.class.getName());
        EmbeddedDataSource ds = new EmbeddedDataSource();
        ds.setDatabaseName("memory:dirtest");
        // With "create", Derby makes the in-memory database on the first connection instead of
        // failing because it does not exist.
        ds.setCreateDatabase("create");
        // BOUND is static and shared, so this put replaces any earlier binding under the same
        // name.
        TestNamingFactory.BOUND.put("jdbc/userstore", ds);
        // A random unique name with a fixed friendly name and no properties.
        dir = new ImsDirectoryImpl(UUID.randomUUID().toString(), "Test Directory", new Properties());
        up = dir.getUserProvider();
        gp = dir.getGroupProvider();
        op = dir.getOrganizationProvider();
        sales = op.createOrg(dir.getRootOrganization(), map("%ORG_NAME%", "Sales"), null);
        sales.modifyObject();
    }

    /**
     * Pairs alternating keys and values; for example map("%ORG_NAME%", "Sales") gives
     * {%ORG_NAME%=Sales}. An odd count of arguments throws ArrayIndexOutOfBoundsException when the
     * last key is read.
     */
    private static Hashtable map(String... kv) {
        Hashtable h = new Hashtable();
        for (int i = 0; i < kv.length; i += 2)
            h.put(kv[i], kv[i + 1]);
        return h;
    }

    private User user(String id, String name) throws Exception {
        User u = up.createUser(sales, map("%USER_ID%", id, "%FULL_NAME%", name, "%EMAIL%", id + "@example.com", "%PASSWORD%", "pw-" + id), null);
        u.modifyObject();
        return u;
    }

    @Test
    public void userIsCreatedFoundModifiedAndDeleted() throws Exception {
        User created = user("jdoe", "John Doe");
        // The unique name is built from uid, the organization's ou and the root's o.
        assertEquals("uid=jdoe,ou=Sales,o=root", created.getUniqueName());
        assertEquals("jdoe", created.getRDN());
        // findUser takes the plain user id here and the full unique name further down.
        User found = up.findUser("jdoe", null);
        assertEquals("John Doe", found.getFriendlyName());
        // %ORG_MEMBERSHIP% gives the unique name of the organization that holds the user.
        assertEquals("ou=Sales,o=root", found.getAttribute("%ORG_MEMBERSHIP%"));
        assertTrue(found.authenticate("pw-jdoe"));
        assertFalse(found.authenticate("wrong"));

        // The change is only marked on the object; modifyObject below writes it, as the re-read
        // shows.
        found.setAttribute("%FULL_NAME%", "Johnny Doe");
        assertTrue(found.hasAttributeChanged("%FULL_NAME%"));
        found.enable(false);
        found.modifyObject();
        User again = up.findUser(created.getUniqueName(), null);
        // %FULL_NAME% is read back under the directory attribute cn.
        assertEquals("Johnny Doe", again.getAttribute("cn"));
        assertFalse(again.isEnabled());

        again.delete();
        // A deleted user makes findUser throw NoSuchObjectException rather than return null.
        try {
            up.findUser("jdoe", null);
            fail("a deleted user is not found");
        } catch (com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException expected) {
        }
    }

    @Test
    public void passwordsAreStoredWithPBKDF2AndOlderHashesStillVerify() throws Exception {
        // a user stored before: its password "pw-old" as one salted SHA-256 round
        User old = up.createUser(sales, map("%USER_ID%", "old", "%FULL_NAME%", "Old User", "%EMAIL%", "old@example.com",
            "%PASSWORD%", "{SSHA256}lASypMcEVwX2TSWcauMkPI6j+m7f/z2YBcEflLtAhEBzYWx0c2FsdA=="), null);
        old.modifyObject();
        // The enumeration asks for %PASSWORD% among the attributes read, so getAttribute can
        // return the stored value further down.
        User found = up.findUser("old", new Vector<String>(java.util.Arrays.asList("%PASSWORD%")).elements());
        assertTrue(found.authenticate("pw-old"));
        assertFalse(found.authenticate("pw-new"));

        // Storing a new password replaces the old hash with one in the {PBKDF2-SHA256} form, after
        // which only the new password verifies.
        found.setAttribute("%PASSWORD%", "pw-new");
        found.modifyObject();
        found = up.findUser("old", new Vector<String>(java.util.Arrays.asList("%PASSWORD%")).elements());
        // The stored value is the assertion message, so a failure shows which form was written.
        assertTrue(found.getAttribute("%PASSWORD%"), found.getAttribute("%PASSWORD%").startsWith("{PBKDF2-SHA256}"));
        assertTrue(found.authenticate("pw-new"));
        assertFalse(found.authenticate("pw-old"));
    }

    @Test
    public void usersAreSearchedByAttributeAndOrganization() throws Exception {
        user("amy", "Amy Adams");
        user("bob", "Bob Brown");
        Vector exprs = new Vector();
        // STARTSWITH with a lower-case "bob" matches "Bob Brown", so the comparison ignores case.
        exprs.add(new AttributeExpression("%FULL_NAME%", OperatorType.STARTSWITH, "bob"));
        // Depth N from the root reaches users in Sales, one level down.
        Vector found = up.searchOrgForUsers(dir.getRootOrganization(), exprs, ConjunctionType.AND, SearchDepthType.N, null);
        assertEquals(1, found.size());
        assertEquals("Bob Brown", ((User) found.get(0)).getFriendlyName());
        // BASE depth looks only at the root itself, which holds no users.
        assertEquals(0, up.getUsersInOrg(dir.getRootOrganization(), SearchDepthType.BASE, null, null, null).size());
        // A UserFilter search over the whole directory finds both users by their e-mail suffix.
        assertEquals(2, up.findUsers(new UserFilter(new AttributeExpression("%EMAIL%", OperatorType.ENDSWITH, "example.com")), null, null).size());
    }

    @Test
    public void groupMembershipIsNestedAndAdministered() throws Exception {
        User amy = user("amy", "Amy Adams");
        Group staff = gp.createGroup(sales, map("%GROUP_NAME%", "Staff"), null);
        staff.modifyObject();
        Group all = gp.createGroup(sales, map("%GROUP_NAME%", "All"), null);
        all.modifyObject();
        amy.addToGroup(staff);
        staff.addToGroup(all);
        staff.addAdmin(amy);

        // MEMBER_USERS counts direct members only: Staff holds the user, while All holds only
        // Staff.
        assertEquals(1, staff.getMembers(ObjectType.USER, null, GroupMembershipType.MEMBER_USERS).size());
        assertEquals(0, all.getMembers(ObjectType.USER, null, GroupMembershipType.MEMBER_USERS).size());
        // ALL_USERS follows nesting, so the user reaches All through Staff.
        assertEquals(1, all.getMembers(ObjectType.USER, null, GroupMembershipType.ALL_USERS).size());
        // Two groups: Staff directly and All through Staff.
        assertEquals(2, amy.getGroups(null, GroupReturnType.ALL_GROUPS).size());
        assertTrue(amy.isInGroup(all));
        assertEquals("uid=amy,ou=Sales,o=root", ((User) staff.getAdmins(null).get(0)).getUniqueName());

        // Leaving Staff also ends the membership in All that went through it; the group itself
        // remains.
        amy.removeFromGroup(staff);
        assertFalse(amy.isInGroup(all));
        assertNotNull(gp.findGroup("Staff", null));

        // a dynamic group finds the users of its query's object class
        Group dynamic = gp.createGroup(sales, map("%GROUP_NAME%", "Dynamic",
            "%DYNAMIC_GROUP_MEMBERSHIP%", "ldap:///ou=Sales,o=root??sub?(objectClass=inetOrgPerson)"), null);
        dynamic.modifyObject();
        // One user is found, although it was never added to the group.
        assertEquals(1, dynamic.getMembers(ObjectType.USER, null, GroupMembershipType.DYNAMIC_USERS).size());

        // two groups that hold each other: neither is among its own groups
        all.addToGroup(staff);
        // Staff's groups hold only All, and All's group members hold only Staff.
        assertEquals(1, staff.getGroups(null, GroupReturnType.ALL_GROUPS).size());
        assertEquals(1, all.getMembers(ObjectType.GROUP, null, GroupMembershipType.ALL_GROUPS).size());
    }

    @Test
    public void organizationIsMovedWithItsEntriesAndDeletedWhenEmpty() throws Exception {
        Organization east = op.createOrg(sales, map("%ORG_NAME%", "East"), null);
        east.modifyObject();
        // Only the user id is given; there is no name, e-mail or password.
        User amy = up.createUser(east, map("%USER_ID%", "amy"), null);
        amy.modifyObject();
        // Two organizations lie below the root, Sales and East; the root itself is not counted.
        assertEquals(2, op.getOrgsInOrg(dir.getRootOrganization(), SearchDepthType.N, null).size());
        // Moving East rewrites its unique name and the names of the entries under it, so the user
        // is found at its new name.
        east.move(dir.getRootOrganization());
        assertEquals("ou=East,o=root", east.getUniqueName());
        assertNotNull(up.findUser("uid=amy,ou=East,o=root", null));
        // An organization that still holds a user is refused with SmApiException.
        try {
            east.delete();
            fail("an organization with users is not deleted");
        } catch (com.talbevel.sdk.apiutil.SmApiException expected) {
        }
        up.findUser("amy", null).delete();
        east.delete();
        // findOrg returns null for a missing organization, whereas findUser throws.
        assertNull(op.findOrg("ou=East,o=root", null));
    }

    @Test
    public void renamedUniqueNamesAreFixed() throws Exception {
        User amy = user("amy", "Amy Adams");
        // Each addChange maps an old unique name to a new one; fixUniqueNames rewrites the
        // object's own name through that map.
        UniqueNameChangeHelper helper = new UniqueNameChangeHelper();
        helper.addChange("uid=amy,ou=Sales,o=root", "uid=amy,ou=East,o=root");
        amy.fixUniqueNames(helper);
        assertEquals("uid=amy,ou=East,o=root", amy.getUniqueName());
    }

    @Test
    public void ldapUrlsAreChecked() throws Exception {
        // A filter with balanced parentheses passes; the next one lacks its closing parenthesis
        // and throws InvalidNameException.
        JNDIDirectoryProvider.validateLdapUrl("ldap:///ou=Sales,o=root??sub?(&(objectClass=*)(mail=*example.com))");
        try {
            JNDIDirectoryProvider.validateLdapUrl("ldap:///ou=Sales??sub?(mail=x");
            fail("unbalanced filter");
        } catch (javax.naming.InvalidNameException expected) {
        }
    }
}
