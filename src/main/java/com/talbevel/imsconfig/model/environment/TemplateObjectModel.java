package com.talbevel.imsconfig.model.environment;

import com.talbevel.imsconfig.ImsConfig;
import com.talbevel.imsconfig.model.ObjectModel;
import com.talbevel.imsconfig.model.ObjectModelManager;
import com.talbevel.llsdk6.imsapi.ImsApi;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.managedobject.Role;
import com.talbevel.llsdk6.imsapi.managedobject.SmsConfiguration;
import com.talbevel.llsdk6.imsapi.managedobject.Task;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.metadata.Screen;
import com.talbevel.llsdk6.imsapi.metadata.Tab;
import com.talbevel.llsdk6.imsapi.policy.Policy;
import com.talbevel.llsdk6.imsapi.policy.rule.MemberRule;
import com.talbevel.llsdk6.imsapi.policy.rule.ScopeRule;
import com.talbevel.llsdk6.imsapi.policy.rule.TriggerRule;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.AttributeExpression;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.MatchAll;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.UserFilter;
import com.talbevel.llsdk6.imsapi.provider.UserProvider;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.AttributeValidationRuleType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.OperatorType;
import com.talbevel.llsdk6.imsimpl.provider.JDBCObjectProviderBase;
import com.talbevel.llsdk6.imsimpl.provider.JDBCObjectProviderBase.JDBCObject;
import com.talbevel.llsdk6.imsimpl.utility.DirAndEnvCache;
import com.talbevel.llsdk6.imsimpl.utility.DirAndEnvCacheNotifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * A roles file: &lt;ImsTemplate&gt; holding, in the order they are applied,
 * &lt;Screen tag="" name="" definition="" objecttype=""&gt; with &lt;Field group="" name=""
 * attribute="" permission="" logical=""/&gt; for each field of a group (SearchFields, ResultFields,
 * Fields), kept in the environment's linked data section "Screen.&lt;tag&gt;", and a &lt;Config
 * name="" value=""/&gt; for each setting of the screen's configuration (section
 * "Screen.&lt;tag&gt;.Config");
 * &lt;AdminTask name="" tag="" description="" category="" action="" objecttype="" webservice=""
 * public="" workflowtask="" workflowprocess="" auditable="" searchscreen=""&gt; with a &lt;Tab tag=""
 * tabdefinition="" order=""&gt; for each of its tabs, holding a &lt;Config name="" value=""/&gt; for
 * each setting of the tab's configuration (a profile tab's "Screen": the tag of the screen it
 * shows), and a &lt;TaskHandler name="" description="" classname="" scripttype="" script=""
 * order=""&gt; for each of its business logic task handlers, holding a &lt;Property name=""
 * value=""/&gt; for each of the handler's user properties;
 * &lt;AdminRole name="" description="" enabled="" assignable="" adminassignable=""&gt; and
 * &lt;AccessRole ...&gt; with a &lt;Task name=""/&gt; for each task of the role, a
 * &lt;Member userid="" password=""/&gt; for each member: the user with that id in the
 * environment's directory (created in its root organization when missing; the password is set
 * when given), matched by a membership policy that names the user and whose scope is all users,
 * groups, organizations and access tasks, and an &lt;Owner userid=""/&gt; for each owner, matched
 * by an owner policy that names the user. Objects that exist already are kept (a task takes the
 * file's flags and search screen); the tasks, tabs, handlers and policies they lack are added.
 */
public class TemplateObjectModel extends EnvironmentScopedModel
{
    public static final String ELEMENT = "ImsTemplate";

    public TemplateObjectModel(Attributes attributes)
    {
        super(ELEMENT, attributes);
    }

    /**
     * The model of an environment's admin tasks, admin roles and access roles, for a backup.
     */
    public static TemplateObjectModel loadTemplateObjectModel(ImsEnvironment env) throws Exception
    {
        TemplateObjectModel model = new TemplateObjectModel(new AttributesImpl());
        for (Iterator it = env.getAdminTaskProvider().getAdminTasks().iterator(); it.hasNext();)
        {
            AdminTask task = (AdminTask) it.next();
            ObjectModel t = new ObjectModel("AdminTask", new AttributesImpl());
            t.setAttribute("name", task.getFriendlyName());
            t.setAttribute("tag", task.getTaskTag());
            t.setAttribute("description", task.getTaskDescription());
            t.setAttribute("category", task.getTaskCategory());
            t.setAttribute("action", task.getActionType().getFriendlyName());
            t.setAttribute("objecttype", task.getPrimaryObjectType().getFriendlyName());
            t.setAttribute("webservice", String.valueOf(task.isWebserviceTask()));
            if (task.getPrimarySearchScreen() != null)
                t.setAttribute("searchscreen", task.getPrimarySearchScreen().getTag());
            for (Iterator tabs = task.getTabs().iterator(); tabs.hasNext();)
            {
                Tab tab = (Tab) tabs.next();
                ObjectModel tm = new ObjectModel("Tab", new AttributesImpl());
                tm.setAttribute("tag", tab.getTag());
                if (tab.getTabDefinition() != null)
                    tm.setAttribute("tabdefinition", tab.getTabDefinition().getTag());
                tm.setAttribute("order", String.valueOf(tab.getExecutionOrder()));
                for (Iterator c = tab.getLinkedDataDict("Config").entrySet().iterator(); c.hasNext();)
                {
                    Map.Entry e = (Map.Entry) c.next();
                    ObjectModel cm = new ObjectModel("Config", new AttributesImpl());
                    cm.setAttribute("name", String.valueOf(e.getKey()));
                    cm.setAttribute("value", String.valueOf(e.getValue()));
                    tm.addChild(cm);
                }
                t.addChild(tm);
            }
            model.addChild(t);
        }
        addRoles(model, "AdminRole", env.getAdminRoleProvider().getAdminRoles());
        addRoles(model, "AccessRole", env.getAccessRoleProvider().getAccessRoles());
        return model;
    }

    private static void addRoles(TemplateObjectModel model, String element, List roles) throws Exception
    {
        for (Iterator it = roles.iterator(); it.hasNext();)
        {
            Role role = (Role) it.next();
            ObjectModel r = new ObjectModel(element, new AttributesImpl());
            r.setAttribute("name", role.getFriendlyName());
            r.setAttribute("description", role.getRoleDescription());
            r.setAttribute("enabled", String.valueOf(role.isRoleEnabled()));
            r.setAttribute("assignable", String.valueOf(role.isRoleAssignable()));
            r.setAttribute("adminassignable", String.valueOf(role.isRoleAdminAssignable()));
            for (Iterator tasks = role.getTasks().iterator(); tasks.hasNext();)
            {
                ObjectModel t = new ObjectModel("Task", new AttributesImpl());
                t.setAttribute("name", ((Task) tasks.next()).getFriendlyName());
                r.addChild(t);
            }
            model.addChild(r);
        }
    }

    public void apply(ImsApi api, ImsConfig config, ObjectModelManager mgr) throws Exception
    {
        ImsEnvironment env = getEnvironment(api, config);
        for (ObjectModel child : getChildren())
        {
            String name = child.getAttribute("name");
            if ("Screen".equals(child.getName()))
            {
                name = child.getAttribute("tag");
                createScreen(env, child);
            }
            else if ("AdminTask".equals(child.getName()))
            {
                AdminTask task = env.getAdminTaskProvider().findAdminTask(name);
                if (task == null)
                    task = env.getAdminTaskProvider().createAdminTask(name, child.getAttribute("tag"),
                        child.getAttribute("description"), child.getAttribute("category"),
                        ActionType.fromString(child.getAttribute("action")),
                        ObjectType.fromString(child.getAttribute("objecttype")));
                configureTask(env, task, child);
            }
            else if ("AdminRole".equals(child.getName()))
            {
                Role role = env.getAdminRoleProvider().findAdminRole(name);
                if (role == null)
                    role = env.getAdminRoleProvider().createAdminRole(name, child.getAttribute("description"),
                        child.getBooleanAttribute("enabled", true), child.getBooleanAttribute("assignable", true),
                        child.getBooleanAttribute("adminassignable", true));
                addTasks(env, role, child, true);
                addMembers(env, role, child);
                addOwners(role, child);
            }
            else if ("AccessRole".equals(child.getName()))
            {
                Role role = env.getAccessRoleProvider().findAccessRole(name);
                if (role == null)
                    role = env.getAccessRoleProvider().createAccessRole(name, child.getAttribute("description"),
                        child.getBooleanAttribute("enabled", true), child.getBooleanAttribute("assignable", true),
                        child.getBooleanAttribute("adminassignable", true));
                addTasks(env, role, child, false);
                addMembers(env, role, child);
                addOwners(role, child);
            }
            else if ("SmsConfiguration".equals(child.getName()))
            {
                // a stored SMS gateway configuration (name, smsapigateway, smsconfig), as SmsConfigHelper reads it
                JDBCObjectProviderBase<?> smsConfigs =
                    (JDBCObjectProviderBase<?>) env.getManagedObjectProvider(SmsConfiguration.SMS_CONFIGURATION);
                if (smsConfigs.findManagedObjectByUniqueAttribute(JDBCObject.ATTR_NAME, name, null) == null)
                    smsConfigs.createManagedObject(child.toProperties(), null).modifyObject();
            }
            else
            {
                throw new Exception("Unknown element " + child.getName() + " in " + ELEMENT);
            }
            config.log("  " + child.getName() + " " + name);
        }
    }

    private void addTasks(ImsEnvironment env, Role role, ObjectModel roleModel, boolean adminTasks) throws Exception
    {
        List<String> present = new ArrayList<String>();
        for (Iterator it = role.getTasks().iterator(); it.hasNext();)
            present.add(((Task) it.next()).getFriendlyName());
        List<Task> tasks = new ArrayList<Task>();
        for (ObjectModel t : roleModel.getChildren())
        {
            String name = t.getAttribute("name");
            if (!"Task".equals(t.getName()) || present.contains(name))
                continue;
            Task task = adminTasks ? env.getAdminTaskProvider().findAdminTask(name)
                : env.getAccessTaskProvider().findAccessTask(name);
            if (task == null)
                throw new Exception("Role " + role.getFriendlyName() + ": task " + name + " not found");
            tasks.add(task);
        }
        if (!tasks.isEmpty())
        {
            role.addTasks(tasks.toArray(new Task[tasks.size()]));
            role.modifyObject();
        }
    }

    /** Stores the screen in the environment's linked data section "Screen.&lt;tag&gt;"; the other servers flush it. */
    private void createScreen(ImsEnvironment env, ObjectModel screen) throws Exception
    {
        PropertyDict dict = env.getLinkedDataDict("Screen." + screen.getAttribute("tag"));
        dict.clear();
        dict.put("name", screen.getAttribute("name") == null ? screen.getAttribute("tag") : screen.getAttribute("name"));
        dict.put("definition", screen.getAttribute("definition"));
        dict.put("objecttype", screen.getAttribute("objecttype"));
        PropertyDict config = env.getLinkedDataDict("Screen." + screen.getAttribute("tag") + ".Config");
        config.clear();
        readConfig(screen, config);
        Map<String, Integer> count = new HashMap<String, Integer>();
        for (ObjectModel f : screen.getChildren())
        {
            if ("Config".equals(f.getName()))
                continue;
            String group = f.getAttribute("group");
            int n = count.containsKey(group) ? count.get(group) + 1 : 1;
            count.put(group, n);
            String key = group + "." + n + ".";
            dict.put(key + "name", f.getAttribute("name") == null ? f.getAttribute("attribute") : f.getAttribute("name"));
            dict.put(key + "attribute", f.getAttribute("attribute"));
            dict.put(key + "permission", f.getAttribute("permission") == null ? "READONLY" : f.getAttribute("permission"));
            dict.put(key + "logical", String.valueOf(f.getBooleanAttribute("logical", false)));
        }
        env.setLinkedDataDict(dict);
        env.setLinkedDataDict(config);
        env.modifyObject();
        for (DirAndEnvCacheNotifier n : DirAndEnvCache.getNotifiers())
            n.invalidateScreen(env.getUniqueName(), screen.getAttribute("tag"));
    }

    /** Puts the value of each &lt;Config name="" value=""/&gt; child into the dictionary. */
    private static void readConfig(ObjectModel parent, PropertyDict config)
    {
        for (ObjectModel c : parent.getChildren())
            if ("Config".equals(c.getName()))
                config.put(c.getAttribute("name"), c.getAttribute("value"));
    }

    /**
     * Sets the task's web service, public and workflow flags, workflow process and search screen,
     * and creates the tabs and task handlers it lacks.
     */
    private void configureTask(ImsEnvironment env, AdminTask task, ObjectModel taskModel) throws Exception
    {
        task.setWebserviceTask(taskModel.getBooleanAttribute("webservice", task.isWebserviceTask()));
        task.setPublic(taskModel.getBooleanAttribute("public", task.isPublic()));
        task.setWorkflowTaskFlag(taskModel.getBooleanAttribute("workflowtask", task.isWorkflowTask()));
        if (taskModel.getAttribute("workflowprocess") != null)
            task.setAttribute("workflowprocess", taskModel.getAttribute("workflowprocess"));
        if (taskModel.getAttribute("auditable") != null || task.getAttribute("auditable") == null)
            task.setAuditable(taskModel.getBooleanAttribute("auditable", true)); // kept unless the file says; a new task is audited
        String screenTag = taskModel.getAttribute("searchscreen");
        if (screenTag != null)
        {
            Screen screen = env.getScreenProvider().getScreenByTag(screenTag);
            if (screen == null)
                throw new Exception("Task " + task.getFriendlyName() + ": screen " + screenTag + " not found");
            task.setPrimarySearchScreen(screen);
        }
        task.modifyObject();
        for (ObjectModel t : taskModel.getChildren())
        {
            if ("TaskHandler".equals(t.getName()) && task.getTaskHandlerDefinition(t.getAttribute("name")) == null)
                createTaskHandler(task, t);
            if (!"Tab".equals(t.getName()) || task.getTab(t.getAttribute("tag")) != null)
                continue;
            String order = t.getAttribute("order");
            Tab tab = task.createTab(t.getAttribute("tag"), t.getAttribute("tabdefinition"),
                order == null ? null : Integer.valueOf(order.trim()));
            PropertyDict config = tab.getLinkedDataDict("Config");
            readConfig(t, config);
            tab.setLinkedDataDict(config);
            tab.modifyObject();
        }
    }

    /** Stores the business logic task handler of the task with the user properties it holds. */
    private void createTaskHandler(AdminTask task, ObjectModel handler) throws Exception
    {
        Hashtable properties = new Hashtable();
        for (ObjectModel p : handler.getChildren())
            if ("Property".equals(p.getName()))
                properties.put(p.getAttribute("name"), p.getAttribute("value"));
        String order = handler.getAttribute("order");
        task.createTaskHandlerDefinition(handler.getAttribute("name"), handler.getAttribute("description"),
            handler.getAttribute("classname"), AttributeValidationRuleType.fromString(handler.getAttribute("scripttype")),
            handler.getAttribute("script"), order == null ? task.getTaskHandlerDefinitions().size() : Integer.parseInt(order.trim()),
            properties).modifyObject();
    }

    /**
     * Makes each member a user of the environment's directory with the given password and e-mail
     * address, and a member of the role through a membership policy that names the user's id.
     */
    private void addMembers(ImsEnvironment env, Role role, ObjectModel roleModel) throws Exception
    {
        for (ObjectModel m : roleModel.getChildren())
        {
            if (!"Member".equals(m.getName()))
                continue;
            String userId = m.getAttribute("userid");
            User user = directoryUser(env, userId);
            if (m.getAttribute("password") != null)
                user.setAttribute("%PASSWORD%", m.getAttribute("password"));
            if (m.getAttribute("email") != null)
                user.setAttribute("%EMAIL%", m.getAttribute("email"));
            user.modifyObject();

            MemberRule rule = userRule(userId);
            if (!holdsRule(role.getMembershipPolicies(), rule))
            {
                role.createMembershipPolicy(rule.marshall(), new ScopeRule(MatchAll.MATCH_ALL, ObjectType.USER).marshall(),
                    new ScopeRule(MatchAll.MATCH_ALL, ObjectType.GROUP).marshall(),
                    new ScopeRule(MatchAll.MATCH_ALL, ObjectType.ORG).marshall(),
                    new ScopeRule(MatchAll.MATCH_ALL, ObjectType.ACCESS_TASK).marshall(), false);
                role.modifyObject();
            }
        }
    }

    /** The user with the id in the environment's directory, created in its root organization when missing. */
    static User directoryUser(ImsEnvironment env, String userId) throws Exception
    {
        UserProvider users = env.getImsDirectory().getUserProvider();
        try
        {
            return users.findUser(userId, null);
        }
        catch (NoSuchObjectException e)
        {
            Hashtable props = new Hashtable();
            props.put("%USER_ID%", userId);
            return users.createUser(env.getImsDirectory().getRootOrganization(), props, null);
        }
    }

    /** True when one of the policies has the rule. */
    private static boolean holdsRule(List policies, MemberRule rule)
    {
        for (Iterator it = policies.iterator(); it.hasNext();)
        {
            TriggerRule r = ((Policy) it.next()).getTriggerRule();
            if (r != null && rule.marshall().equals(r.marshall()))
                return true;
        }
        return false;
    }

    /** The member rule that names the user's id. */
    private static MemberRule userRule(String userId)
    {
        return new MemberRule(new UserFilter(new AttributeExpression("%USER_ID%", OperatorType.EQUALS, userId)), null);
    }

    /** Gives the role an owner policy naming each owner's user id that no owner policy of the role names. */
    private void addOwners(Role role, ObjectModel roleModel) throws Exception
    {
        for (ObjectModel o : roleModel.getChildren())
        {
            if (!"Owner".equals(o.getName()))
                continue;
            MemberRule rule = userRule(o.getAttribute("userid"));
            if (!holdsRule(role.getOwnerPolicies(), rule))
            {
                role.createOwnerPolicy(rule);
                role.modifyObject();
            }
        }
    }
}
