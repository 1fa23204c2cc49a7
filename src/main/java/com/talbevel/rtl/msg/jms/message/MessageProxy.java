/*
 * Decorates any JMS Message by holding a reference and forwarding every Message call to it
 * unchanged, so subclasses override only the calls they change. setMessage stores the target and,
 * when that target is itself a proxy, logs the chain of wrapper classes and dumps the stack, yet
 * still accepts it. peelOffProxy follows getMessage links down to the first non-proxy message, and
 * WriteableMessage uses it to avoid nesting.
 */
package com.talbevel.rtl.msg.jms.message;

import com.talbevel.rtl.util.Debug;

import java.util.Enumeration;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Wraps a JMS message and delegates all Message calls to it.
 */
public class MessageProxy implements Message
{
	/**
	 * The wrapped message. Every forwarding method dereferences it, so it must be non-null before
	 * any Message call. Subclasses read it directly.
	 */
	protected Message msg;

	public MessageProxy (Message msg)
	{
		// Routed through setMessage so the nested-proxy check also runs at construction; null is
		// accepted because instanceof is false for null.
		setMessage(msg);
	}

	public void setMessage (Message msg)
	{
		// The target is stored before the check, so nesting is reported but not refused. The loop
		// below reassigns only the parameter, so the field keeps pointing at the outer proxy.
		this.msg = msg;
		if( msg instanceof MessageProxy )
		{
			StringBuffer trace_back = new StringBuffer();
 			// Each pass appends one wrapper class and steps inward through getMessage, which
 			// subclasses may override. Wrapping a MessageProxy that holds a raw message of class X
 			// logs "-->com.talbevel.rtl.msg.jms.message.MessageProxy-->X".
 			while( msg instanceof MessageProxy )
 			{
 				trace_back.append("-->").append(msg.getClass().getName());
 				msg = ((MessageProxy)msg).getMessage();	
 			}
 			trace_back.append("-->").append(msg.getClass().getName());
			Debug.warn("MessageProxy: proxy on proxy: " + trace_back);
			// Prints the current stack trace to standard error so the code that built the nested
			// proxy can be found.
			Thread.currentThread().dumpStack();
		}
	}
	/**
	 * Returns the immediate target, which may itself be a proxy; peelOffProxy reaches the
	 * innermost message.
	 */
	public Message getMessage()
	{
		return msg;
	}
	
	/**
	 * Unwraps repeatedly until it reaches a non-proxy or null. P1 around P2 around M returns M, a
	 * raw message returns itself, and null returns null.
	 */
	public static Message peelOffProxy(Message msg)
	{
		while (msg!=null && (msg instanceof MessageProxy))
			msg = ((MessageProxy)msg).getMessage();
		return msg;
	}

