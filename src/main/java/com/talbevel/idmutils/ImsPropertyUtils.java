package com.talbevel.idmutils;

import java.beans.Introspector;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.MethodUtils;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.log4j.Logger;

/**
 * Bean property access by name, used to copy a tab's Config entries and raw data onto handlers
 * and their beans. A name may be a nested path such as "profile.name".
 */
public class ImsPropertyUtils {

    private static final Logger logger = Logger.getLogger(ImsPropertyUtils.class);

    /**
     * Returns the property value, or null when the bean has no readable property of that name.
     */
    public static Object getProperty(Object bean, String name) {
        try {
            return PropertyUtils.getProperty(bean, beanName(name));
        } catch (Exception e) {
            logger.debug("Unable to read property " + name + " of " + bean + ": " + e);
            return null;
        }
    }

    /**
     * Returns the property value converted to a String, or null.
     */
    public static String getPropertyAsString(Object bean, String name) {
        try {
            return BeanUtils.getProperty(bean, beanName(name));
        } catch (Exception e) {
            logger.debug("Unable to read property " + name + " of " + bean + ": " + e);
            return null;
        }
    }

    /**
     * Sets the property, converting the value to the property type. A name the bean has no
     * writable property for is ignored.
     */
    public static void setProperty(Object bean, String name, Object value) throws Exception {
        try {
            BeanUtils.setProperty(bean, beanName(name), value);
        } catch (InvocationTargetException e) {
            throw unwrap(e);
        }
    }

    /** The bean property of a name as TEWS schemas write it ("TaskId" is the property taskId of getTaskId). */
    private static String beanName(String name) {
        StringBuilder b = new StringBuilder();
        for (String part : name.split("\\.", -1))
            b.append(b.length() == 0 ? "" : ".").append(Introspector.decapitalize(part));
        return b.toString();
    }

    /**
     * Calls the public method of that name without arguments.
     */
    public static Object invokeMethod(Object bean, String name) throws Exception {
        return invoke(bean, bean.getClass().getMethod(name), new Object[0]);
    }

    /**
     * Calls the public one-argument method of that name that accepts the argument.
     */
    public static Object invokeMethod(Object bean, String name, Object arg) throws Exception {
        Method[] methods = bean.getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            Class[] types = methods[i].getParameterTypes();
            if (methods[i].getName().equals(name) && types.length == 1
                    && (arg == null ? !types[0].isPrimitive()
                            : (types[0].isPrimitive() ? MethodUtils.getPrimitiveWrapper(types[0]) : types[0]).isInstance(arg)))
                return invoke(bean, methods[i], new Object[] { arg });
        }
        throw new NoSuchMethodException(bean.getClass().getName() + "." + name);
    }

    private static Object invoke(Object bean, Method method, Object[] args) throws Exception {
        try {
            return method.invoke(bean, args);
        } catch (InvocationTargetException e) {
            throw unwrap(e);
        }
    }

    private static Exception unwrap(InvocationTargetException e) {
        Throwable cause = e.getTargetException();
        if (cause instanceof Exception)
            return (Exception) cause;
        if (cause instanceof Error)
            throw (Error) cause;
        return e;
    }
}
