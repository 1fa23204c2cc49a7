/*
 * Lets properties be written on top of an existing message without altering that message. Setters
 * store into a local overlay map, and getters read the overlay first, falling back to the wrapped
 * message. The constructor strips any proxy layers, so the wrapper starts out holding the
 * innermost message. Object-body calls are forwarded only when that message is an ObjectMessage.
 */
package com.talbevel.rtl.msg.jms.message;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;

/**
* This class is used to implement a Writable MessageProxy.
*/
public class WriteableMessage extends MessageProxy implements ObjectMessage
{
	/**
	 * Only this instance's property map is used, as the overlay; its entries hide same-named
	 * properties of the wrapped message.
	 */
	MessageInfo m_info = new MessageInfo();
	/**
	 * Null when the wrapped message is not an ObjectMessage; in that case setObject does nothing
	 * and getObject returns null.
	 */
	ObjectMessage   m_objectMsg;

    public WriteableMessage (Message msg)
    {
    	// super(null) skips the nested-proxy warning. Peeling first means new WriteableMessage(new
    	// MessageProxy(m)) wraps m directly.
    	super(null);
    	msg = peelOffProxy(msg);
    	setMessage(msg);
    	if( msg instanceof ObjectMessage )
    		m_objectMsg = (ObjectMessage)msg;
    }

    public void  setObject(Serializable obj) throws JMSException
    {
    	if( m_objectMsg != null )
    		m_objectMsg.setObject(obj);
    }

    public Serializable getObject() throws JMSException
    {
    	if( m_objectMsg != null )
    		return m_objectMsg.getObject();
    	return null;
    }


	public Enumeration getPropertyNames() throws JMSException
	{
		// Overlay names come first, then wrapped names not already listed, so overlay {a} over
		// wrapped {a, b} yields a, b with no duplicate.
		Vector propertyNames = new Vector(m_info.m_properties.keySet());

		Enumeration e = msg.getPropertyNames();
		while(e.hasMoreElements())
		{
			String name = (String)e.nextElement();
			if( !propertyNames.contains(name) )
				propertyNames.add(name);
		}
		return propertyNames.elements();
	}

	public void clearProperties() throws JMSException
	{
		m_info.m_properties.clear();
		super.clearProperties();
	}

	public boolean propertyExists(String name) throws JMSException
	{
		// A local value hides the wrapped one. clearProperties clears this overlay as well as
		// forwarding to the wrapped message.
		if( m_info.m_properties.containsKey(name) == true )
			return true;
		return msg.propertyExists( name);
	}

	public boolean getBooleanProperty(String name)
			throws JMSException
	{
		// Each typed getter below asks the overlay first and reads the wrapped message only for
		// names absent there.
		if (m_info.propertyExists(name) == false)
			return msg.getBooleanProperty(name);
		return ((Boolean) m_info.m_properties.get(name)).booleanValue();
	}

	public byte getByteProperty(String name) throws JMSException
	{
		if (m_info.propertyExists(name) == false)
			return msg.getByteProperty(name);
		return ((Byte) m_info.m_properties.get(name)).byteValue();
	}

	public double getDoubleProperty(String name) throws JMSException
	{
		if (m_info.propertyExists(name) == false)
			return msg.getDoubleProperty(name);
		return ((Double) m_info.m_properties.get(name)).doubleValue();
	}

	public float getFloatProperty(String name) throws JMSException
	{
		if (m_info.propertyExists(name) == false)
			return msg.getFloatProperty(name);
		return ((Float) m_info.m_properties.get(name)).floatValue();
	}

	public int getIntProperty(String name) throws JMSException
	{
		// If the wrapped message has int n = 1 and setIntProperty("n", 2) was called, this returns
		// 2. Overlay values are cast, not converted, so an int set here and read by
		// getLongProperty throws ClassCastException. Names absent from the overlay follow the
		// wrapped message's own rules.
		if (m_info.propertyExists(name) == false)
			return msg.getIntProperty(name);
		return ((Integer) m_info.m_properties.get(name)).intValue();
	}

	public long getLongProperty(String name) throws JMSException
	{
		if (m_info.propertyExists(name) == false)
			return msg.getLongProperty(name);
		return ((Long) m_info.m_properties.get(name)).longValue();
	}

	public Object getObjectProperty(String name) throws JMSException
	{
		if (m_info.propertyExists(name) == false)
			return msg.getObjectProperty(name);
		return m_info.m_properties.get(name);
	}

	public short getShortProperty(String name) throws JMSException
	{
		if (m_info.propertyExists(name) == false)
			return msg.getShortProperty(name);
		return ((Short) m_info.m_properties.get(name)).shortValue();
	}

	public String getStringProperty(String name) throws JMSException
	{
		if (m_info.propertyExists(name) == false)
			return msg.getStringProperty(name);
		// Any overlay value is turned into text, so a stored Integer 2 reads as "2".
		return m_info.m_properties.get(name).toString();
	}

	public void setBooleanProperty(String name, boolean flag) throws JMSException
	{
		// Setters write only the overlay and leave the wrapped message's properties as they were.
		m_info.m_properties.put(name, new Boolean (flag));
	}

	public void setByteProperty(String name, byte value) throws JMSException
	{
		m_info.m_properties.put(name, new Byte (value));
	}

	public void setDoubleProperty(String name, double value)
			throws JMSException
	{
		m_info.m_properties.put(name, new Double (value));
	}

	public void setFloatProperty(String name, float value) throws JMSException
	{
		m_info.m_properties.put(name, new Float (value));
	}

	public void setIntProperty(String name, int value) throws JMSException
	{
		m_info.m_properties.put(name, new Integer (value));
	}

	public void setLongProperty(String name, long value) throws JMSException
	{
		m_info.m_properties.put(name, new Long (value));
	}

	public void setObjectProperty(String name, Object object)
			throws JMSException
	{
		m_info.m_properties.put(name, object);
	}

	public void setShortProperty(String name, short value) throws JMSException
	{
		m_info.m_properties.put(name, new Short (value));
	}

	public void setStringProperty(String name, String value) throws JMSException
	{
		m_info.m_properties.put(name, value);
	}
}
