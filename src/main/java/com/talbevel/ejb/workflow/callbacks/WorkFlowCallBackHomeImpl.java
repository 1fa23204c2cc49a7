/*
 * One handler class plays two roles. With no bean it serves the home proxy, and create() builds a
 * bean and wraps it in a second proxy backed by a handler that holds it. With a bean, every call
 * is forwarded by reflection to that bean.
 */
package com.talbevel.ejb.workflow.callbacks;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * The home that an EJB container would bind at alias_workflow_callback_ejb: create() gives a
 * WorkFlowCallBack whose calls run on a new WorkFlowCallBackBean.
 */
public class WorkFlowCallBackHomeImpl implements InvocationHandler {
    private final WorkFlowCallBackBean m_bean;

    private WorkFlowCallBackHomeImpl(WorkFlowCallBackBean bean) {
        m_bean = bean;
    }

    public static WorkFlowCallBackHome newHome() {
        return (WorkFlowCallBackHome) Proxy.newProxyInstance(WorkFlowCallBackHome.class.getClassLoader(),
                new Class[] { WorkFlowCallBackHome.class }, new WorkFlowCallBackHomeImpl(null));
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            // Matches by name and parameter types, so the bean needs a public method with the same
            // signature; otherwise NoSuchMethodException is thrown.
            if (m_bean != null) {
                return WorkFlowCallBackBean.class.getMethod(method.getName(), method.getParameterTypes()).invoke(m_bean, args);
            }
            if (!method.getName().equals("create")) {
                return method.invoke(this, args);
            }
            // Each create gets a fresh bean, and ejbCreate runs before the first call can reach
            // it.
            WorkFlowCallBackBean bean = new WorkFlowCallBackBean();
            bean.ejbCreate();
            return Proxy.newProxyInstance(WorkFlowCallBack.class.getClassLoader(),
                    new Class[] { WorkFlowCallBack.class }, new WorkFlowCallBackHomeImpl(bean));
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so callers get the exception the bean method threw.
            throw e.getCause();
        }
    }
}
