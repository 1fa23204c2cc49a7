package com.talbevel.rtl.msg.jms;

import javax.jms.TopicSession;

/**
 * 
 * Extends JMSBaseMsgRouter to support topic versions of JMS.
 *  
 */
public class JMSTopicMsgRouter extends JMSBaseMsgRouter
{
	/**
	 * if true, do not receive local messages.
	 */
	private boolean m_bNoLocal = false;
	
	/**
	 * JMSTopicMsgRouter default constructor calls super with ackmode
	 * set to AUTO_ACK and turns on local delivery
	 * sets default connection factory
	 */
	public JMSTopicMsgRouter() 
	{
		// Constructors without bNoLocal leave m_bNoLocal false, so local messages are received.
		super(TopicSession.AUTO_ACKNOWLEDGE);
		setConnectionFactory(JMSTopic.CONNECTION_FACTORY);
	}
	/**
	 * JMSTopicMsgRouter constructor calls super with ackmode
	 * set to AUTO_ACK
	 * sets default connection factory
	 * @param bNoLocal - if true, does not receive
	 * local messages. 
	 */
	public JMSTopicMsgRouter(boolean bNoLocal) 
	{
		super(TopicSession.AUTO_ACKNOWLEDGE);
		m_bNoLocal = bNoLocal;
		setConnectionFactory(JMSTopic.CONNECTION_FACTORY);
	}
	/**
	 * JMSTopicMsgRouter constructor which turns on local message delivery
	 * @param ackMode
	 * sets default connection factory			
	 */
	public JMSTopicMsgRouter(int ackMode) 
	{
		super(ackMode);
		setConnectionFactory(JMSTopic.CONNECTION_FACTORY);
	}

	/**
	 * JMSTopicMsgRouter constructor
	 * @param ackMode
	 * @param bNoLocal - if true, does not receive
	 * local messages. 
	 * sets default connection factory			
	 */
	public JMSTopicMsgRouter(int ackMode, boolean bNoLocal) 
	{
		super(ackMode);
		m_bNoLocal = bNoLocal;
		setConnectionFactory(JMSTopic.CONNECTION_FACTORY);
	}
	/**
	 * Sets member variable to specify whether to turn on local delivery
	 * This function must be called before router.connect(destinations)
	 */
	public void setNoLocalRouting(boolean noLocal)
	{
		// This only affects destinations that instantiateDestination creates afterwards. Existing
		// destinations keep the flag they were built with.
		m_bNoLocal = noLocal;
	}
	/**
	 * Returns whether no local delivery is turned on.
	 */
	public boolean getNoLocalRouting()
	{
		return m_bNoLocal;		
	}
	/**
	 * Create a destination instance to listen to
	 * @param topic - topic name
	 * @return JMSDestination instance
	 */
	protected JMSDestination instantiateDestination(String topic, int ackMode)
	{
		// Each destination takes the router's current no-local flag and the given acknowledgment
		// mode. Persistent publishing stays off.
		return new JMSTopic(topic,m_bNoLocal,ackMode);
	}	
}
