/*
 * Gives the standard JMS connection provider its JBoss-specific behaviour. The constructor takes
 * the JVM's first registered MBean server and the ObjectName of the JBoss MQ destination manager,
 * logging rather than throwing if either step fails. createConnectionFactory reads the "type"
 * attribute of a factory XML element and looks up the shared JNDI name "ConnectionFactory",
 * keeping the result as a queue or topic factory. getDestination prefixes every destination name
 * with "queue/" before the superclass resolves it.
 */
package com.talbevel.rtl.msg.jms.jboss;

import com.talbevel.ims.j2ee.ServiceLocator;
import com.talbevel.rtl.msg.jms.JMSStdConnProvider;
import com.talbevel.rtl.util.Debug;
import com.talbevel.rtl.xml.XML2Object;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnectionFactory;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.naming.NamingException;

import org.w3c.dom.Element;

public class JBossProvider extends JMSStdConnProvider
{

    protected MBeanServer m_beanServer = null;
    protected ObjectName m_destinationMgr = null;
    protected XML2Object m_xml = new XML2Object();

    private QueueConnectionFactory m_qcf = null;
    private TopicConnectionFactory m_tcf = null;

    public JBossProvider()
    {
        super();

        // get the ObjectName of the destination mgr
        try
        {
            // findMBeanServer(null) lists every MBean server in this JVM; with none, get(0) throws
            // and the catch below leaves both fields null.
            m_beanServer = MBeanServerFactory.findMBeanServer(null).get(0);
            m_destinationMgr = new javax.management.ObjectName("jboss.mq:service=DestinationManager");
        }
        catch(Exception exp)
        {
            Debug.debug(exp);
        }
    }

    /**
     * Looks up the JMS connection factory matching the "type" property
     * (topic or queue) of the given factory element.
     */
    private ConnectionFactory createConnectionFactory(Element factory) throws JMSException, NamingException
    {
        Debug.debug("JBossProvider.createConnectionFactory", "ims.messaging");
        // The comparison is exact and case-sensitive; a missing attribute (null), "Queue" or any
        // other value takes the warning branch and returns null.
        String type = m_xml.getStringProperty(factory, "type");
        try
        {
            if ("topic".equals(type))
            {
                // Queue and topic use the same JNDI name and only the cast differs, so a bound
                // object lacking the requested interface fails here and is rethrown as a
                // JMSException.
                m_tcf = (TopicConnectionFactory)ServiceLocator.getInstance().lookup("ConnectionFactory");
                Debug.debug("JBossProvider created TopicConnectionFactory " + m_tcf.toString(), "ims.messaging");
                return m_tcf;
            }
            else if ("queue".equals(type))
            {
                m_qcf = (QueueConnectionFactory)ServiceLocator.getInstance().lookup("ConnectionFactory");
                Debug.debug("JBossProvider created QueueConnectionFactory " + m_qcf.toString(), "ims.messaging");
                return m_qcf;
            }
            else
            {
                Debug.warn("JBossProvider.registerFactory() : ERROR : unknown JMS destination type "+type, "ims.messaging");
                return null;
            }
        }
        catch (Exception e)
        {
            // Any failure inside the try, including a NamingException from the lookup, is rethrown
            // as a JMSException carrying only the message text.
            Debug.debug("JBossProvider.createConnectionFactory failed due to "+e.getMessage(), "ims.messaging");
            throw new JMSException(e.getMessage());
        }
    }


    public Destination getDestination(String dest_name) throws JMSException, NamingException
    {
        // For example, "orders" becomes "queue/orders"; the prefix is added whatever the
        // destination type.
        dest_name = "queue/" + dest_name;
        return super.getDestination(dest_name);
    }

    protected void registerQueue(Element destination) throws JMSException, NamingException, Exception
    {
    }

    protected void registerTopic(Element destination) throws JMSException, NamingException, Exception
    {
    }

    protected void registerFactory(Element factoryElem) throws JMSException, NamingException
    {
    }

    protected String getProviderName()
    {
        return "JBoss";
    }
}
