/*
 * Exercises the organization tasks through GroupsIT.run. The four helpers build the create, view,
 * modify and delete bodies, naming the organization by its DN everywhere except on create, and the
 * single test chains them. It creates a top organization and a child under it, waiting for each to
 * become viewable. It then changes the description, checks that the name stays required and
 * searches by name. Last, it checks that deleting a non-empty organization fails in its task
 * status, while deleting the child first and the parent after it succeeds. Every write is followed
 * by polling with await, because the task events run after the answer.
 */
package com.talbevel.ims.bootstrap;

import static com.talbevel.ims.bootstrap.GroupsIT.run;
import static com.talbevel.ims.bootstrap.ServerStartIT.await;
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Organizations created, changed, viewed, searched and deleted; a named, empty one only. */
public class OrganizationsIT {

    /**
     * A null parent leaves out the membership element, so the organization is created at the top.
     * Otherwise parent is the DN of the containing organization, and the child gets a DN such as
     * ou=Sub,ou=OrgX,o=root.
     */
    static String create(String name, String parent) throws Exception {
        return run("<w:CreateOrganization><w:CreateOrganizationOrgProfileTab><w:_pct_ORG_NAME_pct_>" + name
            + "</w:_pct_ORG_NAME_pct_>" + (parent == null ? "" : "<w:_pct_ORG_MEMBERSHIP_pct_>" + parent + "</w:_pct_ORG_MEMBERSHIP_pct_>")
            + "</w:CreateOrganizationOrgProfileTab></w:CreateOrganization>");
    }

    static String view(String dn) throws Exception {
        return run("<w:ViewOrganizationQuery><w:ViewOrganizationSearch><w:Subject><w:UniqueName>" + dn
            + "</w:UniqueName></w:Subject></w:ViewOrganizationSearch></w:ViewOrganizationQuery>");
    }

    /**
     * field is the element name without the w: prefix, such as _pct_ORG_DESCR_pct_, and is used
     * for both the opening and the closing tag. Only that one attribute is sent in the profile
     * tab.
     */
    static String modify(String dn, String field, String value) throws Exception {
        return run("<w:ModifyOrganization><w:ModifyOrganizationSearch><w:Subject><w:UniqueName>" + dn + "</w:UniqueName></w:Subject>"
            + "</w:ModifyOrganizationSearch><w:ModifyOrganizationOrgProfileTab><w:" + field + ">" + value + "</w:" + field
            + "></w:ModifyOrganizationOrgProfileTab></w:ModifyOrganization>");
    }

    static String delete(String dn) throws Exception {
        return run("<w:DeleteOrganization><w:DeleteOrganizationSearch><w:Subject><w:UniqueName>" + dn
            + "</w:UniqueName></w:Subject></w:DeleteOrganizationSearch></w:DeleteOrganization>");
    }

    @Test
    public void organizationsAreCreatedChangedSearchedAndDeleted() throws Exception {
        // sub is the DN the child created with parent dn is expected to get, one level below the
        // top organization under o=root.
        String name = "Org" + GroupsIT.ID, dn = "ou=" + name + ",o=root", sub = "ou=Sub,ou=" + name + ",o=root";
        // An empty name is refused in the answer itself, so no polling is needed.
        assertTrue(create("", null).contains("Organization Name is required"));
        assertFalse(create(name, null).contains("Fault"));
        await("<_pct_ORG_NAME_pct_>" + name + "<", new Callable<String>() {
            public String call() throws Exception {
                return view(dn);
            }
        });
        assertFalse(create("Sub", dn).contains("Fault"));
        String child = await("<_pct_ORG_NAME_pct_>Sub<", new Callable<String>() {
            public String call() throws Exception {
                return view(sub);
            }
        });
        // The child's membership attribute must hold the parent's DN, which shows the parent was
        // applied.
        assertTrue(child, child.contains("<_pct_ORG_MEMBERSHIP_pct_>" + dn + "<"));

        assertFalse(modify(dn, "_pct_ORG_DESCR_pct_", "Research").contains("Fault"));
        String changed = await("Research", new Callable<String>() {
            public String call() throws Exception {
                return view(dn);
            }
        });
        assertTrue(changed, changed.contains("<_pct_ORG_DESCR_pct_>Research<"));
        // The view must not contain the text "null", so the attributes the modify did not name
        // still read as proper values.
        assertFalse(changed, changed.contains("null"));
        assertTrue(modify(dn, "_pct_ORG_NAME_pct_", "").contains("Organization Name is required"));
        // A search with one filter row instead of a Subject. Each match is listed as an ATTR_VALUE
        // entry, and the root organization must not be among them.
        String found = run("<w:ViewOrganizationSearch><w:Filter index=\"0\"><w:Field>%ORG_NAME%</w:Field>"
            + "<w:Op>EQUALS</w:Op><w:Value>" + name + "</w:Value></w:Filter></w:ViewOrganizationSearch>");
        assertTrue(found, found.contains("<ATTR_VALUE>" + name + "</ATTR_VALUE>"));
        assertFalse(found, found.contains("<ATTR_VALUE>root</ATTR_VALUE>"));

        // an organization that holds another is not deleted; the emptied one is
        String tx = delete(dn).replaceAll("(?s).*<transactionId>(.*?)</transactionId>.*", "$1");
        // The delete's answer does not show the refusal. It appears in the task status once the
        // task has run, so the status is polled by transaction id.
        String failed = await("is not empty", new Callable<String>() {
            public String call() throws Exception {
                return run("<w:TaskStatusQuery><w:TaskStatusSearch><w:TransactionId>" + tx
                    + "</w:TransactionId></w:TaskStatusSearch></w:TaskStatusQuery>");
            }
        });
        assertTrue(failed, failed.contains("The organization " + dn + " is not empty"));
        // Deleting the child empties the parent. The next assertion checks that the parent still
        // exists at that point.
        delete(sub);
        await("No object was found", new Callable<String>() {
            public String call() throws Exception {
                return view(sub);
            }
        });
        assertTrue(view(dn).contains("<_pct_ORG_NAME_pct_>" + name + "<"));
        // With no child left, the same delete now succeeds and the view reports the organization
        // missing.
        delete(dn);
        String gone = await("No object was found", new Callable<String>() {
            public String call() throws Exception {
                return view(dn);
            }
        });
        assertTrue(gone, gone.contains("No object was found"));
    }
}
