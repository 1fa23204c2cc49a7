/*
 * Registers one process-wide provider in init, reads the XML configuration named after the
 * provider, and passes its root element to onStartup. onStartup builds the JNDI context from the
 * JNDI/property entries and installs the optional inbound and outbound message filters. It then
 * calls the subclass hooks for each configured connection factory, queue and topic. Subclasses
 * report connection changes through onConnect, onDisconnect and onReconnect; these update the
 * provider info strings and notify the listeners kept separately for queues and topics. When
 * two-phase init is requested, delivery starts disabled until enableMessageDelivery calls
 * startConnections.
 */
package com.talbevel.rtl.msg.jms;

import com.talbevel.config.ConfigManager;
import com.talbevel.rtl.RtlException;
import com.talbevel.rtl.msg.IMessageFilter;
import com.talbevel.rtl.msg.IMessageOutboundFilter;
import com.talbevel.rtl.msg.ListenerProxy;
import com.talbevel.rtl.util.Debug;
import com.talbevel.rtl.util.JNDIUtil;
import com.talbevel.rtl.util.ObjectUtil;
import com.talbevel.rtl.xml.XML2Object;
import com.talbevel.rtl.xml.XMLUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.jms.Connection;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class defines a generic interface to all JMS Providers.  This class is
 * extended by interface specific implementations of JMS providers.
 *
 */
