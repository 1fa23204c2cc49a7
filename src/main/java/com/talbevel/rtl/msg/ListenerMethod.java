package com.talbevel.rtl.msg;

import java.lang.reflect.Method;

import javax.jms.Message;
import javax.jms.MessageListener;

/**
 * Adapts a public method of any object that has the onMessage signature into a MessageListener.
 */
public class ListenerMethod implements MessageListener
{
    Object m_object = null;
    Method m_method = null;

    static protected Class[] s_onMessageParams = null;

    // Parameter types of MessageListener.onMessage, used to look up the target method.
    static
    {
        // The parameter types come from MessageListener itself, which is a single
        // javax.jms.Message.
        Method[] methods = MessageListener.class.getMethods();
        for (int i = 0; i < methods.length; ++i)
            if (methods[i].getName().equals("onMessage"))
            {
                s_onMessageParams = methods[i].getParameterTypes();
                break;
            }
    }

    public ListenerMethod(Object object, String method) throws NoSuchMethodException
    {
        m_object = object;
        // getMethod finds only public methods, inherited ones included, so a bad name fails here
        // rather than at delivery.
        m_method = object.getClass().getMethod(method, s_onMessageParams);        
    }

    public void onMessage(Message msg)
    {
        try
        {
            Object[] params = new Object[1];
            params[0] = msg;
            // Exceptions thrown by the target arrive wrapped in InvocationTargetException and are
            // passed on to the caller along with access errors.
            m_method.invoke(m_object, params);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }
}
