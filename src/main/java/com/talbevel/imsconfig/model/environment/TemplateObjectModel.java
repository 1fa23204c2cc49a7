package com.talbevel.imsconfig.model.environment;

import com.talbevel.imsconfig.ImsConfig;
import com.talbevel.imsconfig.model.ObjectModel;
import com.talbevel.imsconfig.model.ObjectModelManager;
import com.talbevel.llsdk6.imsapi.ImsApi;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.managedobject.Role;
import com.talbevel.llsdk6.imsapi.managedobject.Task;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * A roles file: &lt;ImsTemplate&gt; holding
 * &lt;AdminTask name="" tag="" description="" category="" action="" objecttype=""/&gt;,
 * &lt;AdminRole name="" description="" enabled="" assignable="" adminassignable=""&gt; and
 * &lt;AccessRole ...&gt; with a &lt;Task name=""/&gt; for each task of the role. Objects that
 * exist already are kept; the tasks a role lacks are added to it.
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
            if ("AdminTask".equals(child.getName()))
            {
                if (env.getAdminTaskProvider().findAdminTask(name) == null)
                    env.getAdminTaskProvider().createAdminTask(name, child.getAttribute("tag"),
                        child.getAttribute("description"), child.getAttribute("category"),
                        ActionType.fromString(child.getAttribute("action")),
                        ObjectType.fromString(child.getAttribute("objecttype")));
            }
            else if ("AdminRole".equals(child.getName()))
            {
                Role role = env.getAdminRoleProvider().findAdminRole(name);
                if (role == null)
                    role = env.getAdminRoleProvider().createAdminRole(name, child.getAttribute("description"),
                        child.getBooleanAttribute("enabled", true), child.getBooleanAttribute("assignable", true),
                        child.getBooleanAttribute("adminassignable", true));
                addTasks(env, role, child, true);
            }
            else if ("AccessRole".equals(child.getName()))
            {
                Role role = env.getAccessRoleProvider().findAccessRole(name);
                if (role == null)
                    role = env.getAccessRoleProvider().createAccessRole(name, child.getAttribute("description"),
                        child.getBooleanAttribute("enabled", true), child.getBooleanAttribute("assignable", true),
                        child.getBooleanAttribute("adminassignable", true));
                addTasks(env, role, child, false);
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
}
