/*
 * Keeps an ObjectMessage body in memory as a single Serializable next to the inherited property
 * map, with no JMS provider behind it.
 */
package com.talbevel.rtl.msg.jms.message;

import java.io.Serializable;
import java.util.HashMap;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;

/**
 * Message Info wraps data that should be sent in a JMS message.
 */
public class ObjectMessageInfo extends SimpleMessageInfo implements ObjectMessage, Serializable
{
    private static final long serialVersionUID = -7487121693440551950L;
    Serializable m_object = null;
    public ObjectMessageInfo (Serializable object)
    {
        m_object = object;
    }

    public Serializable getObject() throws JMSException
    {
        return m_object;
    }

    public void setObject(Serializable object) throws JMSException
    {
        m_object = object;
    }

    public void clearBody() throws JMSException
    {
        m_object = null;
    }

    public HashMap getProperties()
    {
        // Returns the live map, so changes made through it are seen by the property getters.
        return m_properties;
    }


}