public abstract class JMSProvider
implements IJMSProvider {

    //-------------------------------------------------------------------------
    // state
    //-------------------------------------------------------------------------
    private static JMSProvider s_instance = null;
    /**
     * Set by setupJNDI and read by getContext, bindObject and getDestination, so those need
     * onStartup to have run first; before that the field is null.
     */
    private Context m_jndiContext = null;
    protected static final String CATEGORY = "ims.messaging";
    /**
     * Each listener list is guarded by synchronizing on the list itself in add, remove,
     * onReconnect and onDisconnect.
     */
    protected List m_queueConnectionEventListeners = new ArrayList();
    private List m_topicConnectionEventListeners = new ArrayList();
    /**
     * Filled in by onConnect from the connection metadata; the initial values differ in case,
     * while both setters fall back to lowercase "unknown".
     */
    private String m_queueProviderInfo = "Unknown";
    private String m_topicProviderInfo = "unknown";
    // if set to true, receipt and delivery of incoming messages is enabled
    protected boolean m_messageDeliveryEnabled = true;
    /**
     * Read in this class only by the failure message in onStartup.
     */
    protected boolean m_masterRole = false; // true if handling resource discovery

    //-------------------------------------------------------------------------
    // java methods
    //-------------------------------------------------------------------------
    
    protected JMSProvider () {}
    
    /**
     * Returns null until init has registered an instance, and again after init has failed while
     * loading the configuration.
     */
    public static IJMSProvider getJMSProvider () {
        return s_instance;
    }

    /**
     * As a static synchronized method it locks JMSProvider.class, the same monitor init holds
     * while checking and registering.
     */
    protected synchronized static void setInstance (JMSProvider instance) {
        s_instance = instance;
    }

    /**
     * Only one provider instance may be initialized at a time, and a second init from any subclass
     * throws; errors inside onStartup are only logged, so the instance stays registered after
     * them.
     */
    public void init () throws RtlException {
        InputStream configStream;
        synchronized (JMSProvider.class) {
            // The check and setInstance run inside one lock, so two concurrent init calls cannot
            // both register.
            if (s_instance != null) {
                String message = "JMS already initialized with "
                    + s_instance.getClass().getName();
                Debug.fatal (message, CATEGORY);
                throw new RtlException (message);
            }

            // The instance is registered before the configuration is read. If reading the
            // configuration fails, the registration is cleared again so that init can be retried.
            setInstance (this);
            configStream = null;
        }

        try {
            // The file name is the provider name followed by "JMS.xml"; for example, a provider
            // named "Foo" reads "FooJMS.xml".
            configStream = com.talbevel.config.ConfigManager.getInstance().getConfigStream (getProviderName () + "JMS.xml");
        } catch (Exception ex) {
            String message = "JMSProvider: failed to get configuration file name, exception: "
                + ex.getMessage();
            Debug.fatal (message, ex, CATEGORY);
            setInstance (null);
            throw new RtlException (message, ex);
        }

        // A null stream and an unparsable document both give null here, so both end in the same
        // exception and clear the singleton.
        Element config = getConfigElement (configStream);
        if (config == null) {
            setInstance (null);
            throw new RtlException ("JMSProvider: failed to get configuration file");
        }

        // onStartup catches every Exception, so init returns normally even when JNDI setup or
        // object registration fails.
        onStartup (config);
    }

    //-------------------------------------------------------------------------
    /**
     * Create the DOM tree from the configuration stream passed in.
     *
     * @return DOM root element, or null if the stream could not be loaded
     */
    private static Element getConfigElement (InputStream inputStream) {
        // A null stream or a null document both fall through to the fatal log and a null return.
        if (inputStream != null) {
            
            Document doc = com.talbevel.rtl.xml.XMLUtil.loadDocumentFromInputStream(inputStream);
            if ( doc != null ) {
                return doc.getDocumentElement();
            }
        }
        
        Debug.fatal ("JMSProvider: error getting configuration information from configuration file", CATEGORY);
        return null;
    }

    //-------------------------------------------------------------------------
    /**
     * Set up JNDI and filters, then register the configured JMS objects.
     */
    public void onStartup (Element config) {
        try {
            setupJNDI (config);
            setupFilters (config);
            // Boolean.getBoolean reads a JVM system property and is true only when its value
            // equals "true", ignoring case.
            boolean two_phase = Boolean.getBoolean ("portal.jms.2phase.init");
            if (two_phase) {
                // Delivery is turned off before registerJMSObjects, so subclasses see it disabled
                // while registering.
                m_messageDeliveryEnabled = false;
                Debug.info ("JMSProvider: two-phase initialization enabled, no message delivery", CATEGORY);
            }
            // Factories, queues and topics are registered in that order, and the first exception
            // skips everything after it.
            registerJMSObjects (config);
        } catch (Exception e) {
            Debug.fatal ("JMSProvider.onStartup() : Unable to start service. " + e.getMessage()
                + "; class " + getClass().getName() + ", role master=" + m_masterRole, e, CATEGORY);
        }
    }

    //-------------------------------------------------------------------------
    /**
     * Look for the JMS filtering setup.  This involves the inbound (subscribe)
     * filter and outbound(publish)filter.
     *
     * @param config configuration xml document element
     */
    protected void setupFilters (Element config) {
        //
        // inbound or subscribe filter
        //
        String filter_name = XML2Object.getValue (config, "filter/inbound", (String) null);
        // Without a filter/inbound element the default filter is left unchanged; a null from
        // createObject only logs a warning, while an object of the wrong type throws
        // ClassCastException into onStartup's catch.
        if (filter_name != null) {
            IMessageFilter filter = (IMessageFilter) ObjectUtil.createObject (filter_name);
            if (filter != null) {
                ListenerProxy.setDefaultMessageFilter (filter);
                Debug.info ("JMSProvider.setupFilters(), inbound message filter set to " + filter_name, CATEGORY);
            } else {
                Debug.warn ("JMSProvider.setupFilters(), Unable to instantiate inbound message filter " +
                    filter_name, CATEGORY);
            }
        }
        //
        // outbound or publish filter
        //
        filter_name = XML2Object.getValue (config, "filter/outbound", (String) null);
        // The outbound filter is set statically on JMSDestination, so it applies to all
        // destinations rather than to this provider alone.
        if (filter_name != null) {
            IMessageOutboundFilter filter = (IMessageOutboundFilter) ObjectUtil.createObject (filter_name);
            if (filter != null) {
                JMSDestination.setOutboundFilter (filter);
                Debug.info ("JMSProvider.setupFilters(), outbound message filter set to " + filter_name, CATEGORY);
            } else {
                Debug.warn ("JMSProvider.setupFilters(), Unable to instantiate outbound message filter " +
                    filter_name, CATEGORY);
            }
        }
    }

    //-------------------------------------------------------------------------
    protected void setupJNDI (Element config) throws NamingException {
        Hashtable env = null;
        // Each JNDI/property element adds one name/value pair, and an element lacking either
        // attribute is skipped.
        NodeList nodes = XMLUtil.selectNodeList (config, "JNDI/property");
        if (nodes != null) {
            env = new Hashtable();
            int len = nodes.getLength();
            for (int i=0; i<len; i++) {
                Element node = (Element) nodes.item (i);
                if (node != null) {
                    String name = XML2Object.getStringProperty (node, "name");
                    String value = XML2Object.getStringProperty (node, "value");
                    if (name != null && value != null) {
                        env.put (name, value);
                    }
                }
            }
        }

        // With no usable properties, the no-argument InitialContext uses the JVM's standard JNDI
        // environment (system properties and jndi.properties).
        if ((env != null) && (!env.isEmpty())) {
            m_jndiContext = new InitialContext (env);
        } else {
            m_jndiContext = new InitialContext();
        }
    }

    //-------------------------------------------------------------------------
    public void onShutdown () {
    }

    //-------------------------------------------------------------------------
    public void shutdown () {
    }

    //-------------------------------------------------------------------------
    /**
     * Return the JNDI context specified in the configuration file
     *
     * @return JNDI context
     */
    protected Context getContext () {
        return m_jndiContext;
    }

    //-------------------------------------------------------------------------
    /**
     * Bind a JMS object to the specified name.  The object will be one
     * of the connections factory, queues, or topic...
     *
     * @param name JNDI name
     * @param obj JMS object
     */
    protected void bindObject (String name, Object obj) throws NamingException {
        // rebind replaces any existing binding; if it throws, a plain bind is tried, and that
        // bind's NamingException reaches the caller.
        JNDIUtil.buildPath (m_jndiContext, name);
        try {
            m_jndiContext.rebind (name, obj);
        } catch (NamingException ne) {
            m_jndiContext.bind (name, obj);
        }
    }

    //-------------------------------------------------------------------------

    protected void registerJMSObjects (Element root)
    throws Exception {
        //
        // Queue Connection factory
        //
        NodeList nodes = XMLUtil.selectNodeList (root, "JMSServer/JMSConnectionFactory");
        // Each matched element is passed whole to the subclass hook, in document order.
        for (int i=0; i<nodes.getLength(); i++) {
            Element node = (Element) nodes.item (i);
            registerFactory (node);
        }

        //
        // Queue declarations
        //
        nodes = XMLUtil.selectNodeList (root, "JMSServer/JMSQueue");
        for (int i=0; i<nodes.getLength(); i++) {
            Element node = (Element) nodes.item (i);
            registerQueue (node);
        }

        //
        // Topic declarations
        //
        nodes = XMLUtil.selectNodeList (root, "JMSServer/JMSTopic");
        for (int i=0; i<nodes.getLength(); i++) {
            Element node = (Element) nodes.item (i);
            registerTopic (node);
        }
    }

    /**
     * Hooks called by registerJMSObjects; getProviderName also selects the configuration file that
     * init reads.
     */
    protected abstract void registerQueue (Element node) throws JMSException, NamingException, Exception;
    protected abstract void registerTopic (Element node) throws JMSException, NamingException, Exception;
    protected abstract void registerFactory (Element node) throws JMSException, NamingException;
    protected abstract String getProviderName ();

    /**
     * Look up a JMS destination by its JNDI name.
     */
    public javax.jms.Destination getDestination (String dest_name)
    throws JMSException, NamingException {
        // A name bound to an object that is not a Destination gives a ClassCastException here
        // rather than a JMSException.
        return (Destination) getContext().lookup (dest_name);
    }

    /**
     * In this base class, features named by string are never supported, while features given as
     * int codes always are.
     */
    public boolean isFeatureSupported(String feature_name) {
        return false;
    }

    /**
     * onConnect uses this int form, so connection metadata is read unless a subclass overrides it.
     */
    public boolean isFeatureSupported(int feature) {
        return true;
    }


    public String getQueueProviderInfo () {
        return m_queueProviderInfo;
    }

    public String getTopicProviderInfo () {
        return m_topicProviderInfo;
    }

    //-------------------------------------------------------------------------

    protected void setQueueProviderInfo (String info) {
        // A null info resets the value to "unknown".
        m_queueProviderInfo = info == null ? "unknown" : info;
    }

    //-------------------------------------------------------------------------

    protected void setTopicProviderInfo (String info) {
        m_topicProviderInfo = info == null ? "unknown" : info;
    }

    //-------------------------------------------------------------------------
    protected abstract void startConnections ();

    /**
     * Acts only while delivery is disabled, so without two-phase init this never calls
     * startConnections; repeated calls after enabling do nothing.
     */
    public void enableMessageDelivery () {
        if (!m_messageDeliveryEnabled) {
            m_messageDeliveryEnabled = true;
            Debug.info ("JMSProvider, message delivery enabled", CATEGORY);
            startConnections ();
        }
    }

    //-------------------------------------------------------------------------
    public void add (IJMSConnectionEvent listener, boolean for_queue) {
        // Duplicates are kept, so a listener added twice is notified twice.
        List list = for_queue ? m_queueConnectionEventListeners : m_topicConnectionEventListeners;
        synchronized (list) {
            list.add (listener);
        }
    }

    //-------------------------------------------------------------------------
    public void remove (IJMSConnectionEvent listener) {
        // The queue list is searched before the topic list, and only the first equal entry is
        // removed; a listener held twice needs one call per copy.
        synchronized (m_queueConnectionEventListeners) {
            Iterator it = m_queueConnectionEventListeners.iterator();
            while (it.hasNext()) {
                if (it.next().equals (listener)) {
                    it.remove();
                    return;
                }
            }
        }
        synchronized (m_topicConnectionEventListeners) {
            Iterator it = m_topicConnectionEventListeners.iterator();
            while (it.hasNext()) {
                if (it.next().equals (listener)) {
                    it.remove();
                    return;
                }
            }
        }
    }

    //-------------------------------------------------------------------------
    protected void onReconnect (boolean for_queue) {
        Debug.info ("JMSProvider.onReconnect entering for " +
            (for_queue ? "queues" : "topics"), CATEGORY);
        // Listeners run while this list's lock is held, so add and remove calls from other threads
        // on the same list wait until notification ends.
        List list = for_queue ? m_queueConnectionEventListeners : m_topicConnectionEventListeners;
        synchronized (list) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                // Exceptions from a listener are swallowed, so one failing listener does not stop
                // the others from being notified.
                try {
                    ((IJMSConnectionEvent) it.next()).onReconnect();
                } catch (Exception e) {
                }
            }
        }
    }

    //-------------------------------------------------------------------------
    protected void onDisconnect (boolean for_queue) {
        // Logged as a warning, whereas reconnects are logged as info.
        Debug.warn ("JMSProvider.onDisconnect entering for " +
            (for_queue ? "queues" : "topics"), CATEGORY);
        List list = for_queue ? m_queueConnectionEventListeners : m_topicConnectionEventListeners;
        synchronized (list) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                try {
                    ((IJMSConnectionEvent) it.next()).onDisconnect();
                } catch (Exception e) {
                }
            }
        }
    }

    //-------------------------------------------------------------------------
    protected void onConnect (String type, Connection connection) {
        // For example, a provider name P, version 2 and JMS version 1.1 are stored as "P version 2
        // JMS version 1.1".
        if (isFeatureSupported(JMS_FEATURE_CONNECTION_METADATA)) {
            try {
                ConnectionMetaData data = connection.getMetaData();
                String info = data.getJMSProviderName() +
                    " version " + data.getProviderVersion() +
                    " JMS version " + data.getJMSVersion();
                // The type is compared with "queue" ignoring case, and any other value, such as
                // "topic", updates the topic info.
                if (type.equalsIgnoreCase ("queue")) {
                    setQueueProviderInfo (info);
                } else {
                    setTopicProviderInfo (info);
                }
                Debug.info ("Established JMS " + type + " connection to provider " + info, CATEGORY);
            } catch (Exception e) {
                // A metadata failure is logged only at debug level, and the stored info keeps its
                // previous value.
                Debug.debug ("JMSProvider.onConnect(), exception getting connection meta data " + e.getMessage(), CATEGORY);
            }
        } else {
            // Without metadata support, the previously stored info, at first the defaults, is what
            // gets logged.
            Debug.info ("Established JMS " + type + " connection to provider " +
                (type.equalsIgnoreCase ("queue") ? getQueueProviderInfo() : getTopicProviderInfo()),
                CATEGORY);
        }

    }
}
