/*
 * Runs an end-to-end scenario by sending request XML through run. It creates two access tasks and
 * two users, builds an access role holding both tasks, adds members from the role's side, and then
 * adds them from the user's side once imadmin is a role administrator. Reads that follow writes go
 * through await, which is given the text the answer should contain. The test ends by deleting a
 * task and then the role, and checks that each is gone.
 */
package com.talbevel.ims.bootstrap;

import static com.talbevel.ims.bootstrap.AdminRolesIT.*;
import static com.talbevel.ims.bootstrap.GroupsIT.ID;
import static com.talbevel.ims.bootstrap.GroupsIT.run;
import static com.talbevel.ims.bootstrap.ServerStartIT.await;
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Access tasks and an access role created, changed, viewed, searched and deleted; a user made a
 * member of the role from the role's side and, once the administrator administers the role, from
 * the user's side.
 */
public class AccessRolesIT {

    /**
     * Builds a create-access-task request with the given name and tag and the application Doors
     * followed by ID, and returns the server's answer text.
     */
    static String createTask(String name, String tag) throws Exception {
        return run("<w:CreateAccessTask><w:CreateAccessTaskAccessTaskProfileTab><w:Name>" + name + "</w:Name><w:Tag>" + tag
            + "</w:Tag><w:Application>Doors" + ID + "</w:Application></w:CreateAccessTaskAccessTaskProfileTab></w:CreateAccessTask>");
    }

    /**
     * Adds the role to the user's access roles from the user's side through ModifyUser. The caller
     * inspects the returned text for a refusal or a Fault.
     */
    static String giveRole(String userId, String role) throws Exception {
        return run("<w:ModifyUser><w:ModifyUserSearch><w:Subject><w:UniqueName>" + userId + "</w:UniqueName></w:Subject>"
            + "</w:ModifyUserSearch><w:ModifyUserUserAccessRolesTab><w:UserMemberAccessRoles><w:add index=\"0\"><w:Name>" + role
            + "</w:Name></w:add></w:UserMemberAccessRoles></w:ModifyUserUserAccessRolesTab></w:ModifyUser>");
    }

