package com.talbevel.llsdk6.imsimpl.utility;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Looks up objects by JNDI name, keeping each one found.
 */
public class ServiceLocator {

    private static final ServiceLocator instance = new ServiceLocator();

    private final Map<String, Object> cache = new ConcurrentHashMap<String, Object>();

    private ServiceLocator() {
    }

    public static ServiceLocator getInstance() {
        return instance;
    }

    /** The object bound to the JNDI name; throws NamingException when none is. */
    public Object lookup(String jndiName) throws NamingException {
        Object o = cache.get(jndiName);
        if (o == null) {
            InitialContext ctx = new InitialContext();
            try {
                o = ctx.lookup(jndiName);
            } finally {
                ctx.close();
            }
            if (o != null)
                cache.put(jndiName, o);
        }
        return o;
    }
}
