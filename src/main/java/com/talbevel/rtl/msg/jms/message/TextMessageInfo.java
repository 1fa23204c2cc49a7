/*
 * Keeps a TextMessage body in memory as a String that is set at construction, replaced by setText
 * and cleared to null by clearBody.
 */
package com.talbevel.rtl.msg.jms.message;

import java.io.Serializable;
import java.util.HashMap;

import javax.jms.JMSException;
import javax.jms.TextMessage;

/**
 * Message Info wraps data that should be sent in a JMS message.
 */
public class TextMessageInfo extends SimpleMessageInfo implements TextMessage, Serializable
{
	private static final long serialVersionUID = -5672858572145370219L;
	String	m_text = null;

    public TextMessageInfo(String text)
    {
        m_text = text;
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
        m_text = null;
    }

    public HashMap getProperties()
    {
        // Returns the inherited map itself, not a copy.
        return m_properties;
    }
}
