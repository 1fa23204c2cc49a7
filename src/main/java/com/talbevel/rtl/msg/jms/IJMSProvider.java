package com.talbevel.rtl.msg.jms;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.TopicConnection;
import javax.naming.NamingException;

/** Supplies JMS connections and destinations. */
public interface IJMSProvider
{
   /** Register a JMS connection event listener. */
   void add (IJMSConnectionEvent evt, boolean reconnect);
   /** Remove a JMS connection event listener. */
   void remove (IJMSConnectionEvent evt);

   /** Resolves a destination name to a javax.jms.Destination. */
   Destination getDestination(String uri) throws JMSException, NamingException;

   /**
    * Queue connections can be closed with closeQueueConnection below. No matching close is
    * declared for topic connections.
    */
   QueueConnection getQueueConnection() throws JMSException;
   void closeQueueConnection() throws JMSException;

   TopicConnection getTopicConnection() throws JMSException;

  /** these methods return provider information for the queue and topic connections */
   String getQueueProviderInfo ();
   String getTopicProviderInfo ();

  /** JMS providers DO NOT all include the following options and services in their interface:
   *  1.  Set exception handler on connection/topic
   *  2.  Get connection meta data
   *  3.  set NoLocal
   *  4.  Connection Close
   *
   *  To determine whats supported call isFeatureSupported with one of these values.
   */
   int JMS_FEATURE_CONNECTION_EXCEPTION = 1,
	   JMS_FEATURE_CONNECTION_METADATA = 2,
	   JMS_FEATURE_TOPIC_NOLOCAL = 3,
	   JMS_FEATURE_CONNECTION_CLOSE = 4;

	/**
	 * Pass one of the JMS_FEATURE_ values above. A false result means callers should skip that
	 * option on this provider instead of calling into it.
	 */
	boolean isFeatureSupported (int featureVal);
}
