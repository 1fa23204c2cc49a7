package com.talbevel.ims.bootstrap;

import com.talbevel.ims.j2ee.ServiceLocator;
import com.talbevel.ims.statusDetail.RuntimeStatusDetailMessageBean;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;

/**
 * Starts the server with its web application and stops it with it. Once the server has started,
 * it attaches the consumers that an EJB container would run: the event queue, the server-command
 * topic and the status-detail queue. Messages sent during the start wait in their queues.
 */
public class StartupListener implements ServletContextListener {
    private static final Logger logger = Logger.getLogger("ims.bootstrap");
    private Connection m_connection = null;

    public void contextInitialized(ServletContextEvent event) {
        boolean started = false;
        try {
            Main.getInstance().start(event.getServletContext());
            started = true;
            RuntimeStatusDetailMessageBean statusDetailBean = new RuntimeStatusDetailMessageBean();
            statusDetailBean.ejbCreate();
            m_connection = ((ConnectionFactory) ServiceLocator.getInstance().lookup("alias_cf")).createConnection();
            attach("alias_ims_queue", new IMSMessageBean());
            attach("alias_servercommand_topic", new ServerCommandMessageBean());
            attach("alias_statusdetail_queue", statusDetailBean);
            m_connection.start();
        } catch (Exception e) {
            if (m_connection != null) {
                try {
                    m_connection.close();
                } catch (JMSException ce) {
                    logger.error("Unable to close the consumers' JMS connection", ce);
                }
            }
            if (started) {
                Main.getInstance().stop();
            }
            throw new IllegalStateException("The IAM FW Startup was not successful", e);
        }
    }

    /**
     * One session per consumer, so each destination is delivered on its own thread.
     */
    private void attach(String alias, MessageListener listener) throws Exception {
        Session session = m_connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        session.createConsumer((Destination) ServiceLocator.getInstance().lookup(alias)).setMessageListener(listener);
    }

    public void contextDestroyed(ServletContextEvent event) {
        try {
            m_connection.close();
        } catch (JMSException e) {
            logger.error("Unable to close the consumers' JMS connection", e);
        }
        Main.getInstance().stop();
    }
}
