/*
 * Implements the Message interface entirely in memory, without a JMS provider. Properties live in
 * a HashMap keyed by name and are boxed by the typed setters. The message ID is the only header
 * that is stored; every other header setter does nothing, and its getter returns a fixed value.
 * Body and acknowledge methods are no-ops for subclasses to override. Serializing an instance also
 * writes the property map, so every stored value must itself be serializable.
 */
package com.talbevel.rtl.msg.jms.message;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Message Info wraps data that should be sent in a JMS message.
 */
public class SimpleMessageInfo implements Message, Serializable
{
    private static final long serialVersionUID = -5359091247933924714L;
    /**
     * Package-visible so subclasses and WriteableMessage can read and expose it directly. Values
     * are the wrapper objects, or the raw objects, put there by the setters.
     */
    HashMap m_properties = new HashMap();
    String msgID = null;

    public void acknowledge() throws JMSException
    {
    }

    public void clearBody() throws JMSException
    {
    }

    public void clearProperties() throws JMSException
    {
        m_properties.clear();
    }

    /**
     * The stored value is cast, not converted. After setIntProperty("n", 5), getLongProperty("n")
     * throws ClassCastException, and an absent name unboxes null into a NullPointerException. The
     * same holds for every typed getter below.
     */
    public boolean getBooleanProperty(String name) throws JMSException
    {
        return ((Boolean)m_properties.get(name)).booleanValue();
    }

    public byte getByteProperty(String name) throws JMSException
    {
        return ((Byte)m_properties.get(name)).byteValue();
    }

    public double getDoubleProperty(String name) throws JMSException
    {
        return ((Double)m_properties.get(name)).doubleValue();
    }

    public float getFloatProperty(String name) throws JMSException
    {
        return ((Float)m_properties.get(name)).floatValue();
    }

    public int getIntProperty(String name) throws JMSException
    {
        return ((Integer)m_properties.get(name)).intValue();
    }

    public String getJMSCorrelationID() throws JMSException
    {
        return null;
    }

    public byte[] getJMSCorrelationIDAsBytes() throws JMSException
    {
        return null;
    }

    public int getJMSDeliveryMode() throws JMSException
    {
        // These are fixed defaults, since the matching setters discard their arguments.
        return javax.jms.Message.DEFAULT_DELIVERY_MODE;
    }

    public Destination getJMSDestination() throws JMSException
    {
        return null;
    }

    public long getJMSExpiration() throws JMSException
    {
        // Expiration, like the timestamp below, reads 0 whatever was set.
        return 0;
    }

    public String getJMSMessageID() throws JMSException
    {
        return msgID;
    }

    public int getJMSPriority() throws JMSException
    {
        return javax.jms.Message.DEFAULT_PRIORITY;
    }

    public boolean getJMSRedelivered() throws JMSException
    {
        return false;
    }

    public Destination getJMSReplyTo() throws JMSException
    {
        return null;
    }

    public long getJMSTimestamp() throws JMSException
    {
        return 0;
    }

    public String getJMSType() throws JMSException
    {
        return null;
    }

    public long getLongProperty(String name) throws JMSException
    {
        return ((Long)m_properties.get(name)).longValue();
    }

    public Object getObjectProperty(String name) throws JMSException
    {
        return m_properties.get(name);
    }

    public Enumeration getPropertyNames() throws JMSException
    {
        // Copies the current keys into a Vector, so the enumeration is a snapshot unaffected by
        // later puts. Its order follows HashMap iteration and is unspecified.
        Vector propertyNames = new Vector(m_properties.keySet());
        return propertyNames.elements();
    }

    public short getShortProperty(String name) throws JMSException
    {
        return ((Short)m_properties.get(name)).shortValue();
    }

    public String getStringProperty(String name) throws JMSException
    {
        // Converts any stored type through toString, so an Integer 5 gives "5". An absent name, or
        // one set to null, throws NullPointerException.
        return m_properties.get(name).toString();
    }

    public boolean propertyExists(String name) throws JMSException
    {
        // True even when the stored value is null, for example after setStringProperty("s", null).
        return m_properties.containsKey(name);
    }

    public void setBooleanProperty(String name, boolean flag) throws JMSException
    {
        m_properties.put(name, new Boolean(flag));
    }

    public void setByteProperty(String name, byte value) throws JMSException
    {
        m_properties.put(name, new Byte(value));
    }

    public void setDoubleProperty(String name, double value) throws JMSException
    {
        m_properties.put(name, new Double(value));
    }

    public void setFloatProperty(String name, float value) throws JMSException
    {
        m_properties.put(name, new Float(value));
    }

    public void setIntProperty(String name, int value) throws JMSException
    {
        m_properties.put(name, new Integer(value));
    }

    /**
     * From here on, every header setter except setJMSMessageID discards its argument, so the
     * header getters keep returning their defaults.
     */
    public void setJMSCorrelationID(String correlationId) throws JMSException
    {
    }

    public void setJMSCorrelationIDAsBytes(byte[] bytes) throws JMSException
    {
    }

    public void setJMSDeliveryMode(int mode) throws JMSException
    {
    }

    public void setJMSDestination(Destination destination) throws JMSException
    {
    }

    public void setJMSExpiration(long expiration) throws JMSException
    {
    }

    public void setJMSMessageID(String id) throws JMSException
    {
        msgID = id;
    }

    public void setJMSPriority(int priority) throws JMSException
    {
    }

    public void setJMSRedelivered(boolean redelivered) throws JMSException
    {
    }

    public void setJMSReplyTo(Destination destination) throws JMSException
    {
    }

    public void setJMSTimestamp(long timestamp) throws JMSException
    {
    }

    public void setJMSType(String type) throws JMSException
    {
    }

    public void setLongProperty(String name, long value) throws JMSException
    {
        m_properties.put(name, new Long(value));
    }

    public void setObjectProperty(String name, Object object) throws JMSException
    {
        // Stores any object without a type check. Later typed reads need the matching wrapper
        // class, and serialization needs the value to be Serializable.
        m_properties.put(name, object);
    }

    public void setShortProperty(String name, short value) throws JMSException
    {
        m_properties.put(name, new Short(value));
    }

    public void setStringProperty(String name, String value) throws JMSException
    {
        m_properties.put(name, value);
    }
}
