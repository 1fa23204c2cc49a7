package com.talbevel.ims.j2ee;

import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.ObjectFactory;
import javax.resource.Referenceable;

/**
 * Gives back, at JNDI look-up, the connection factory of a resource adapter. The host's JNDI
 * stores such a factory as its Reference, which the application server would set: here
 * WEB-INF/jetty-env.xml sets it through reference().
 */
public class BoundObjectFactory implements ObjectFactory {
    private static final Map<String, Object> s_factories = new Hashtable<String, Object>();

    /**
     * Sets on the factory the Reference that leads back to it and returns the factory, to be
     * bound under the name.
     */
    public static Object reference(String name, Referenceable factory) {
        s_factories.put(name, factory);
        factory.setReference(new Reference(factory.getClass().getName(), new StringRefAddr("name", name),
                BoundObjectFactory.class.getName(), null));
        return factory;
    }

    public Object getObjectInstance(Object ref, Name name, Context ctx, Hashtable env) {
        return s_factories.get(((Reference) ref).get("name").getContent());
    }
}
