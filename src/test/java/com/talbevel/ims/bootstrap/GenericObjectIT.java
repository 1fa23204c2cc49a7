/*
 * Drives the sample web service at /TEWS6/sample with request strings for a generic object, each
 * starting with the imadmin context and each checked by the text of its answer. One create body is
 * built once and sent twice: first without an owners tab, which is refused, and then with OWNER
 * appended, which creates the object. A single view Callable is reused for two waits: first for
 * the stored profile, and after the delete for the not-found answer. The delete comes only after
 * the view has succeeded, so one object name serves every step.
 */
package com.talbevel.ims.bootstrap;

import static com.talbevel.ims.bootstrap.AdminRolesIT.ALL_USERS;
import static com.talbevel.ims.bootstrap.AdminRolesIT.rule;
import static com.talbevel.ims.bootstrap.ServerStartIT.*;
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * An object of no directory type is created with an administrator and an owner (one it must have),
 * viewed by its name with them, and deleted; an unknown one is not found. An administrator policy removed
 * without a user scope is refused.
 */
public class GenericObjectIT {

    /** The Create Object owners tab naming imadmin as the owner. */
    static final String OWNER = "<w:CreateObjectGenericOwnersTab><w:Policy><w:add index=\"0\"><w:Owner>" + rule("imadmin")
        + "</w:Owner></w:add></w:Policy></w:CreateObjectGenericOwnersTab>";

    @Test
    public void genericObjectIsCreatedViewedAndDeleted() throws Exception {
        String admin = context("imadmin", "Password01");
        String subject = "<w:Subject><w:FriendlyName>GenericPrinter</w:FriendlyName></w:Subject>";
        // Left without its closing tag so it can be closed either directly, which gives an object
        // with no owner, or after OWNER is appended.
        String create = admin + "<w:CreateObject><w:CreateObjectSearch><w:CreateNew>true</w:CreateNew></w:CreateObjectSearch>"
            + "<w:CreateObjectObjectProfileTab><w:_pct_FRIENDLY_NAME_pct_>GenericPrinter</w:_pct_FRIENDLY_NAME_pct_>"
            + "<w:description>Second floor</w:description></w:CreateObjectObjectProfileTab><w:CreateObjectGenericAdminsTab>"
            + "<w:Policy><w:add index=\"0\"><w:Admin>" + rule("imadmin") + "</w:Admin><w:User>" + ALL_USERS + "</w:User>"
            + "<w:ManageMembers>1</w:ManageMembers></w:add></w:Policy></w:CreateObjectGenericAdminsTab>";
        String ownerless = call("/TEWS6/sample", create + "</w:CreateObject>");
        assertTrue(ownerless, ownerless.contains("needs at least one Owner policy"));
        // Removes an administrator entry whose User element is empty; the request is refused for
        // the missing user scope even though an owner is present.
        String noScope = call("/TEWS6/sample", admin + "<w:CreateObject><w:CreateObjectSearch><w:CreateNew>true</w:CreateNew>"
            + "</w:CreateObjectSearch><w:CreateObjectObjectProfileTab><w:_pct_FRIENDLY_NAME_pct_>GenericScanner</w:_pct_FRIENDLY_NAME_pct_>"
            + "</w:CreateObjectObjectProfileTab><w:CreateObjectGenericAdminsTab><w:Policy><w:remove index=\"0\"><w:Admin>" + rule("imadmin")
            + "</w:Admin><w:User></w:User></w:remove></w:Policy></w:CreateObjectGenericAdminsTab>" + OWNER + "</w:CreateObject>");
        assertTrue(noScope, noScope.contains("No user scope is given"));
        String created = call("/TEWS6/sample", create + OWNER + "</w:CreateObject>");
        assertFalse(created, created.contains("Fault"));
        // Built once and used by both waits below, so the stored-profile check and the gone check
        // query the same subject.
        Callable<String> view = new Callable<String>() {
            public String call() throws Exception {
                return ServerStartIT.call("/TEWS6/sample", admin + "<w:ViewObjectQuery><w:ViewObjectSearch>" + subject
                    + "</w:ViewObjectSearch></w:ViewObjectQuery>");
            }
        };
        String viewed = await("<description>Second floor</description>", view);
        // The administrator comes back as a member-rule expression inside CDATA, matching the
        // imadmin rule that was sent, and the ManageMembers flag comes back as 1.
        assertTrue(viewed, viewed.contains("<Admin><![CDATA[<MemberRule><AttributeFilter objecttype=\"USER\"><Expression "
            + "attribute=\"%USER_ID%\" operator=\"EQUALS\" value=\"imadmin\"/>") && viewed.contains("<ManageMembers>1<"));
        assertTrue(viewed, viewed.contains("<NONEOwners><currentvalue index=\"0\"><UniqueName>uid=imadmin,o=root<"));
        // Names a missing object in the delete tab, so the request is refused and GenericPrinter
        // is still there for the delete that follows.
        String refused = call("/TEWS6/sample", admin + "<w:DeleteObject><w:DeleteObjectSearch>" + subject + "</w:DeleteObjectSearch>"
            + "<w:DeleteObjectDeleteObjectTab><w:Object><w:remove index=\"0\"><w:Name>NoSuchGenericObject</w:Name></w:remove>"
            + "</w:Object></w:DeleteObjectDeleteObjectTab></w:DeleteObject>");
        assertTrue(refused, refused.contains("The object NoSuchGenericObject was not found"));
        // Its answer is not checked here; the view below is what shows that the object is gone.
        call("/TEWS6/sample", admin + "<w:DeleteObject><w:DeleteObjectSearch>" + subject + "</w:DeleteObjectSearch></w:DeleteObject>");
        String gone = await("No object was found", view);
        assertTrue(gone, gone.contains("No object was found"));
    }
}
