package com.talbevel.ejb.message;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

/**
 * A server command sent between the nodes of a cluster: a JMS message that carries the command
 * name, the GUID of the sending server and the command's properties.
 */
public class ServerCommandMessage
{
    /** Message property holding the command name. */
    public static final String COMMAND_PROPERTY = "command";
    /** Message property holding the GUID of the sending server. */
    public static final String SERVER_GUID_PROPERTY = "serverGuid";

    private Message m_message;

    /**
     * Creates a new command message in the given session.
     */
    public ServerCommandMessage(Session session, String serverGuid, String command) throws JMSException
    {
        m_message = session.createMessage();
        m_message.setStringProperty(SERVER_GUID_PROPERTY, serverGuid);
        m_message.setStringProperty(COMMAND_PROPERTY, command);
    }

    /**
     * Wraps a command message received from the topic.
     */
    public ServerCommandMessage(Message message)
    {
        m_message = message;
    }

    public String getCommand() throws JMSException
    {
        return m_message.getStringProperty(COMMAND_PROPERTY);
    }

    public String getMessageID() throws JMSException
    {
        return m_message.getJMSMessageID();
    }

    public String getStringProperty(String name) throws JMSException
    {
        return m_message.getStringProperty(name);
    }

    public int getIntProperty(String name) throws JMSException
    {
        return m_message.getIntProperty(name);
    }

    /**
     * Copies every entry of the table onto the message as an object property.
     */
    public void setProperties(Hashtable properties) throws JMSException
    {
        if (properties == null)
            return;
        for (Enumeration keys = properties.keys(); keys.hasMoreElements();)
        {
            String key = (String) keys.nextElement();
            m_message.setObjectProperty(key, properties.get(key));
        }
    }

    public Message getRawMessage()
    {
        return m_message;
    }
}
