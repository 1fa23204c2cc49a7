/*
 * Holds a JMS body in memory, either a Serializable object or a String, on top of the inherited
 * property map, so one instance can serve as an ObjectMessage or a TextMessage without a JMS
 * provider.
 */
package com.talbevel.rtl.msg.jms.message;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

/**
 * Message Info wraps data that should be sent in a JMS message.
 */
public class MessageInfo extends SimpleMessageInfo implements ObjectMessage, TextMessage
{
    private static final long serialVersionUID = 4830738208727848539L;
    Serializable m_object = null;
    String m_text = null;

    public MessageInfo (){}
    public MessageInfo (Serializable object)
    {
        this.m_object = object;
    }
    public MessageInfo (String text)
    {
        this.m_text = text;
    }

    public Serializable getObject() throws JMSException
    {
        // Falls back to the text when no object is set: new MessageInfo("hi").getObject() returns
        // "hi", while getText never falls back to the object.
        if (m_object == null && m_text != null)
            return m_text;
        else
            return m_object;
    }

    public void setObject(Serializable object) throws JMSException
    {
        m_object = object;
    }

    public String getText() throws JMSException
    {
        return m_text;
    }

    public void setText(String text) throws JMSException
    {
        m_text = text;
    }

    public void clearBody() throws JMSException
    {
        m_object = null;
        m_text = null;
    }

}
