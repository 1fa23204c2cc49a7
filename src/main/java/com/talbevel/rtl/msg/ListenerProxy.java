/*
 * Wraps a MessageListener. For each delivered message it sets the thread's context class loader,
 * passes the message through an optional filter, and then hands the result to the wrapped
 * listener. A class-wide default filter is copied into each proxy when it is built, and
 * setMessageFilter replaces it for that proxy alone. The selector is only stored and returned
 * here.
 */
package com.talbevel.rtl.msg;

import com.talbevel.rtl.util.Debug;
import com.talbevel.rtl.util.ObjectUtil;

import javax.jms.Message;
import javax.jms.MessageListener;

public class ListenerProxy implements MessageListener
{
    static IMessageFilter s_defaultFilter = null;
    MessageListener       m_listener;
    String                m_selector;
    /**
     * Read once when the proxy is built, so a later call to setDefaultMessageFilter leaves
     * existing proxies on their earlier filter.
     */
    IMessageFilter        m_filter        = s_defaultFilter;

    public static synchronized void setDefaultMessageFilter(IMessageFilter filter)
    {
        s_defaultFilter = filter;
    }

    public static IMessageFilter getDefaultMessageFilter()
    {
        return s_defaultFilter;
    }

    public ListenerProxy(MessageListener listener, String selector) {
        m_listener = listener;
        m_selector = selector;
    }

    public ListenerProxy(MessageListener listener) {
        m_listener = listener;
    }

    public void setMessageFilter(IMessageFilter filter)
    {
        m_filter = filter;
    }

    public IMessageFilter getMessageFilter()
    {
        return m_filter;
    }

    public MessageListener getMessageListener()
    {
        return m_listener;
    }

    public String getSelector()
    {
        return m_selector;
    }

    public void setSelector(String selector)
    {
        m_selector = selector;
    }

    public void onMessage(Message msg)
    {
        try
        {
            // Done first so the filter and the listener resolve classes through the loader that
            // ObjectUtil supplies.
            Thread.currentThread().setContextClassLoader(ObjectUtil.getClassLoader());
            // The filter's return value replaces the message, so if the filter returns null, the
            // listener receives null.
            if(m_filter != null)
                msg=m_filter.onMessage(msg);
            // Exceptions from the filter or the listener are caught and logged, so none reach the
            // JMS provider.
            m_listener.onMessage(msg);
        }
        catch (Exception e)
        {
            Debug.warn("ListenerProxy.onMessage(), listener failed on a delivered message", e, "ims.messaging");
        }
        return;
    }

    /**
     * Builds a diagnostic string. It lists the context loader chain from child to root, then the
     * system loader chain. With loaders A→B and system S→P, prefix "x" gives "x: thread main;
     * class loader A --> B --> system class loader:  --> S --> P".
     */
    static public String  showClassLoader(String prefix_string)
    {
        StringBuffer   buf=new StringBuffer(prefix_string);
        Thread       t = Thread.currentThread();
        buf.append(": thread ").append(t.getName()).append("; class loader ");
        for (ClassLoader cl = t.getContextClassLoader(); null != cl; cl = cl.getParent())
            buf.append(cl.getClass().getName()).append(" --> ");

        buf.append("system class loader: ");
        for (ClassLoader cl = ClassLoader.getSystemClassLoader(); null != cl; cl = cl.getParent())
            buf.append(" --> ").append(cl.getClass().getName());

        return buf.toString();
    }

}
