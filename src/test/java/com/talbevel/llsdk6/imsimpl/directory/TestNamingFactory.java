/*
 * Supplies a JNDI Context proxy whose lookups are served from the static BOUND map. Tests that set
 * java.naming.factory.initial to this class can then hand Derby data sources to code that looks
 * them up by name. The environment argument is ignored.
 */
package com.talbevel.llsdk6.imsimpl.directory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

/** A JNDI root for the tests: lookup(name) answers what the test bound under that name. */
public class TestNamingFactory implements InitialContextFactory {

    /**
     * Static and shared by every test in the JVM; a later put under the same name replaces the
     * earlier binding.
     */
    public static final Map<String, Object> BOUND = new HashMap<String, Object>();

    public Context getInitialContext(Hashtable<?, ?> environment) {
        return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Context.class }, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                // String.valueOf lets a String argument and a Name argument match the same key by
                // their text.
                if (m.getName().equals("lookup") && BOUND.containsKey(String.valueOf(args[0])))
                    return BOUND.get(String.valueOf(args[0]));
                if (m.getName().equals("lookup"))
                    throw new NameNotFoundException(String.valueOf(args[0]));
                // Every other Context method, close included, returns null.
                return null;
            }
        });
    }
}
