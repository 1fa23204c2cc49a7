/*
 * Resolves the environment that a roles or settings model applies to: ImsConfig.parse sets the
 * name of the environment file that named the model, and subclasses call getEnvironment from
 * apply.
 */
package com.talbevel.imsconfig.model.environment;

import com.talbevel.imsconfig.ImsConfig;
import com.talbevel.imsconfig.model.ObjectModel;
import com.talbevel.llsdk6.imsapi.ImsApi;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;

import org.xml.sax.Attributes;

/**
 * A file that belongs to one environment (roles or settings): the environment whose file
 * named it, or else the working object.
 */
public abstract class EnvironmentScopedModel extends ObjectModel
{
    private String m_environmentName;

    protected EnvironmentScopedModel(String name, Attributes attributes)
    {
        super(name, attributes);
    }

    public void setEnvironmentName(String environmentName)
    {
        m_environmentName = environmentName;
    }

    /**
     * A set name wins: if the lookup finds nothing, this throws instead of falling back to the
     * working object; with neither a name nor a working environment, the message reads
     * "environment null not found".
     */
    protected ImsEnvironment getEnvironment(ImsApi api, ImsConfig config) throws Exception
    {
        ImsEnvironment env = null;
        if (m_environmentName != null)
            env = api.findImsEnvironment(m_environmentName);
        else if (config.getWorkingObject() instanceof ImsEnvironment)
            env = (ImsEnvironment) config.getWorkingObject();
        if (env == null)
            throw new Exception(getName() + ": environment " + m_environmentName + " not found");
        return env;
    }
}
