package com.talbevel.rtl.msg.jms;

import com.talbevel.rtl.util.Debug;
import com.talbevel.rtl.util.StringTools;

import java.io.Serializable;
import java.util.Iterator;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueConnection;
import javax.jms.QueueRequestor;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TemporaryQueue;

/**
 *
 * This class defines a JMS queue destination.
 *
 */

public class JMSQueue
extends JMSDestination {

    //-------------------------------------------------------------------------
    // inner classes
    //-------------------------------------------------------------------------
    /**
     * Inner producer class that encapsulates a JMS producer.  This producer
     * should be locked on every time it is accessed.
     */
    protected class Producer {
        //---------------------------------------------------------------------
        //methods
        //---------------------------------------------------------------------
        public void finalize () throws Throwable {
            close();
            super.finalize ();
        }

        /**
         * A non-null session is taken to mean the producer is already open. Session and sender are
         * created together.
         */
        void open() throws JMSException {
            if(m_session == null) {
                m_session = createQueueSession ();
                m_msgProducer = m_session.createSender (m_destination);
            }
        }

        /**
         * The sender is closed before its session. Each field is cleared only when its close
         * succeeds.
         */
        void close() {
            if(m_msgProducer != null) {
                try {
                    m_msgProducer.close();
                    m_msgProducer = null;
                } catch(Exception ex) {
                    Debug.warn ("Exception closing QueueSender in JMSQueue.Producer.close: " + ex.getMessage(), "ims.messaging");
                }
            }
            if(m_session != null) {
                try {
                    m_session.close();
                    m_session = null;
                } catch(Exception ex) {
                    Debug.warn ("Exception closing QueueSession in JMSQueue.Producer.close: " + ex.getMessage(), "ims.messaging");
                }
            }
        }
        //---------------------------------------------------------------------
        //state
        //---------------------------------------------------------------------
        QueueSession m_session;
        QueueSender m_msgProducer;
    }

    //-------------------------------------------------------------------------
    //state
    //-------------------------------------------------------------------------
    private Queue m_destination;
    /**
     * Always non-null. Every method that uses it locks on it and closes it in finally, so each
     * call works on a fresh session.
     */
    private Producer m_producer = new Producer ();
    private int m_ackMode = Session.AUTO_ACKNOWLEDGE;

    /**
     * Retries after the first attempt, so at most 4 attempts are made in all.
     */
    private static final int MAX_RETRIES = 3;
    public static String CONNECTION_FACTORY = "com.datachannel.portal.msg.queue.factory";

    //-------------------------------------------------------------------------
    /**
     * Construct a JMS Queue object
     * @param name JNDI name of the queue
     * @param ackMode the JMS acknowlegement mode
     * @throws RuntimeException if we have no JMS provider
     */
    public JMSQueue (String name, int ackMode) {
        // The ack mode is assigned after initQueue. This is safe because initQueue creates no
        // session.
        super (name);
        initQueue (name);
        m_ackMode = ackMode;
    }

    //-------------------------------------------------------------------------
    /**
     * Construct a queue object
     * @param name name
     * @throws RuntimeException if we have no JMS provider
     */
    public JMSQueue (String name)
    {
        super (name);
        initQueue (name);
    }

    private void initQueue ( String name )
    {
        if ( m_provider != null ) {
            // The queue is registered for queue connection events before the JNDI lookup. The
            // lookup can still fail after this.
            m_provider.add (this, true);

            try {
                m_destination = (Queue) m_provider.getDestination (name);
            } catch (Exception ex) {
                // Any lookup failure, including a bound object that is not a Queue, ends in close
                // and an unchecked exception.
                close ();
                String message = "JMSQueue.ctor(), Error obtaining JMS Queue for name " + name;
                Debug.fatal (message + "; " + ex.getMessage(), ex, "ims.messaging");
                throw new RuntimeException (message);
            }
        } else {
            close ();
            String message = "JMSQueue.ctor(), no JMS provider, requesting queue name: " + name;
            Debug.fatal (message, "ims.messaging");
            throw new RuntimeException (message);

        }

    }
    //-------------------------------------------------------------------------
    /**
     * Construct a queue object from an existing JMS queue
     * @param queue JMS queue
     * @param queue_name name
     */
    public JMSQueue (Queue queue, String queue_name) {
        super(queue_name);
        m_destination = queue;
        // Unlike the name constructors, a missing provider is allowed here. The queue is then
        // simply not registered for connection events.
        if ( m_provider != null ) {
            m_provider.add (this, true);
        }
    }

    //-------------------------------------------------------------------------
    /**
     * Construct a queue object from an existing JMS queue
     * @param queue JMS queue
     * @param queue_name name
     * @param ackMode the JMS acknowlegement mode
     */
    public JMSQueue (Queue queue, String queue_name, int ackMode) {
        super(queue_name);
        m_destination = queue;
        if ( m_provider != null ) {
            m_provider.add (this, true);
        }
        m_ackMode = ackMode;
    }

    //-------------------------------------------------------------------------

    protected void finalize () throws Throwable {
        close();
        super.finalize ();
    }

    //-------------------------------------------------------------------------
    public void close () {
        m_producer.close ();
        super.close ();
    }

    //-------------------------------------------------------------------------

    public void onDisconnect () {
        // Dropping the producer on disconnect makes the next use open a new session instead of
        // reusing one from the lost connection.
        if (m_producer != null) {
            synchronized (m_producer) {
                m_producer.close ();
            }
        }
        super.onDisconnect();
    }

    //-------------------------------------------------------------------------
    /**
     *  Send a message to queue
     *
     * @param msg the message to send
     *
     * @throws JMSException if error occurs
     */
    public Message publish (Message msg)
    throws JMSException {
        Message ret = null;
        try{
            // The outbound filter is applied before the lock is taken, and the processed message
            // is the one sent and returned.
            ret = processOutboundMessage (msg);
            
            synchronized (m_producer) {
                m_producer.open();
                // Every send is persistent and keeps the message's own priority.
                // DEFAULT_TIME_TO_LIVE means the message never expires.
                m_producer.m_msgProducer.send (ret, 
                    DeliveryMode.PERSISTENT, 
                    ret.getJMSPriority(),
                    Message.DEFAULT_TIME_TO_LIVE);
                // Counted only after send returns without an exception.
                m_ob_msgs ++;
                Debug.info("Publich Message msgId="+ret.getJMSMessageID()+" for "+ret.getStringProperty("ims_eventID")+" with priority="+ret.getJMSPriority());
            }
        } catch(JMSException e) {
            Debug.warn ("Exception in JMSQueue.publish: " + e.getMessage(), "ims.messaging");
            throw e;
        } finally {
            synchronized (m_producer) {
                m_producer.close();
            }
        }
        return ret;
    }
    //-------------------------------------------------------------------------
    public Message publish (Destination destination, Message msg)
    throws JMSException {
        Message ret = null;

        try {

            // The type is checked before any outbound processing, so a non-queue destination fails
            // without touching the message.
            if ( !(destination instanceof Queue) ) {
                throw new JMSException ("JMSQueue.publish(), destination is not a queue: "+
                    destination.getClass().getName());
            }

            ret = processOutboundMessage (msg);

            synchronized (m_producer) {
                m_producer.open();
                // A short-lived sender for the given queue, created on this object's session and
                // counted under m_ob_others rather than m_ob_msgs.
                QueueSender sender = m_producer.m_session.createSender ((Queue) destination);
                sender.send (ret, DeliveryMode.PERSISTENT, ret.getJMSPriority(), Message.DEFAULT_TIME_TO_LIVE);
                m_ob_others++;
                sender.close();
                Debug.info("Publich Message msgId="+ret.getJMSMessageID()+" for "+ret.getStringProperty("ims_eventID")+" with priority="+ret.getJMSPriority());
            }
        } catch(JMSException e) {
            Debug.warn ("Exception in JMSQueue.publish2: " + e.getMessage(), "ims.messaging");
            throw e;
        } finally {
            synchronized (m_producer) {
                m_producer.close();
            }
        }
        return ret;

    }

    //-------------------------------------------------------------------------
    /*
     * Send a message and wait for the reply.
     */
    public Message request (Message msg)
    throws JMSException {
        Message response=null;
        QueueSession sess = null;
        QueueRequestor requestor=null;

        try {
            sess = createQueueSession ();
            // QueueRequestor.request blocks until a reply arrives, with no timeout.
            requestor = new QueueRequestor (sess,m_destination);
            msg = processOutboundMessage (msg);
            response = requestor.request (msg);
            m_ob_msgs++;
            m_rsp_msgs++;
        } catch (JMSException e) {
            Debug.warn ("JMSQueue.request() to " + m_destinationName + " failed", e, "ims.messaging");
            throw e;
        } finally {
            if (requestor != null) {
                // Closing the requestor also closes sess, so the session is not closed separately.
                requestor.close();
            } else if (sess != null) {
                try {
                    sess.close();
                } catch (JMSException ex) {
                    Debug.warn ("Exception closing QueueSession in JMSQueue.request: " + ex.getMessage(), "ims.messaging");
                }
            }
        }

        return response;
    }

    //-------------------------------------------------------------------------
    /*
     * Send a message and return an iterator over the replies received on a
     * temporary queue.
     */
    public Iterator request(Message msg, long timeout, int maxMessages)
        throws JMSException {
        JMSDestinationIterator it = null;
        QueueSession temp_sess = null;
        TemporaryQueue temp_queue = null;
        MessageConsumer temp_recvr = null;

        try {
            // On success, the returned iterator holds this session and receiver, and the caller
            // closes them through it.
            temp_sess = createQueueSession ();
            temp_queue = temp_sess.createTemporaryQueue();
            // create a receiver for the expected reply on the temp queue
            // *this* queue is used when receiving the reply
            temp_recvr = temp_sess.createReceiver(temp_queue); // create a receiver on the temp queue
            it =
            new JMSDestinationIterator(temp_sess, temp_recvr, timeout, maxMessages);
            msg = processOutboundMessage (msg);
            msg.setJMSReplyTo (temp_queue); // where are we going to send reply to?
            publish (msg);
        } catch (Exception e) {
            // Cleanup errors are ignored so the original exception is the one reported.
            try {
                if (it != null) {
                    it.close();
                }
                if (temp_sess != null) {
                    temp_sess.close();
                }
                if (temp_queue != null) {
                    temp_queue.delete();
                }
            } catch (Exception e1) {
                //Nop
            }
            temp_sess = null;
            temp_queue = null;
            temp_recvr = null;
            it = null;
            if (e instanceof JMSException) {
                throw (JMSException) e;
            } else {
                JMSException je = new JMSException ("JMSQueue.request(), unexpected exception: " + e.getMessage());
                je.setLinkedException (e);
                throw je;
            }

        }

        return it;
    }

    //-------------------------------------------------------------------------
    /*
     * Send a message and return a consumer for the reply without waiting.
     */
    public MessageConsumer requestNoWait (Message msg)
    throws JMSException {
        MessageConsumer reply = null;
        TemporaryQueue temp_queue=null;
        try
        {
            synchronized (m_producer)
            {
                m_producer.open();
                // When no session is available, nothing is sent and null is returned.
                if (m_producer.m_session != null)
                {
                    temp_queue = m_producer.m_session.createTemporaryQueue();
                        // create a receiver for the expected reply, use *this* queue to receive
                    reply = m_producer.m_session.createReceiver(temp_queue); //create a receiver on the temp queue
                    // The reply receiver needs its session open, so the session is handed over to
                    // it; publish then sends on a session of its own and closes that one.
                    m_producer.m_session = null;
                    msg = processOutboundMessage (msg);
                    msg.setJMSReplyTo (temp_queue); // where are we going to send reply to?
                    publish (msg);
                }
            }

        } catch (JMSException e) {
            // On failure the reply consumer is closed and the temporary queue deleted before the
            // exception is rethrown.
            try {
                if (reply != null) {
                    reply.close();
                }
                if (temp_queue != null) {
                    temp_queue.delete();
                }
            } catch (Exception ex) {
                Debug.warn ("Exception in JMSQueue.requestNoWait: " + e.getMessage(), "ims.messaging");
            }
            throw e;
        } finally {
            synchronized (m_producer) {
                m_producer.close();
            }
        }
        return reply;
    }

    //-------------------------------------------------------------------------
    public Message createBytesMessage (byte[] body)
    throws JMSException {
        BytesMessage msg = null;
        try{
            synchronized (m_producer) {
                m_producer.open();
                msg = m_producer.m_session.createBytesMessage();
                // A null body gives an empty message. reset then makes the body read-only and
                // positions it at its start for readers.
                msg.clearBody();
                if(body!=null) {
                    msg.writeBytes (body);
                }
                msg.reset();
            }
        } catch(JMSException e) {
            Debug.warn ("Exception in JMSQueue.createBytesMessage: " + e.getMessage(), "ims.messaging");
            throw e;
        } finally {
            synchronized (m_producer) {
                m_producer.close();
            }
        }
        return msg;
    }

    //-------------------------------------------------------------------------
    public Message createTextMessage(String body)
    throws JMSException {
        Message msg = null;
        try{
            synchronized (m_producer) {
                m_producer.open();
                // A null body creates a text message with no text.
                if(body==null) {
                    msg = m_producer.m_session.createTextMessage();
                } else {
                    msg = m_producer.m_session.createTextMessage(body);
                }
            }
        } catch(JMSException e) {
            Debug.warn ("Exception in JMSQueue.createTextMessage: " + e.getMessage(), "ims.messaging");
            throw e;
        } finally {
            synchronized (m_producer) {
                m_producer.close();
            }
        }
        return msg;
    }

    //-------------------------------------------------------------------------
    public Message createObjectMessage(Serializable body)
    throws JMSException {
        Message msg = null;
        try{
            synchronized (m_producer) {
                m_producer.open();
                // A null body creates an object message with no object.
                if(body==null) {
                    msg = m_producer.m_session.createObjectMessage();
                } else {
                    msg = m_producer.m_session.createObjectMessage(body);
                }
            }
        } catch(JMSException e) {
            Debug.warn ("Exception in JMSQueue.createObjectMessage: " + e.getMessage(), "ims.messaging");
            throw e;
        } finally {
            synchronized (m_producer) {
                m_producer.close();
            }
        }
        return msg;
    }

    //-------------------------------------------------------------------------
    /**
     * Create a queue browser that can be used to scan and inspect the contents
     * of the queue.
     *
     * @return queue browser object to access the contents of the queue
     * @throws JMSException if error occurs
     */
    public QueueBrowser createBrowser (String selector)
        throws JMSException {
        QueueBrowser qb = null;
        try{
            synchronized (m_producer) {
                m_producer.open();
                if (m_producer.m_session != null) {
                    qb = m_producer.m_session.createBrowser (m_destination, selector);
                    // The browser needs its session open, so the session is handed over to it
                    // and the finally below closes only the sender.
                    m_producer.m_session = null;
                }
            }
        } catch (JMSException e) {
            Debug.warn ("Exception in JMSQueue.createBrowser: " + e.getMessage(), "ims.messaging");
            throw e;
        } finally {
            synchronized (m_producer) {
                m_producer.close();
            }
        }
        return qb;
    }

    //-------------------------------------------------------------------------
    /**
     * Create a message consumer for messages on this queue
     *
     * @param sess JMS session
     * @return JMS message consumer
     * @throws JMSException if error occurs
     */
    protected MessageConsumer createMessageConsumer (Session sess, String selector)
        throws JMSException {
        QueueSession qsess = (QueueSession) sess;
        // When StringTools.isEmpty reports the selector empty, a receiver without a selector is
        // created.
        if (StringTools.isEmpty (selector)) {
            return qsess.createReceiver (m_destination);
        }
        return qsess.createReceiver (m_destination, selector);
    }

    //-------------------------------------------------------------------------
    /**
     * Used to obtain a JMS session, session is specific to destination type
     *
     * @return JMS Session
     * @throws JMSException if the session could not be created
     */
    protected Session createSession ()
        throws JMSException {
            return createQueueSession();
    }

    //-------------------------------------------------------------------------
    private QueueSession createQueueSession ()
    throws JMSException {
        // Without a provider, this fails at once and no retries are made.
        if (m_provider != null) {
            QueueSession sess = null;

            // Session creation failure is most likely due to a broken connection
            // must re-establish a new connection and try again.
            // createQueueSession may throw JMException while retrieving the connection
            // or creating the session.

            int retry = 0;
            for (;;) {
                QueueConnection conn = m_provider.getQueueConnection();
                Debug.debug ("JMSQueue created with ack mode: "+String.valueOf (m_ackMode), "ims.messaging");
                try {
                    // Sessions are never transacted. Acknowledgement follows the mode given at
                    // construction, which defaults to AUTO_ACKNOWLEDGE.
                    sess = conn.createQueueSession (false, m_ackMode);
                } catch (javax.jms.IllegalStateException ise) {
                    retry++; // count how many re-try's do we attemp
                    Debug.fatal ("Error creating queue session for queue destination " + m_destinationName + ". Message:" + ise, "ims.messaging");
                    Debug.debug (ise);
                    // The provider's queue connection is closed before the next attempt asks for
                    // one again.
                    m_provider.closeQueueConnection(); // fail to create session, close connection
                    // With MAX_RETRIES 3, the fourth consecutive failure is rethrown.
                    if (retry > MAX_RETRIES) { // give up after too many attempts
                        throw ise;
                    }
                    Debug.info ("Reconnecting to queue destination " + m_destinationName, "ims.messaging");
                    // reconnect on next loop
                    continue;
                }

                break;
            };
            return sess;
        } else {
            throw new JMSException ("JMSQueue.createQueueSession(), no provider");
        }
    }
}
