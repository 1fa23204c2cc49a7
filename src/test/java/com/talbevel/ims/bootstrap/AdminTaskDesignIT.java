/*
 * Designs admin tasks through TEWS and checks how the server stores and exposes them. The first
 * test reuses one profile tab for a create refused over an unknown search screen and for an
 * accepted create with a Person tab. It then views the stored task, finds a tag-named operation in
 * the WSDL, runs the task as a member of a role that holds it, and deletes it, after which the
 * role and the WSDL no longer show it. The second test reads back the application of an approval
 * task.
 */
package com.talbevel.ims.bootstrap;

import static com.talbevel.ims.bootstrap.AdminRolesIT.*;
import static com.talbevel.ims.bootstrap.GroupsIT.ID;
import static com.talbevel.ims.bootstrap.GroupsIT.run;
import static com.talbevel.ims.bootstrap.ServerStartIT.*;
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * An admin task designed through TEWS with its tabs, search screen and fields is stored, offered
 * in the WSDL and run by a role that holds it; deleted, it leaves the role. An approval task names the workflow
 * application.
 */
public class AdminTaskDesignIT {

    @Test
    public void designedTaskRunsForItsRoleAndIsDeleted() throws Exception {
        String task = "Show Person " + ID, tag = "ShowPerson" + ID, role = "Person Viewers " + ID, user = "dv" + ID;
        // Shared by both creates, so the refused and the accepted request differ only in their
        // other tabs.
        String profile = "<w:CreateAdminTaskAdminTaskProfileTab><w:Name>" + task + "</w:Name><w:Tag>" + tag + "</w:Tag>"
            + "<w:Category>Users</w:Category><w:PrimaryObjectType>USER</w:PrimaryObjectType><w:ActionType>VIEW</w:ActionType>"
            + "<w:WebServices>1</w:WebServices></w:CreateAdminTaskAdminTaskProfileTab>";
        String badScreen = run("<w:CreateAdminTask>" + profile + "<w:CreateAdminTaskAdminTaskScopeTab><w:SearchScreen>NoSuchScreen"
            + "</w:SearchScreen></w:CreateAdminTaskAdminTaskScopeTab></w:CreateAdminTask>");
        // The refusal names the unknown screen.
        assertTrue(badScreen, badScreen.contains("NoSuchScreen"));
        String created = run("<w:CreateAdminTask>" + profile + "<w:CreateAdminTaskAdminTaskTabsTab><w:Tabs><w:add index=\"0\">"
            + "<w:Tag>Person</w:Tag><w:TabDefinition>UserProfile</w:TabDefinition><w:Order>0</w:Order><w:Screen>UserProfile</w:Screen>"
            + "</w:add></w:Tabs></w:CreateAdminTaskAdminTaskTabsTab><w:CreateAdminTaskAdminTaskScopeTab><w:SearchScreen>UserSearch"
            + "</w:SearchScreen></w:CreateAdminTaskAdminTaskScopeTab></w:CreateAdminTask>");
        assertFalse(created, created.contains("Fault"));
        // the event stores the task, then its tabs
        await("<Tag>Person</Tag>", new Callable<String>() {
            public String call() throws Exception {
                return run("<w:ViewAdminTaskQuery><w:ViewAdminTaskSearch>" + byName(task)
                    + "</w:ViewAdminTaskSearch></w:ViewAdminTaskQuery>");
            }
        });
        String viewed = run("<w:ViewAdminTaskQuery><w:ViewAdminTaskSearch>" + byName(task) + "</w:ViewAdminTaskSearch></w:ViewAdminTaskQuery>");
        assertTrue(viewed, viewed.contains("<ActionType>VIEW</ActionType>") && viewed.contains("<WebServices>1</WebServices>"));
        // The tab comes back with its screen under Config, and the stored task carries fields such
        // as %EMAIL% that the request never listed.
        assertTrue(viewed, viewed.contains("<Config><Screen>UserProfile</Screen></Config><Tag>Person</Tag>"));
        assertTrue(viewed, viewed.contains("<Field>%EMAIL%</Field>"));
        assertTrue(viewed, viewed.contains("<SearchScreen>UserSearch</SearchScreen>"));
        String wsdl = call("/TEWS6/sample?wsdl", null);
        // The operation is named by the tag plus Query, e.g. ShowPerson7Query.
        assertTrue(wsdl.contains("<operation name=\"" + tag + "Query\">"));

        createUser(user);
        // The role holds the designed task and View Group but not View User, which the refused
        // viewUser call below relies on.
        run("<w:CreateAdminRole><w:CreateAdminRoleAdminRoleProfileTab><w:Name>" + role + "</w:Name><w:Enabled>1</w:Enabled>"
            + "</w:CreateAdminRoleAdminRoleProfileTab><w:CreateAdminRoleAdminRoleTasksTab><w:Tasks><w:add index=\"0\"><w:Name>" + task
            + "</w:Name></w:add><w:add index=\"1\"><w:Name>View Group</w:Name></w:add></w:Tasks></w:CreateAdminRoleAdminRoleTasksTab>"
            + "<w:CreateAdminRoleAdminRoleMembersTab><w:Policy><w:add index=\"0\"><w:Member>" + rule(user) + "</w:Member><w:User>"
            + ALL_USERS + "</w:User></w:add></w:Policy></w:CreateAdminRoleAdminRoleMembersTab><w:CreateAdminRoleAdminRoleOwnersTab>"
            + "<w:Policy><w:add index=\"0\"><w:Owner>" + rule("imadmin") + "</w:Owner></w:add></w:Policy>"
            + "</w:CreateAdminRoleAdminRoleOwnersTab></w:CreateAdminRole>");
        // As the role member, the task is called through its tag-named Query and Search elements,
        // and the answer wraps the Person tab as the tag plus PersonTab.
        String shown = await("<_pct_USER_ID_pct_>imadmin<", new Callable<String>() {
            public String call() throws Exception {
                return ServerStartIT.call("/TEWS6/sample", context(user, "Secret123") + "<w:" + tag
                    + "Query><w:" + tag + "Search><w:Subject><w:UniqueName>imadmin</w:UniqueName></w:Subject></w:" + tag + "Search></w:"
                    + tag + "Query>");
            }
        });
        assertTrue(shown, shown.contains("<" + tag + "PersonTab><_pct_USER_ID_pct_>imadmin<"));
        assertTrue(viewUser(user, "imadmin").contains("not authorized to run task View User"));

        run("<w:DeleteAdminTask><w:DeleteAdminTaskSearch>" + byName(task) + "</w:DeleteAdminTaskSearch></w:DeleteAdminTask>");
        await("</ImsStatus></ViewAdminTaskSearchResult>", new Callable<String>() {
            public String call() throws Exception {
                return run("<w:ViewAdminTaskSearch>" + byName(task) + "</w:ViewAdminTaskSearch>");
            }
        });
        // Deleting the task must take it out of the role while leaving View Group there.
        String tasks = run("<w:ViewAdminRoleQuery><w:ViewAdminRoleSearch>" + byName(role) + "</w:ViewAdminRoleSearch>"
            + "<w:ViewAdminRoleAdminRoleTasksTab/></w:ViewAdminRoleQuery>");
        assertTrue(tasks, tasks.contains("<Name>View Group</Name>") && !tasks.contains(task));
        assertFalse(call("/TEWS6/sample?wsdl", null).contains(tag));
    }

    @Test
    public void approvalTaskNamesTheWorkflowApplication() throws Exception {
        String task = "Approve Person " + ID;
        run("<w:CreateAdminTask><w:CreateAdminTaskAdminTaskProfileTab><w:Name>" + task + "</w:Name><w:Tag>ApprovePerson" + ID
            + "</w:Tag><w:Category>Users</w:Category><w:PrimaryObjectType>USER</w:PrimaryObjectType><w:ActionType>APPROVE TASK"
            + "</w:ActionType></w:CreateAdminTaskAdminTaskProfileTab></w:CreateAdminTask>");
        String viewed = await("<ActionType>APPROVE TASK<", new Callable<String>() {
            public String call() throws Exception {
                return run("<w:ViewAdminTaskQuery><w:ViewAdminTaskSearch>" + byName(task) + "</w:ViewAdminTaskSearch></w:ViewAdminTaskQuery>");
            }
        });
        // No Application was sent, yet the task reads back WORKFLOW for action type APPROVE TASK.
        assertTrue(viewed, viewed.contains("<Application>WORKFLOW</Application>"));
    }
}
