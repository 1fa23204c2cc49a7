/*
 * Drives the password policy create, view, list, modify and delete tasks in the administrator's
 * context. task builds any create or modify body, adding a search by friendly name when a subject
 * is given. view returns a Callable that await can use to poll one policy by name. The test
 * creates two policies, checks that they can be viewed and are listed, and checks the refusals for
 * a duplicate name, a maximum below the minimum and a non-numeric length. It then renames and
 * changes one policy, deletes it, and finally asks to remove a policy name that does not exist.
 */
package com.talbevel.ims.bootstrap;

import static com.talbevel.ims.bootstrap.ServerStartIT.await;
import static com.talbevel.ims.bootstrap.ServerStartIT.call;
import static com.talbevel.ims.bootstrap.ServerStartIT.context;
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;

/** The System Manager's password policy tasks over TEWS, with the mistakes the tab refuses. */
public class PasswordPolicyIT {

    private static final String ADMIN = context("imadmin", "Password01");

    /**
     * task is the task element name, such as CreatePasswordPolicy, and it prefixes both the search
     * and the tab elements, as in CreatePasswordPolicyPasswordPolicyTab. A null subject leaves out
     * the search, as create needs; modify passes the policy's current name.
     */
    private static String task(String task, String subject, String tab) throws Exception {
        String search = subject == null ? "" : "<w:" + task + "Search><w:Subject><w:FriendlyName>" + subject
            + "</w:FriendlyName></w:Subject></w:" + task + "Search>";
        return call("/TEWS6/sample", ADMIN + "<w:" + task + ">" + search + "<w:" + task + "PasswordPolicyTab>" + tab
            + "</w:" + task + "PasswordPolicyTab></w:" + task + ">");
    }

    /**
     * Returned as a Callable so await can repeat the view until the policy's new state shows.
     */
    private static Callable<String> view(String name) {
        return new Callable<String>() {
            public String call() throws Exception {
                return ServerStartIT.call("/TEWS6/sample", ADMIN + "<w:ViewPasswordPolicyQuery><w:ViewPasswordPolicySearch><w:Subject><w:FriendlyName>"
                    + name + "</w:FriendlyName></w:Subject></w:ViewPasswordPolicySearch></w:ViewPasswordPolicyQuery>");
            }
        };
    }

    @Test
    public void policiesAreCreatedListedChangedAndDeleted() throws Exception {
        String created = task("CreatePasswordPolicy", null, "<w:Name>ppit-a</w:Name><w:Description>first</w:Description>"
            + "<w:MinLength>8</w:MinLength><w:MaxLength>30</w:MaxLength>");
        assertFalse(created, created.contains("Fault"));
        task("CreatePasswordPolicy", null, "<w:Name>ppit-b</w:Name>");
        // Polls until the minimum length is stored, then checks the name in that same answer.
        assertTrue(await("<MinLength>8</MinLength>", view("ppit-a")).contains("<Name>ppit-a</Name>"));
        await("<Name>ppit-b</Name>", view("ppit-b"));

        // An empty search lists the policies, and both new names must appear as ATTR_VALUE
        // entries.
        String list = call("/TEWS6/sample", ADMIN + "<w:ViewPasswordPolicySearch/>");
        assertTrue(list, list.contains("<ATTR_VALUE>ppit-a</ATTR_VALUE>") && list.contains("<ATTR_VALUE>ppit-b</ATTR_VALUE>"));

        // A taken name is refused both on create and when a modify renames another policy to it,
        // as the next line checks.
        assertTrue(task("CreatePasswordPolicy", null, "<w:Name>ppit-a</w:Name>").contains("A password policy named ppit-a already exists"));
        assertTrue(task("ModifyPasswordPolicy", "ppit-b", "<w:Name>ppit-a</w:Name>").contains("A password policy named ppit-a already exists"));
        // Minimum 12 with maximum 8 is refused, because the maximum may not be less than the
        // minimum.
        assertTrue(task("CreatePasswordPolicy", null, "<w:Name>ppit-c</w:Name><w:MinLength>12</w:MinLength><w:MaxLength>8</w:MaxLength>")
            .contains("maxLength may not be less than minLength"));
        assertTrue(task("CreatePasswordPolicy", null, "<w:Name>ppit-c</w:Name><w:MaxLength>ten</w:MaxLength>")
            .contains("maxLength must be a whole number that is not negative"));

        // Renames ppit-a to ppit-a2 and changes its minimum in one task; the view by the new name
        // must show both changes.
        String modified = task("ModifyPasswordPolicy", "ppit-a", "<w:Name>ppit-a2</w:Name><w:MinLength>10</w:MinLength>");
        assertFalse(modified, modified.contains("Fault"));
        assertTrue(await("<MinLength>10</MinLength>", view("ppit-a2")).contains("<Name>ppit-a2</Name>"));

        String deleted = call("/TEWS6/sample", ADMIN + "<w:DeletePasswordPolicy><w:DeletePasswordPolicySearch><w:Subject><w:FriendlyName>"
            + "ppit-a2</w:FriendlyName></w:Subject></w:DeletePasswordPolicySearch></w:DeletePasswordPolicy>");
        assertFalse(deleted, deleted.contains("Fault"));
        assertTrue(await("No object was found", view("ppit-a2")).contains("No object was found"));
        // The subject names ppit-b, but the tab asks to remove ppit-none, and the answer must
        // report that ppit-none was not found.
        String unknown = call("/TEWS6/sample", ADMIN + "<w:DeletePasswordPolicy><w:DeletePasswordPolicySearch><w:Subject><w:FriendlyName>"
            + "ppit-b</w:FriendlyName></w:Subject></w:DeletePasswordPolicySearch><w:DeletePasswordPolicyDeletePasswordPolicyTab>"
            + "<w:PasswordPolicy><w:remove index=\"0\"><w:Name>ppit-none</w:Name></w:remove></w:PasswordPolicy>"
            + "</w:DeletePasswordPolicyDeletePasswordPolicyTab></w:DeletePasswordPolicy>");
        assertTrue(unknown, unknown.contains("The password policy ppit-none was not found"));
    }
}
