/*
 * Builds an ImsEnvironmentImpl over one in-memory Derby directory, deploys roles, tasks and
 * settings from XML strings through ImsConfig, and reads them back through the environment's
 * providers. setUp wires a JNDI data source, a proxy ImsApi that knows only this directory and the
 * environment being made, and the Sales and Support organizations. deploy is the path by which all
 * XML enters the environment. The tests cover storing new objects, security decisions for role
 * members, owners and group administrators, configuration values, Java serialization of managed
 * objects, and a settings backup restored through deploy.
 */
package com.talbevel.llsdk6.imsimpl.environment;

import static org.junit.Assert.*;

import com.talbevel.imsconfig.ImsConfig;
import com.talbevel.imsconfig.model.ObjectModel;
import com.talbevel.imsconfig.model.ObjectModelManager;
import com.talbevel.llsdk6.imsapi.ImsApi;
import com.talbevel.llsdk6.imsapi.ImsDirectory;
import com.talbevel.llsdk6.imsapi.managedobject.AdminRole;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.llsdk6.imsapi.managedobject.Task;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.provider.UserProvider;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsimpl.directory.ImsDirectoryImpl;
import com.talbevel.llsdk6.imsimpl.directory.TestNamingFactory;
import com.talbevel.llsdk6.imsimpl.securityengine.AuthorizationCacheManager;
import com.talbevel.llsdk6.imsimpl.securityengine.PolicyEngine;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Properties;
import java.util.UUID;
import java.util.Vector;

import org.apache.derby.jdbc.EmbeddedDataSource;
import org.junit.Before;
import org.junit.Test;

/** Roles and tasks of an environment deployed from XML, and who may run the tasks on which users. */
public class EnvironmentRolesTest {

    /**
     * Two admin tasks and one role that holds only Modify User; several tests rely on View User
     * being outside the role.
     */
    private static final String ROLES = "<ImsTemplate>"
        + "<AdminTask name='Modify User' tag='ModifyUser' description='Changes a user' category='Users' action='MODIFY' objecttype='USER'/>"
        + "<AdminTask name='View User' tag='ViewUser' category='Users' action='VIEW' objecttype='USER'/>"
        + "<AdminRole name='User Manager' description='Manages users' enabled='true' assignable='true' adminassignable='true'>"
        + "<Task name='Modify User'/></AdminRole></ImsTemplate>";

    private ImsEnvironmentImpl env;
    private ImsDirectoryImpl dir;
    private UserProvider up;
    private Organization sales;
    private Organization support;

    @Before
    public void setUp() throws Exception {
        System.setProperty("java.naming.factory.initial", TestNamingFactory.class.getName());
        // A random suffix gives each test its own in-memory database, so objects from one test
        // never reach the counts of another.
        String db = "memory:envtest" + UUID.randomUUID().toString().substring(0, 8);
        EmbeddedDataSource ds = new EmbeddedDataSource();
        ds.setDatabaseName(db);
        ds.setCreateDatabase("create");
        TestNamingFactory.BOUND.put("jdbc/userstore", ds);
        // The environment store gets the same data source as the directory.
        EnvironmentStore.setDefaultDataSource(ds);
        dir = new ImsDirectoryImpl(UUID.randomUUID().toString(), "Test Directory", new Properties());
        final Vector<ImsDirectory> dirs = new Vector<ImsDirectory>();
        dirs.add(dir);
        // A one-element array lets the anonymous handler see the environment assigned after create
        // returns; calls made while create is still running see null.
        final ImsEnvironmentImpl[] holder = new ImsEnvironmentImpl[1];
        ImsApi api = (ImsApi) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { ImsApi.class }, new InvocationHandler() {
            public Object invoke(Object p, Method m, Object[] a) throws Throwable {
                if (m.getName().equals("getImsDirectories"))
                    return dirs;
                // Both lookups match the environment by unique name or by friendly name; any other
                // argument gives null.
                if (m.getName().equals("getImsEnvironment") || m.getName().equals("findImsEnvironment"))
                    return holder[0] != null && (a[0].equals(holder[0].getUniqueName()) || a[0].equals(holder[0].getFriendlyName()))
                        ? holder[0] : null;
                // Every other ImsApi method returns null.
                return null;
            }
        });
        Properties settings = new Properties();
        // The directory is named by its friendly name.
        settings.setProperty("directory", "Test Directory");
        // Stored in holder at once, so the proxy can answer for the environment before the roles
        // are deployed.
        env = holder[0] = ImsEnvironmentImpl.create(api, "Test Environment", settings);
        deploy(ROLES);