	/* *************************************************************
	 *                  Implementation of Message
	 * *************************************************************/
	public void acknowledge() throws JMSException
	{
		// From here on each method forwards directly, so return values, side effects and
		// JMSExceptions all come from the wrapped message.
		msg.acknowledge();
	}
	public void clearBody() throws JMSException
	{
		msg.clearBody();
	}
	public void clearProperties() throws JMSException
	{
		msg.clearProperties();
	}
	public boolean getBooleanProperty(String name)
			throws JMSException
	{
		return msg.getBooleanProperty (name);
	}
	public byte getByteProperty(String name)
			throws JMSException
	{
		return msg.getByteProperty (name);
	}
	public double getDoubleProperty(String name)
			throws JMSException
	{
		return msg.getDoubleProperty (name);
	}
	public float getFloatProperty(String name)
			throws JMSException
	{
		return msg.getFloatProperty (name);
	}
	public int getIntProperty(String name)
			throws JMSException
	{
		return msg.getIntProperty (name);
	}
	public String getJMSCorrelationID()
			throws JMSException
	{
		return msg.getJMSCorrelationID ();
	}
	public byte[] getJMSCorrelationIDAsBytes()
			throws JMSException
	{
		return msg.getJMSCorrelationIDAsBytes ();
	}
	public int getJMSDeliveryMode()
			throws JMSException
	{
		return msg.getJMSDeliveryMode();
	}
	public Destination getJMSDestination()
			throws JMSException
	{
		return msg.getJMSDestination ();
	}
	public long getJMSExpiration()
			throws JMSException
	{
		return msg.getJMSExpiration ();
	}
	public String getJMSMessageID()
			throws JMSException
	{
		return msg.getJMSMessageID ();
	}
	public int getJMSPriority()
			throws JMSException
	{
		return msg.getJMSPriority();
	}
	public boolean getJMSRedelivered()
			throws JMSException
	{
		return msg.getJMSRedelivered();
	}
	public Destination getJMSReplyTo()
			throws JMSException
	{
		return msg.getJMSReplyTo();
	}
	public long getJMSTimestamp()
			throws JMSException
	{
		return msg.getJMSTimestamp ();
	}
	public String getJMSType()
			throws JMSException
	{
		return msg.getJMSType ();
	}
	public long getLongProperty(String name)
			throws JMSException
	{
		return msg.getLongProperty (name);
	}
	public Object getObjectProperty(String name)
			throws JMSException
	{
		return msg.getObjectProperty (name);
	}
	public Enumeration getPropertyNames()
			throws JMSException
	{
		// The enumeration is the wrapped message's own; subclasses that add properties, such as
		// WriteableMessage, override this.
		return msg.getPropertyNames();
	}
	public short getShortProperty(String name)
			throws JMSException
	{
		return msg.getShortProperty (name);
	}
	public String getStringProperty(String name)
			throws JMSException
	{
		return msg.getStringProperty (name);
	}
	public boolean propertyExists(String name)
			throws JMSException
	{
		return msg.propertyExists (name);
	}
	public void setBooleanProperty(String name, boolean flag)
			throws JMSException
	{
		msg.setBooleanProperty (name, flag);
	}
	public void setByteProperty(String name, byte value)
			throws JMSException
	{
		msg.setByteProperty (name, value);
	}
	public void setDoubleProperty(String name, double value)
			throws JMSException
	{
		msg.setDoubleProperty (name, value);
	}
	public void setFloatProperty(String name, float value)
			throws JMSException
	{
		msg.setFloatProperty (name, value);
	}
	public void setIntProperty(String name, int value)
			throws JMSException
	{
		msg.setIntProperty (name, value);
	}
	public void setJMSCorrelationID(String correlationId)
			throws JMSException
	{
		msg.setJMSCorrelationID (correlationId);
	}
	public void setJMSCorrelationIDAsBytes(byte[] bytes)
			throws JMSException
	{
		msg.setJMSCorrelationIDAsBytes (bytes);
	}
	public void setJMSDeliveryMode(int mode)
			throws JMSException
	{
		msg.setJMSDeliveryMode (mode);
	}
	public void setJMSDestination(Destination destination)
			throws JMSException
	{
		msg.setJMSDestination (destination);
	}
	public void setJMSExpiration(long expiration)
			throws JMSException
	{
		msg.setJMSExpiration (expiration);
	}
	public void setJMSMessageID(String id)
			throws JMSException
	{
		msg.setJMSMessageID (id);
	}
	public void setJMSPriority(int priority)
			throws JMSException
	{
		msg.setJMSPriority (priority);
	}
	public void setJMSRedelivered(boolean redelivered)
			throws JMSException
	{
		msg.setJMSRedelivered (redelivered);
	}
	public void setJMSReplyTo(Destination destination)
			throws JMSException
	{
		msg.setJMSReplyTo (destination);
	}
	public void setJMSTimestamp(long timestamp)
			throws JMSException
	{
		msg.setJMSTimestamp (timestamp);
	}
	public void setJMSType(String type)
			throws JMSException
	{
		msg.setJMSType (type);
	}
	public void setLongProperty(String name, long value)
			throws JMSException
	{
		msg.setLongProperty (name, value);
	}
	public void setObjectProperty(String name, Object object)
			throws JMSException
	{
		msg.setObjectProperty (name, object);
	}
	public void setShortProperty(String name, short value)
			throws JMSException
	{
		msg.setShortProperty (name, value);
	}
	public void setStringProperty(String name, String value)
			throws JMSException
	{
		msg.setStringProperty (name, value);
	}
}
