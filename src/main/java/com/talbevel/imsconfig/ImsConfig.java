package com.talbevel.imsconfig;

import com.talbevel.imsconfig.model.ObjectModel;
import com.talbevel.imsconfig.model.ObjectModelManager;
import com.talbevel.imsconfig.model.environment.EnvironmentObjectModel;
import com.talbevel.imsconfig.model.environment.TemplateObjectModel;
import com.talbevel.imsconfig.model.environment.settings.EnvironmentSettingsObjectModel;
import com.talbevel.imsconfig.parser.InputFileParser;
import com.talbevel.imsconfig.parser.InputFileParserFactory;
import com.talbevel.llsdk6.imsapi.ImsApi;
import com.talbevel.llsdk6.imsimpl.ImsApiFactory;
import com.talbevel.sdk.apiutil.SmApiSession;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Hashtable;

import org.xml.sax.InputSource;

/**
 * Reads the directory, environment, roles and settings files that deploy an environment
 * (parse) and applies them to the policy store (config). An environment file names its roles
 * and settings files in its imstemplatefile and envsettingsfile attributes; they are read
 * with it.
 */
public class ImsConfig
{
    private boolean m_verbose = false;
    private boolean m_overwrite = false;
    private Object m_workingObject = null;
    private ClassLoader m_classLoader = null;
    private InputFileParserFactory m_parserFactory = null;
    private PrintWriter m_log = null;

    /** Progress is written to the output stream. */
    public void setVerbose(boolean verbose)
    {
        m_verbose = verbose;
    }

    /** Objects that already exist are replaced by the file's contents instead of failing. */
    public void setOverwrite(boolean overwrite)
    {
        m_overwrite = overwrite;
    }

    public boolean isOverwrite()
    {
        return m_overwrite;
    }

    /**
     * The existing directory or environment that the file updates; null lets the file create
     * the object it names.
     */
    public void setWorkingObject(Object workingObject)
    {
        m_workingObject = workingObject;
    }

    public Object getWorkingObject()
    {
        return m_workingObject;
    }

    /** Class loader for the files whose name is not a URL. */
    public void setClassLoader(ClassLoader loader)
    {
        m_classLoader = loader;
    }

    public void setParserFactory(InputFileParserFactory factory)
    {
        m_parserFactory = factory;
    }

    /**
     * Reads the file, and for an environment file the roles and settings files it names.
     *
     * @param substitutions  values for the @ tokens and path prefixes of the files
     */
    public ObjectModelManager parse(InputStream in, OutputStream out, Hashtable substitutions) throws Exception
    {
        setOutput(out);
        InputFileParserFactory factory = m_parserFactory != null ? m_parserFactory : new InputFileParserFactory();
        if (m_classLoader != null)
            factory.setClassLoader(m_classLoader);
        InputFileParser parser = factory.createInputFileParser(true);
        ObjectModelManager mgr = new ObjectModelManager();
        ObjectModel root = parser.parse(new InputSource(in), substitutions);
        log("Read " + root.getName() + " " + root.getAttribute("name"));
        mgr.add(root);
        if (root instanceof EnvironmentObjectModel)
        {
            String envName = root.getAttribute(EnvironmentObjectModel.NAME);
            String[] files = { root.getAttribute(EnvironmentObjectModel.TEMPLATE_FILE),
                root.getAttribute(EnvironmentObjectModel.SETTINGS_FILE) };
            for (String file : files)
            {
                if (file == null || file.length() == 0)
                    continue;
                ObjectModel model = parser.parse(parser.resolve(file), substitutions);
                if (model instanceof TemplateObjectModel)
                    ((TemplateObjectModel) model).setEnvironmentName(envName);
                else if (model instanceof EnvironmentSettingsObjectModel)
                    ((EnvironmentSettingsObjectModel) model).setEnvironmentName(envName);
                else
                    throw new Exception(file + " is neither a roles nor a settings file");
                log("Read " + model.getName() + " from " + file);
                mgr.add(model);
            }
        }
        return mgr;
    }

    /**
     * Applies the models in the order they were read.
     */
    public void config(SmApiSession session, ObjectModelManager mgr, OutputStream out) throws Exception
    {
        setOutput(out);
        ImsApi api = ImsApiFactory.getImsApi(session);
        for (ObjectModel model : mgr.getModels())
        {
            log("Applying " + model.getName() + " " + model.getAttribute("name"));
            model.apply(api, this, mgr);
        }
        log("Configuration complete");
    }

    /** Writes the message to the output when verbose is set. */
    public void log(String message)
    {
        if (m_verbose && m_log != null)
        {
            m_log.println(message);
            m_log.flush();
        }
    }

    private void setOutput(OutputStream out)
    {
        m_log = out == null ? null : new PrintWriter(new OutputStreamWriter(out));
    }
}
