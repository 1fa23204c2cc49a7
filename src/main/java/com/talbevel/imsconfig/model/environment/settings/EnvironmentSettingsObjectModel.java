package com.talbevel.imsconfig.model.environment.settings;

import com.talbevel.imsconfig.ImsConfig;
import com.talbevel.imsconfig.model.ObjectModel;
import com.talbevel.imsconfig.model.ObjectModelManager;
import com.talbevel.imsconfig.model.environment.EnvironmentScopedModel;
import com.talbevel.llsdk6.imsapi.ImsApi;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.metadata.WebServiceDefinition;
import com.talbevel.llsdk6.imsimpl.provider.EnvironmentSettingsProviderImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * A settings file: &lt;EnvironmentSettings&gt; with one element per settings definition, named
 * after it, whose attributes are the definition's values, for example
 * &lt;WebServiceDefinition enabled="true" wsdlgeneration="true"/&gt;, and whose child elements are
 * its lists (Mapping, Property, ...); a definition of which the environment holds several (LAH,
 * EventListener, ParticipantResolver, NotificationRule, TaskHandler) is named by its name attribute.
 */
public class EnvironmentSettingsObjectModel extends EnvironmentScopedModel
{
    public static final String ELEMENT = "EnvironmentSettings";

    public EnvironmentSettingsObjectModel(Attributes attributes)
    {
        super(ELEMENT, attributes);
    }

    /**
     * The model of an environment's settings, for a backup: the web service definition, and each
     * other stored definition as the element that apply() stores again under the same name.
     */
    public static EnvironmentSettingsObjectModel loadEnvironmentSettings(ImsEnvironment env) throws Exception
    {
        EnvironmentSettingsObjectModel model = new EnvironmentSettingsObjectModel(new AttributesImpl());
        WebServiceDefinition ws = env.getEnvironmentSettingsProvider().getWebServiceDefinition();
        if (ws != null)
        {
            ObjectModel def = new ObjectModel("WebServiceDefinition", new AttributesImpl());
            def.setAttribute("enabled", String.valueOf(ws.isEnabled()));
            def.setAttribute("wsdlgeneration", String.valueOf(ws.isWSDLGenerationEnabled()));
            def.setAttribute("exceptionnoitems", String.valueOf(ws.isExceptionNoItemsEnabled()));
            def.setAttribute("useadminid", String.valueOf(ws.useAdminId()));
            def.setAttribute("requireadminpassword", String.valueOf(ws.requireAdminPassword()));
            def.setAttribute("whitelist", ws.getWhiteList());
            def.setAttribute("authenticationtype", ws.getTypeOfAuthentication().name());
            def.setAttribute("removeexceptiondetails", String.valueOf(ws.isRemoveExceptionDetailsEnabled()));
            def.setAttribute("wsiformat", String.valueOf(ws.isWSIFormatEnabled()));
            model.addChild(def);
        }
        EnvironmentSettingsProviderImpl settings = (EnvironmentSettingsProviderImpl) env.getEnvironmentSettingsProvider();
        for (String name : settings.getDefinitionNames())
        {
            Properties props = settings.getDefinition(name);
            if ("WebServiceDefinition".equals(name) || props.isEmpty())
                continue;
            ObjectModel def = new ObjectModel(name.indexOf('.') < 0 ? name : name.substring(0, name.indexOf('.')), new AttributesImpl());
            for (String key : props.stringPropertyNames())
                setProperty(def, key, props.getProperty(key));
            if (name.indexOf('.') >= 0)
                def.setAttribute("name", name.substring(name.indexOf('.') + 1));
            model.addChild(def);
        }
        return model;
    }

    /**
     * Sets a flat value of toProperties(true) on the element: "Child.i.rest" on its i-th Child
     * element (added when missing), "Child.i" as that child's text, any other key as an attribute.
     */
    private static void setProperty(ObjectModel element, String key, String value)
    {
        String[] parts = key.split("\\.", 3);
        if (parts.length == 1 || !parts[1].matches("\\d+"))
        {
            element.setAttribute(key, value);
            return;
        }
        List<ObjectModel> same = new ArrayList<ObjectModel>();
        for (ObjectModel child : element.getChildren())
            if (child.getName().equals(parts[0]))
                same.add(child);
        for (int i = same.size(); i <= Integer.parseInt(parts[1]); i++)
        {
            same.add(new ObjectModel(parts[0], new AttributesImpl()));
            element.addChild(same.get(i));
        }
        if (parts.length == 2)
            same.get(Integer.parseInt(parts[1])).setText(value);
        else
            setProperty(same.get(Integer.parseInt(parts[1])), parts[2], value);
    }

    /**
     * Each definition's values are stored through the environment's settings provider, under
     * "&lt;element&gt;" or, when it has a name, "&lt;element&gt;.&lt;name&gt;". The workflow
     * definition's mappings are event-level ones, recorded as the Global Workflow task records them.
     */
    public void apply(ImsApi api, ImsConfig config, ObjectModelManager mgr) throws Exception
    {
        ImsEnvironment env = getEnvironment(api, config);
        for (ObjectModel def : getChildren())
        {
            String name = def.getAttribute("name") == null ? def.getName() : def.getName() + "." + def.getAttribute("name");
            env.getEnvironmentSettingsProvider().setDefinition(name, def.toProperties(true));
            config.log("  " + def.getName());
            if ("WorkflowDefinition".equals(def.getName()))
                recordWorkflowTypes(env, def);
        }
    }

    private static void recordWorkflowTypes(ImsEnvironment env, ObjectModel def) throws Exception
    {
        PropertyDict dict = env.getLinkedDataDict("Workflow.Properties");
        for (ObjectModel mapping : def.getChildren())
            dict.put(mapping.getAttribute("event") + ".selectedWorkFlowType", (Object) "eventLevelWorkflowType");
        env.setLinkedDataDict(dict);
        env.modifyObject();
    }
}
