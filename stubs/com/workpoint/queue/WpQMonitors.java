// Stand-in for the workflow engine's client library (com.workpoint.queue.WpQMonitors): the general
// monitor, which watches the engine's alert queues. The in-process engine raises no alerts, so the
// monitor only reads its configuration through the given class loader and keeps its running state.
package com.workpoint.queue;

public class WpQMonitors
{
    private final ClassLoader m_loader;
    private String m_configurationPath = null;
    private String m_logConfigurationPath = null;
    private boolean m_started = false;

    public WpQMonitors(ClassLoader loader)
    {
        m_loader = loader;
    }

    public void setLogConfigurationPropertiesFilePath(String path, boolean watch)
    {
        m_logConfigurationPath = path;
    }

    public void setConfigurationFilePath(String path)
    {
        m_configurationPath = path;
    }

    /** Starts the monitor; true when its configuration file was found. */
    public boolean registerMonitors()
    {
        m_started = true;
        return m_configurationPath != null && m_loader.getResource(m_configurationPath) != null;
    }

    public boolean isStartedOK()
    {
        return m_started;
    }

    public void requestShutdown()
    {
        m_started = false;
    }
}
