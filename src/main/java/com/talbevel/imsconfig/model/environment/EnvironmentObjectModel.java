package com.talbevel.imsconfig.model.environment;

import com.talbevel.imsconfig.ImsConfig;
import com.talbevel.imsconfig.model.ObjectModel;
import com.talbevel.imsconfig.model.ObjectModelManager;
import com.talbevel.llsdk6.imsapi.ImsApi;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;

import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * An environment file: &lt;ImsEnvironment name="" alias="" publicalias="" baseurl=""
 * directory="" provisioningdirectory="" publicuser="" version="" imstemplatefile="" envsettingsfile=""&gt;.
 * Applying it creates the environment, or replaces an existing one when overwrite is set; the
 * public user (whom public tasks run as) is created in the directory when missing.
 */
public class EnvironmentObjectModel extends ObjectModel
{
    public static final String ELEMENT = "ImsEnvironment";
    public static final String NAME = "name";
    /** Attribute naming the roles file. */
    public static final String TEMPLATE_FILE = "imstemplatefile";
    /** Attribute naming the settings file. */
    public static final String SETTINGS_FILE = "envsettingsfile";

    public EnvironmentObjectModel(Attributes attributes)
    {
        super(ELEMENT, attributes);
    }

    /**
     * The model of an existing environment, for a backup.
     */
    public static EnvironmentObjectModel loadEnvironment(ImsEnvironment env) throws Exception
    {
        EnvironmentObjectModel model = new EnvironmentObjectModel(new AttributesImpl());
        model.setAttribute(NAME, env.getFriendlyName());
        model.setAttribute("alias", env.getAlias());
        model.setAttribute("publicalias", env.getPublicAlias());
        if (env.getBaseURL() != null)
            model.setAttribute("baseurl", env.getBaseURL().toString());
        if (env.getVersion() != null)
            model.setAttribute("version", env.getVersion().toString());
        if (env.getImsDirectory() != null)
            model.setAttribute("directory", env.getImsDirectory().getFriendlyName());
        if (env.getProvisioningDirectory() != null)
            model.setAttribute("provisioningdirectory", env.getProvisioningDirectory().getFriendlyName());
        return model;
    }

    public void apply(ImsApi api, ImsConfig config, ObjectModelManager mgr) throws Exception
    {
        String name = getAttribute(NAME);
        ImsEnvironment existing = config.getWorkingObject() instanceof ImsEnvironment
            ? (ImsEnvironment) config.getWorkingObject() : api.findImsEnvironment(name);
        if (existing != null && !config.isOverwrite())
            throw new Exception("Environment " + name + " already exists");
        Properties props = toProperties();
        props.remove(TEMPLATE_FILE);
        props.remove(SETTINGS_FILE);
        ImsEnvironment env = api.createImsEnvironment(name, props);
        if (props.getProperty("publicuser") != null)
            TemplateObjectModel.directoryUser(env, props.getProperty("publicuser")).modifyObject();
    }
}
