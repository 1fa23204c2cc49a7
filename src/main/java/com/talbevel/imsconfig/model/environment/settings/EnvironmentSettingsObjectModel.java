package com.talbevel.imsconfig.model.environment.settings;

import com.talbevel.imsconfig.ImsConfig;
import com.talbevel.imsconfig.model.ObjectModel;
import com.talbevel.imsconfig.model.ObjectModelManager;
import com.talbevel.imsconfig.model.environment.EnvironmentScopedModel;
import com.talbevel.llsdk6.imsapi.ImsApi;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.metadata.WebServiceDefinition;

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
     * The model of an environment's settings, for a backup.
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
            model.addChild(def);
        }
        return model;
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