    @Test
    public void accessTasksAndRoles() throws Exception {
        String open = "Open " + ID, close = "Close " + ID, role = "Keepers " + ID, user = "ak" + ID, other = "al" + ID;
        // An empty name is expected to come back with the message asking for a task name.
        assertTrue(createTask("", "T" + ID).contains("Enter a name for the task"));
        assertFalse(createTask(open, "Open" + ID).contains("Fault"));
        assertFalse(createTask(close, "Close" + ID).contains("Fault"));
        createUser(user);
        createUser(other);
        Callable<String> tasks = new Callable<String>() {
            public String call() throws Exception {
                return run("<w:ViewAccessTaskSearch><w:Filter index=\"0\"><w:Field>name</w:Field><w:Op>EQUALS</w:Op>"
                    + "<w:Value>" + close + "</w:Value></w:Filter></w:ViewAccessTaskSearch>");
            }
        };
        // Both users must be viewable before the role steps begin, because later membership
        // requests name them.
        await("<_pct_USER_ID_pct_>" + other + "<", new Callable<String>() {
            public String call() throws Exception {
                return viewUser("imadmin", other);
            }
        });
        await("<_pct_USER_ID_pct_>" + user + "<", new Callable<String>() {
            public String call() throws Exception {
                return viewUser("imadmin", user);
            }
        });
        // The search filters on the exact name of close, so the result must show close with its
        // application and must not contain open.
        String found = await("<ATTR_VALUE>" + close + "<", tasks);
        assertTrue(found, found.contains("<ATTR_VALUE>Doors" + ID + "</ATTR_VALUE>"));
        assertFalse(found, found.contains(open));
        run("<w:ModifyAccessTask><w:ModifyAccessTaskSearch>" + byName(open) + "</w:ModifyAccessTaskSearch>"
            + "<w:ModifyAccessTaskAccessTaskProfileTab><w:Description>opens</w:Description></w:ModifyAccessTaskAccessTaskProfileTab>"
            + "</w:ModifyAccessTask>");
        // The answer to the modify request is not inspected, so the test waits for the new
        // description to show in the view instead.
        String task = await("opens", new Callable<String>() {
            public String call() throws Exception {
                return run("<w:ViewAccessTaskQuery><w:ViewAccessTaskSearch>" + byName(open)
                    + "</w:ViewAccessTaskSearch></w:ViewAccessTaskQuery>");
            }
        });
        assertTrue(task, task.contains("<Description>opens</Description>"));

        // The role is enabled, holds both tasks, lets administrators manage its members, and has
        // imadmin as its owner through rule.
        String created = run("<w:CreateAccessRole><w:CreateAccessRoleAccessRoleProfileTab><w:Name>" + role + "</w:Name>"
            + "<w:Enabled>1</w:Enabled></w:CreateAccessRoleAccessRoleProfileTab><w:CreateAccessRoleAccessRoleTasksTab><w:Tasks>"
            + "<w:add index=\"0\"><w:Name>" + open + "</w:Name></w:add><w:add index=\"1\"><w:Name>" + close + "</w:Name></w:add>"
            + "</w:Tasks></w:CreateAccessRoleAccessRoleTasksTab><w:CreateAccessRoleAccessRoleMembersTab>"
            + "<w:AdminsManageMembers>1</w:AdminsManageMembers></w:CreateAccessRoleAccessRoleMembersTab>"
            + "<w:CreateAccessRoleAccessRoleOwnersTab><w:Policy><w:add index=\"0\"><w:Owner>" + rule("imadmin") + "</w:Owner>"
            + "</w:add></w:Policy></w:CreateAccessRoleAccessRoleOwnersTab></w:CreateAccessRole>");
        assertFalse(created, created.contains("Fault"));
        // A single view of the role with its tasks, members and administrators tabs. It is reused
        // as the poll for each later step, and called once directly after the task is deleted.
        Callable<String> view = new Callable<String>() {
            public String call() throws Exception {
                return run("<w:ViewAccessRoleQuery><w:ViewAccessRoleSearch>" + byName(role)
                    + "</w:ViewAccessRoleSearch><w:ViewAccessRoleAccessRoleTasksTab/><w:ViewAccessRoleAccessRoleMembershipTab/>"
                    + "<w:ViewAccessRoleAccessRoleAdministratorsTab/></w:ViewAccessRoleQuery>");
            }
        };
        await("<Name>" + role + "</Name>", view);
        // members are added from the role's side and the user's side once the administrator administers the role
        assertTrue(giveRole(other, role).contains("You are not allowed to assign or revoke these access roles"));
        // Makes imadmin an administrator of the role. The view is then awaited until it lists
        // AccessRoleAdmins.
        run("<w:ModifyAccessRole><w:ModifyAccessRoleSearch>" + byName(role) + "</w:ModifyAccessRoleSearch>"
            + "<w:ModifyAccessRoleAccessRoleAdministratorsTab><w:AccessRoleAdmins><w:add index=\"0\"><w:UniqueName>imadmin"
            + "</w:UniqueName></w:add></w:AccessRoleAdmins></w:ModifyAccessRoleAccessRoleAdministratorsTab></w:ModifyAccessRole>");
        await("<AccessRoleAdmins>", view);
        // The member list mixes a name that no user has with the real user. The request is still
        // expected to return no Fault, and the view below must then show the real user as a
        // member.
        assertFalse(run("<w:ModifyAccessRole><w:ModifyAccessRoleSearch>" + byName(role) + "</w:ModifyAccessRoleSearch>"
            + "<w:ModifyAccessRoleAccessRoleMembershipTab><w:AccessRoleMembers><w:add index=\"0\"><w:UniqueName>nobody" + ID
            + "</w:UniqueName></w:add><w:add index=\"1\"><w:UniqueName>" + user + "</w:UniqueName></w:add></w:AccessRoleMembers></w:ModifyAccessRoleAccessRoleMembershipTab></w:ModifyAccessRole>")
            .contains("Fault"));
        String viewed = await("<AccessRoleMembers>", view);
        assertTrue(viewed, viewed.contains("<Name>" + open + "</Name>") && viewed.contains("<Name>" + close + "</Name>"));
        // Members come back as directory names of the form uid=<user id>,o=root.
        assertTrue(viewed, viewed.contains("<UniqueName>uid=" + user + ",o=root</UniqueName>"));

        // The request that was refused earlier now succeeds, because imadmin has since become an
        // administrator of the role.
        assertFalse(giveRole(other, role).contains("Fault"));
        String roles = await("<Name>" + role + "</Name>", new Callable<String>() {
            public String call() throws Exception {
                return viewUser("imadmin", other);
            }
        });
        // Membership is confirmed by the user's view listing a current value at index 0 under
        // UserMemberAccessRoles.
        assertTrue(roles, roles.contains("<UserMemberAccessRoles><currentvalue index=\"0\">"));

        // a deleted task leaves the role; the owner deletes the role
        run("<w:DeleteAccessTask><w:DeleteAccessTaskSearch>" + byName(close) + "</w:DeleteAccessTaskSearch></w:DeleteAccessTask>");
        // A search answer that ends straight after its status is taken to mean no task was found,
        // so the delete has taken effect.
        await("</ImsStatus></ViewAccessTaskSearchResult>", tasks);
        // This read is a single call with no waiting. By this point the role is expected to hold
        // only open.
        String left = view.call();
        assertTrue(left, left.contains("<Name>" + open + "</Name>") && !left.contains(close));
        run("<w:DeleteAccessRole><w:DeleteAccessRoleSearch>" + byName(role) + "</w:DeleteAccessRoleSearch></w:DeleteAccessRole>");
        // Deleting the role is checked the same way: the name search's answer must end after its
        // status and must not contain the role name.
        String gone = await("</ImsStatus></ViewAccessRoleSearchResult>", new Callable<String>() {
            public String call() throws Exception {
                return run("<w:ViewAccessRoleSearch>" + byName(role)
                    + "</w:ViewAccessRoleSearch>");
            }
        });
        assertFalse(gone, gone.contains(role));
    }
}