        // Users are created through the environment's provider, not the directory's.
        up = (UserProvider) env.getManagedObjectProvider(ObjectType.USER);
        sales = dir.getOrganizationProvider().createOrg(dir.getRootOrganization(), map("%ORG_NAME%", "Sales"), null);
        sales.modifyObject();
        support = dir.getOrganizationProvider().createOrg(dir.getRootOrganization(), map("%ORG_NAME%", "Support"), null);
        support.modifyObject();
    }

    /** Deploys the roles file into the environment as the roles deployer does. */
    private void deploy(String roles) throws Exception {
        // Overwrite is on, so deploying an object that already exists updates it; the environment
        // is the working object the models apply to.
        ImsConfig config = new ImsConfig();
        config.setOverwrite(true);
        config.setWorkingObject(env);
        // Parsing builds every model first, and each is then applied in the order the manager
        // lists them.
        ObjectModelManager mgr = config.parse(new ByteArrayInputStream(roles.getBytes("UTF-8")), null, new Hashtable());
        for (ObjectModel model : mgr.getModels())
            model.apply(env.getImsApi(), config, mgr);
    }

    /**
     * An odd count of arguments throws ArrayIndexOutOfBoundsException on the last key.
     */
    private static Hashtable map(String... kv) {
        Hashtable h = new Hashtable();
        for (int i = 0; i < kv.length; i += 2)
            h.put(kv[i], kv[i + 1]);
        return h;
    }

    /**
     * Returns the user as found by id after storing it, so tests work on the stored object rather
     * than the one create returned.
     */
    private User user(Organization org, String id) throws Exception {
        User u = up.createUser(org, map("%USER_ID%", id, "%FULL_NAME%", id, "%EMAIL%", id + "@example.com", "%PASSWORD%", "pw"), null);
        u.modifyObject();
        return up.findUser(id, null);
    }

    @Test
    public void newRolesAndTasksAreStoredByTheirFirstModifyAndADeletedTaskLeavesItsRoles() throws Exception {
        // a blank subject of a create task names itself but is not stored
        AdminRole blank = env.getAdminRoleProvider().createAdminRole("", "", false, false, false);
        assertNotNull(blank.getUniqueName());
        assertNull(env.getAdminRoleProvider().findAdminRole(""));
        env.getAccessTaskProvider().createAccessTask("", "", "", "", ActionType.UNKNOWN, ObjectType.UNKNOWN);
        assertNull(env.getAccessTaskProvider().findAccessTask(""));
        // A created task is not found until its first modifyObject.
        AdminTask temp = env.getAdminTaskProvider().createAdminTask("Temp", "Temp", "", "Users", ActionType.VIEW, ObjectType.USER);
        assertNull(env.getAdminTaskProvider().findAdminTask("Temp"));
        temp.modifyObject();

        // tasks added to a stored role are stored with it; a deleted one is left out
        env.getAdminRoleProvider().findAdminRole("User Manager").addTasks(new Task[] { temp });
        // Two tasks: the deployed Modify User plus Temp.
        assertEquals(2, env.getAdminRoleProvider().findAdminRole("User Manager").getTasks().size());
        temp.delete();
        Vector tasks = env.getAdminRoleProvider().findAdminRole("User Manager").getTasks();
        assertEquals(1, tasks.size());
        assertEquals("Modify User", ((Task) tasks.get(0)).getFriendlyName());
    }

    @Test
    public void roleAdministratorAssignsTheRoleToUsersInTheScopeOfItsTask() throws Exception {
        // The role's Member entry names the user id boss, who is then read through the user
        // provider.
        deploy("<ImsTemplate><AdminRole name='User Manager'><Member userid='boss'/></AdminRole></ImsTemplate>");
        final User boss = up.findUser("boss", null);
        final User clerk = user(sales, "clerk");
        AdminRole role = env.getAdminRoleProvider().findAdminRole("User Manager");
        Vector roles = new Vector();
        roles.add(role);
        com.talbevel.llsdk6.imsapi.provider.SecurityProvider sp = env.getSecurityProvider();
        // Before boss holds grant rights over the role, neither check passes.
        assertFalse(sp.canAdminMakePrimaryObjectMemberOfRoles(context(boss, "Modify User", clerk), roles));
        assertFalse(sp.canAdminManageRoleMembership(context(boss, "Modify User", role)));

        // After bindRoleGrantRights, both checks pass for the Modify User task.
        boss.bindRoleGrantRights(role);
        assertTrue(sp.canAdminMakePrimaryObjectMemberOfRoles(context(boss, "Modify User", clerk), roles));
        assertTrue(sp.canAdminManageRoleMembership(context(boss, "Modify User", role)));
        // a task the administrator does not hold gives it no scope
        assertFalse(sp.canAdminMakePrimaryObjectMemberOfRoles(context(boss, "View User", clerk), roles));
    }

    /** The context of the administrator running the task on the subject. */
    private com.talbevel.llsdk6.imsapi.utility.TSContext context(final User admin, String task, final Object subject)
            throws Exception {
        // Looks the task up by name; the proxy answers getAdministrator, getTask and getSubject
        // and returns null for every other TSContext method.
        final AdminTask t = env.getAdminTaskProvider().findAdminTask(task);
        return (com.talbevel.llsdk6.imsapi.utility.TSContext) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] { com.talbevel.llsdk6.imsapi.utility.TSContext.class }, new InvocationHandler() {
                public Object invoke(Object p, Method m, Object[] a) throws Throwable {
                    return m.getName().equals("getAdministrator")
                        ? admin : m.getName().equals("getTask") ? t : m.getName().equals("getSubject") ? subject : null;
                }
            });
    }

    @Test
    public void groupAdministratorsThroughAdminGroupsCountForAllAdmins() throws Exception {
        User amy = user(sales, "amy");
        com.talbevel.llsdk6.imsapi.provider.GroupProvider gp = dir.getGroupProvider();
        com.talbevel.llsdk6.imsapi.managedobject.Group staff = gp.createGroup(sales, map("%GROUP_NAME%", "Staff"), null);
        staff.modifyObject();
        com.talbevel.llsdk6.imsapi.managedobject.Group leads = gp.createGroup(sales, map("%GROUP_NAME%", "Leads"), null);
        leads.modifyObject();
        amy.addToGroup(leads);
        // Leads becomes an admin group of Staff, so its member counts as Staff's administrator
        // only when admins through groups are included.
        staff.addAdminGroup(leads);
        Vector groups = new Vector();
        groups.add(staff);
        com.talbevel.llsdk6.imsapi.provider.SecurityProvider sp = env.getSecurityProvider();
        // ALL_ADMINS counts administrators reached through admin groups; the two-argument overload
        // below leaves them out and returns false.
        assertTrue(sp.canUserAdministerGroups(amy, groups, com.talbevel.llsdk6.imsapi.type.GroupAdministratorType.ALL_ADMINS));
        assertFalse(sp.canUserAdministerGroups(amy, groups));
    }

    @Test
    public void namingAttributesAreRequiredAndUnsetValuesStayUnsetThroughTheQueue() throws Exception {
        // A group definition built from empty properties still marks the naming attribute as
        // required and the description as optional.
        com.talbevel.llsdk6.imsimpl.directory.DirectoryObjectDefinition groups =
            new com.talbevel.llsdk6.imsimpl.directory.DirectoryObjectDefinition(ObjectType.GROUP, new Properties(), "");
        assertTrue(groups.findAttributeDefinition("%GROUP_NAME%").isRequired());
        assertFalse(groups.findAttributeDefinition("%GROUP_DESCR%").isRequired());

        // The organization is created but never stored; only its in-memory form is serialized
        // below.
        Organization org = dir.getOrganizationProvider().createOrg(dir.getRootOrganization(), map("%ORG_NAME%", "Labs"), null);
        com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection arc = new com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection();
        arc.addEntry(new com.talbevel.llsdk6.imsapi.metadata.AttributeRight("%ORG_DESCR%",
            com.talbevel.llsdk6.imsapi.type.PermissionType.READWRITE));
        // Grants read-write on %ORG_DESCR% without giving it a value.
        org.addAttributes(arc);
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        // Round-trips the object through Java serialization.
        new java.io.ObjectOutputStream(bytes).writeObject(org);
        Organization read = (Organization) new java.io.ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        String description = read.getAttribute("%ORG_DESCR%");
        // The unset description reads back as null or empty and is not added to the attribute map
        // as a key.
        assertTrue(description, description == null || description.isEmpty());
        assertFalse(read.getAttributes().containsKey("%ORG_DESCR%"));
    }

    @Test
    public void deployedRolesAndTasksAreReadBack() throws Exception {
        // Task lookup by name ignores case; the deployed name is Modify User.
        AdminTask modify = env.getAdminTaskProvider().findAdminTask("modify user");
        assertNotNull(modify);
        assertEquals("ModifyUser", modify.getTaskTag());
        assertEquals(ActionType.MODIFY, modify.getActionType());
        assertEquals(ObjectType.USER, modify.getPrimaryObjectType());
        // Lookup by tag gives the same stored task.
        assertEquals(modify.getUniqueName(), env.getAdminTaskProvider().findByTag("ModifyUser").getUniqueName());
        assertEquals(2, env.getAdminTaskProvider().getAdminTasks().size());

        AdminRole role = env.getAdminRoleProvider().findAdminRole("User Manager");
        assertEquals("Manages users", role.getRoleDescription());
        assertTrue(role.isRoleEnabled());
        Vector tasks = role.getTasks();
        assertEquals(1, tasks.size());
        assertEquals("Modify User", ((Task) tasks.get(0)).getFriendlyName());
        assertEquals(1, env.getAdminRoleProvider().getAdminRolesContainingTask(modify).size());
        // View User belongs to no role.
        assertTrue(env.getAdminRoleProvider().getAdminRolesContainingTask(env.getAdminTaskProvider().findAdminTask("View User")).isEmpty());

        // deploying again keeps the objects
        deploy(ROLES);
        // One role, not two.
        assertEquals(1, env.getAdminRoleProvider().getAdminRoles().size());
        assertNotNull(env.getAccessRoleProvider());
        assertNotNull(env.getProvisioningRoleProvider());
    }

    @Test
    public void roleMemberRunsTheRoleTasksWithinItsScope() throws Exception {
        AdminRole role = env.getAdminRoleProvider().findAdminRole("User Manager");
        // Members are users whose %USER_ID% equals boss; the scope is users in Sales and in the
        // organizations below it.
        role.createMembershipPolicy(
            "<MemberRule><AttributeFilter objecttype='USER'><Expression attribute='%USER_ID%' operator='EQUALS' value='boss'/>"
                + "</AttributeFilter></MemberRule>",
            "<ScopeRule objecttype='USER'><OrgScope><Org uniquename='" + sales.getUniqueName() + "' andlower='true'/></OrgScope>"
                + "<MatchAll/></ScopeRule>", "", "", true);
        role.modifyObject();
        // Flushes cached authorization for the environment, so the checks below see the new
        // policy.
        AuthorizationCacheManager.flushAll(env, false);

        // boss is created after the policy and becomes a member through the rule.
        User boss = user(sales, "boss");
        User clerk = user(sales, "clerk");
        User outsider = user(support, "outsider");
        AdminTask modify = env.getAdminTaskProvider().findAdminTask("Modify User");
        AdminTask view = env.getAdminTaskProvider().findAdminTask("View User");

        assertTrue(boss.isRoleMember(env.getAdminRoleProvider().findAdminRole("User Manager")));
        assertTrue(env.getSecurityProvider().canEntityPerformAdminTask(boss, modify));
        // View User is not among the role's tasks.
        assertFalse(env.getSecurityProvider().canEntityPerformAdminTask(boss, view));
        assertTrue(PolicyEngine.isInScope(env, boss, modify, clerk));
        // The outsider is in Support, outside the Sales scope.
        assertFalse(PolicyEngine.isInScope(env, boss, modify, outsider));

        assertFalse(clerk.isRoleMember(role));
        assertFalse(env.getSecurityProvider().canEntityPerformAdminTask(clerk, modify));
        // A non-member has no scope, even over a user in Sales.
        assertFalse(PolicyEngine.isInScope(env, clerk, modify, boss));
    }

    @Test
    public void configurationObjectsAndKeysAreStored() throws Exception {
        // Each provider for configuration objects is reached through the object type its class
        // reports.
        com.talbevel.llsdk6.imsimpl.provider.PasswordsProviderImpl pw = (com.talbevel.llsdk6.imsimpl.provider.PasswordsProviderImpl)
            env.getManagedObjectProvider(com.talbevel.llsdk6.imsimpl.provider.PasswordsProviderImpl.getObjectType());
        // A new environment has no stored password, so the read gives null.
        assertNull(pw.getEnvironmentPassword(env.getUniqueName()));
        pw.insertEnvironmentPassword(env.getUniqueName(), "secret-1");
        pw.updateEnvironmentPassword(env.getUniqueName(), "secret-2");
        assertEquals("secret-2", pw.getEnvironmentPassword(env.getUniqueName()));

        com.talbevel.llsdk6.imsimpl.provider.DynamicKeysProviderImpl keys = (com.talbevel.llsdk6.imsimpl.provider.DynamicKeysProviderImpl)
            env.getManagedObjectProvider(com.talbevel.llsdk6.imsimpl.provider.DynamicKeysProviderImpl.getObjectType());
        // Inserted out of order: id 200 before 100.
        keys.insertDynamicKey(env.getUniqueName(), "200", 'A', "k2");
        keys.insertDynamicKey(env.getUniqueName(), "100", 'A', "k1");
        keys.updateDynamicKey(env.getUniqueName(), "200", 'A', "k2b");
        // Read back in id order: the key for 100 first, then the updated key for 200.
        Vector<com.talbevel.llsdk6.imsimpl.DynamicKey> stored = new Vector<com.talbevel.llsdk6.imsimpl.DynamicKey>(
            keys.getEnvironmentKeys(env.getUniqueName()));
        assertEquals(2, stored.size());
        assertEquals("k1", stored.get(0).key);
        assertEquals("k2b", stored.get(1).key);

        com.talbevel.llsdk6.imsapi.policy.ApprovalPolicy policy = env.getApprovalPolicyProvider()
            .createApprovalpolicy(env.getAdminTaskProvider().findAdminTask("Modify User"), "ModifyUserEvent");
        policy.setDescription("needs approval");
        policy.modifyObject();
        assertEquals("needs approval", env.getApprovalPolicyProvider().getApprovalPolicy(policy.getPolicyTag()).getDescription());
        assertEquals(1, env.getApprovalPolicyProvider()
            .getApprovalPolicies(env.getAdminTaskProvider().findAdminTask("Modify User"), "ModifyUserEvent").size());
        // With a null task no policy is found for the event, although one exists for Modify User.
        assertTrue(env.getApprovalPolicyProvider().getApprovalPolicies(null, "ModifyUserEvent").isEmpty());
    }

    @Test
    public void deployerReadsTaskFlagsHandlersScreenConfigAndOwners() throws Exception {
        // One deployment that carries a screen, a flagged task with a handler, and owner and
        // member entries for the existing role.
        deploy("<ImsTemplate><Screen tag='Identify' definition='UserSearch' objecttype='USER'>"
            + "<Config name='NumberQuestions' value='2'/><Field group='SearchFields' attribute='%USER_ID%'/></Screen>"
            + "<AdminTask name='Self Register' tag='SelfRegister' category='Users' action='SELF CREATE' objecttype='USER'"
            + " public='true' workflowtask='true' workflowprocess='SingleStepApproval'>"
            + "<TaskHandler name='Check' classname='com.example.Check' order='3'><Property name='max' value='5'/></TaskHandler></AdminTask>"
            + "<AdminRole name='User Manager'><Owner userid='boss'/><Member userid='boss'/></AdminRole></ImsTemplate>");
        assertEquals("2", env.getScreenProvider().getScreenByTag("Identify").getLinkedDataDict("Config").get("NumberQuestions"));
        assertEquals(1, env.getScreenProvider().getScreenByTag("Identify").getScreenFields("SearchFields").size());

        AdminTask task = env.getAdminTaskProvider().findAdminTask("Self Register");
        assertTrue(task.isPublic());
        assertTrue(task.isWorkflowTask());
        assertEquals("SingleStepApproval", task.getWorkflowProcess());
        // A task deployed without the public attribute is not public.
        assertFalse(env.getAdminTaskProvider().findAdminTask("View User").isPublic());
        assertEquals(1, task.getTaskHandlerDefinitions().size());
        // Handler lookup by name ignores case: Check is found as check.
        assertEquals("com.example.Check", task.getTaskHandlerDefinition("check").getClassname());
        assertEquals(3, task.getTaskHandlerDefinition("check").getExecutionOrder());
        assertEquals("5", task.getTaskHandlerDefinition("check").getUserProperties().get("max"));

        // boss is created after the owner entry is deployed and still counts as an owner.
        User boss = user(sales, "boss");
        AdminRole role = env.getAdminRoleProvider().findAdminRole("User Manager");
        assertEquals(1, role.getOwnerPolicies().size());
        assertTrue(PolicyEngine.isOwner(env, boss, role));
        assertFalse(PolicyEngine.isOwner(env, user(sales, "clerk"), role));
        assertEquals(1, PolicyEngine.getScopeRules(env, boss, env.getAdminTaskProvider().findAdminTask("Modify User"),
            ObjectType.ACCESS_TASK, null).size());

        // deploying again adds no second handler or owner policy
        deploy("<ImsTemplate><AdminTask name='Self Register'><TaskHandler name='Check'/></AdminTask>"
            + "<AdminRole name='User Manager'><Owner userid='boss'/></AdminRole></ImsTemplate>");
        assertEquals(1, env.getAdminTaskProvider().findAdminTask("Self Register").getTaskHandlerDefinitions().size());
        assertEquals(1, env.getAdminRoleProvider().findAdminRole("User Manager").getOwnerPolicies().size());
    }

    @Test
    public void objectReadBackFromAQueueFindsItsEnvironmentAndDirectory() throws Exception {
        // Caches the environment so that a deserialized object can find it again.
        com.talbevel.llsdk6.imsimpl.utility.DirAndEnvCache.cacheEnvironment(env);
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        // try-with-resources closes the stream, which flushes it before the bytes are read.
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes)) {
            out.writeObject(user(sales, "mailed"));
        }
        User read = (User) new java.io.ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // The deserialized user gets the cached environment instance itself.
        assertSame(env, read.getImsEnvironment());
        assertEquals(dir.getUniqueName(), read.getImsDirectory().getUniqueName());
    }

    @Test
    public void pluginDefinitionsAreReadFromTheSettings() throws Exception {
        // Settings go through the same deploy path as roles; the two task handlers are listed
        // against their execution order.
        deploy("<EnvironmentSettings><WorkflowDefinition enabled='true'><Mapping event='CreateUserEvent' process='Approve'/>"
            + "</WorkflowDefinition><EmailDefinition><Event name='CreateUserEvent'/></EmailDefinition>"
            + "<LAH name='Confirm' friendlyname='Confirm Password' classname='com.example.Confirm' objecttype='USER'>"
            + "<LogicalAttribute name='ConfirmationAttributeName' attribute='|confirm|' multivalued='true'/>"
            + "<PhysicalAttribute name='PasswordAttributeName' value='%PASSWORD%'/><Property name='p' value='v'/></LAH>"
            + "<EventListener name='Audit' classname='com.example.Listener' level='CreateUserEvent'/>"
            + "<ParticipantResolver name='Managers' classname='com.example.Resolver'/>"
            + "<NotificationRule name='Owners' classname='com.example.Rule'/>"
            + "<TaskHandler name='Last' classname='com.example.Last' executionorder='2'/>"
            + "<TaskHandler name='First' classname='com.example.First' executionorder='1'><Property name='k' value='1'/></TaskHandler>"
            + "</EnvironmentSettings>");
        com.talbevel.llsdk6.imsapi.provider.EnvironmentSettingsProvider esp = env.getEnvironmentSettingsProvider();
        assertEquals("Approve", esp.getWorkflowDefinition().getMappings().get("CreateUserEvent"));
        assertEquals(1, esp.getEmailDefinition().getEvents().size());

        assertEquals(1, esp.getLogicalAttributeHandlerDefinitions().size());
        // A handler definition is found by its friendly name in any case, or by its name.
        com.talbevel.llsdk6.imsapi.metadata.LogicalAttributeHandlerDefinition lah = esp.getLogicalAttributeHandlerDefinition("confirm password");
        assertEquals("com.example.Confirm", esp.getLogicalAttributeHandlerDefinition("Confirm").getClassname());
        assertEquals(ObjectType.USER, lah.getHandledObjectType());
        com.talbevel.llsdk6.imsapi.metadata.LogicalAttributeDefinition la =
            (com.talbevel.llsdk6.imsapi.metadata.LogicalAttributeDefinition) lah.getLogicalAttributes().get(0);
        assertEquals("|confirm|", la.getAttribute());
        assertTrue(la.isMultiValued());
        assertEquals("%PASSWORD%", lah.getPhysicalAttributes().get("PasswordAttributeName"));
        assertEquals("v", lah.getUserProperties().get("p"));
        // A missing definition throws NoSuchObjectException rather than returning null.
        try {
            esp.getLogicalAttributeHandlerDefinition("Missing");
            fail();
        } catch (com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException expected) {
        }

        // definitions made blank or copied are stored under their friendly names
        esp.createLAHDefinition("", "Made", "com.example.Made", ObjectType.USER, new Vector(), new Hashtable(), new Hashtable())
            .modifyObject();
        com.talbevel.llsdk6.imsapi.metadata.LogicalAttributeHandlerDefinition copy =
            (com.talbevel.llsdk6.imsapi.metadata.LogicalAttributeHandlerDefinition) lah.createCopyAsNew();
        // The copy keeps the class name of Confirm, as the lookup under Copied shows.
        copy.setFriendlyName("Copied");
        copy.modifyObject();
        // Confirm, Made and Copied.
        assertEquals(3, esp.getLogicalAttributeHandlerDefinitions().size());
        assertEquals("com.example.Confirm", esp.getLogicalAttributeHandlerDefinition("Copied").getClassname());
        // Copying adds no logical attribute to the original.
        assertEquals(1, esp.getLogicalAttributeHandlerDefinition("Confirm").getLogicalAttributes().size());

        com.talbevel.llsdk6.imsapi.metadata.EventListenerDefinition listener =
            (com.talbevel.llsdk6.imsapi.metadata.EventListenerDefinition) esp.getEventListenerDefinitions().get(0);
        assertEquals("CreateUserEvent", listener.getListenerLevel());
        assertEquals("Managers", ((com.talbevel.llsdk6.imsapi.metadata.ParticipantResolverDefinition)
            esp.getParticipantResolverDefinitions().get(0)).getFriendlyName());
        assertEquals("com.example.Rule", ((com.talbevel.llsdk6.imsapi.metadata.NotificationRuleDefinition)
            esp.getNotificationRuleDefinitions().get(0)).getClassname());
        Vector handlers = esp.getTaskHandlerDefinitions();
        assertEquals(2, handlers.size());
        // First comes before Last because handlers are ordered by execution order, not by their
        // place in the XML.
        com.talbevel.llsdk6.imsapi.metadata.TaskHandlerDefinition first = (com.talbevel.llsdk6.imsapi.metadata.TaskHandlerDefinition) handlers.get(0);
        assertEquals("com.example.First", first.getClassname());
        assertEquals("1", first.getUserProperties().get("k"));
    }

    @Test
    public void aSettingsBackupRestoresEveryDefinition() throws Exception {
        deploy("<EnvironmentSettings><WorkflowDefinition enabled='true'><Mapping event='CreateUserEvent' process='Approve'/>"
            + "</WorkflowDefinition><LAH name='Confirm' classname='com.example.Confirm' objecttype='USER'>"
            + "<LogicalAttribute name='c' attribute='|confirm|'/><Property name='p' value='v'/></LAH>"
            + "<EventListener name='Audit' classname='com.example.Listener' level='CreateUserEvent'/>"
            + "<TaskHandler name='First' classname='com.example.First' executionorder='1'/></EnvironmentSettings>");
        com.talbevel.llsdk6.imsimpl.provider.EnvironmentSettingsProviderImpl esp =
            (com.talbevel.llsdk6.imsimpl.provider.EnvironmentSettingsProviderImpl) env.getEnvironmentSettingsProvider();
        java.util.Map<String, Properties> stored = new java.util.HashMap<String, Properties>();
        // Keeps the Properties of each stored definition by name to compare after the restore;
        // four names are stored.
        for (String name : esp.getDefinitionNames())
            stored.put(name, esp.getDefinition(name));
        assertEquals(4, stored.size());

        ObjectModelManager backup = new ObjectModelManager();
        // Exports the environment settings as XML to serve as the backup.
        backup.add(com.talbevel.imsconfig.model.environment.settings.EnvironmentSettingsObjectModel.loadEnvironmentSettings(env));
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        backup.export(out);
        // restored into the environment with its definitions deleted
        for (String name : stored.keySet())
            esp.setDefinition(name, new Properties());
        // The restore goes through deploy, so the export must be a document that deploy reads.
        deploy(out.toString("UTF-8"));
        for (String name : stored.keySet())
            assertEquals(name, stored.get(name), esp.getDefinition(name));
    }
}
