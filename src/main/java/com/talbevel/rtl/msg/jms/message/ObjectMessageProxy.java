package com.talbevel.rtl.msg.jms.message;

import com.talbevel.rtl.util.Debug;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;

/**
 * Wraps a JMS object message; the body can be replaced locally and is
 * otherwise read once from the wrapped message.
 */
public class ObjectMessageProxy extends MessageProxy implements ObjectMessage
{
    ObjectMessage objectMsg;
    Serializable body = null;

    public ObjectMessageProxy(ObjectMessage msg)
    {
        super(msg);
        // Keeps the wrapped message typed as ObjectMessage so body calls need no cast.
        objectMsg=msg;;
        // The superclass constructor has already warned for any proxy wrapped here, so nesting an
        // ObjectMessageProxy logs two warnings and two stack dumps.
        if( msg instanceof ObjectMessageProxy )
        {
            StringBuffer trace_back = new StringBuffer();
            while (msg instanceof ObjectMessageProxy)
            {
                trace_back.append("-->").append(msg.getClass().getName());
                msg = (ObjectMessage)((ObjectMessageProxy)msg).getMessage();
            }
            trace_back.append("-->").append(msg.getClass().getName());
            Debug.warn("ObjectMessageProxy: proxy on proxy: " + trace_back);
            Thread.currentThread().dumpStack();
        }
    }
    public Message getMessage()
    {
        return objectMsg;
    }


    public void setBody(Serializable obj)
    {
        body = obj;
    }
    public Serializable getBody()
    {
        return body;
    }


    /**
     * The first read caches the wrapped body. After that the cached value is returned, including
     * one set by setBody; a null body is re-read on each call.
     */
    public Serializable getObject () throws JMSException
    {
        if (body == null)
            body = objectMsg.getObject();
        return body;
    }

    /**
     * Writes to the wrapped message and clears the cached body, so the next getObject reads
     * the value just set.
     */
    public void setObject (Serializable obj) throws JMSException
    {
        objectMsg.setObject(obj);
        body = null;
    }
}
