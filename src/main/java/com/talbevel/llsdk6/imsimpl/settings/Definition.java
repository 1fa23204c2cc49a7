package com.talbevel.llsdk6.imsimpl.settings;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Base of the settings definitions of an environment: the values of the definition's element in
 * the settings file, as flat properties (see ObjectModel.toProperties): the element's attributes by
 * name and those of its child elements as "Child.i.attribute".
 */
public abstract class Definition implements Serializable {

    private static final long serialVersionUID = 1L;

    protected final Properties props;

    protected Definition(Properties props) {
        this.props = props == null ? new Properties() : props;
    }

    public Properties getProperties() {
        return props;
    }

    protected String str(String name) {
        return props.getProperty(name);
    }

    protected boolean bool(String name, boolean def) {
        String v = props.getProperty(name);
        return v == null ? def : Boolean.parseBoolean(v.trim()) || "yes".equalsIgnoreCase(v.trim()) || "1".equals(v.trim());
    }

    protected long num(String name, long def) {
        try {
            return Long.parseLong(props.getProperty(name).trim());
        } catch (Exception e) {
            return def;
        }
    }

    /** The attributes of the child elements of the name, one table per child, in order. */
    protected Vector<Hashtable<String, String>> children(String prefix, Properties p) {
        Vector<Hashtable<String, String>> ret = new Vector<Hashtable<String, String>>();
        for (int i = 0;; i++) {
            Hashtable<String, String> one = new Hashtable<String, String>();
            String pre = prefix + "." + i + ".";
            for (String key : p.stringPropertyNames())
                if (key.startsWith(pre))
                    one.put(key.substring(pre.length()), p.getProperty(key));
            if (one.isEmpty())
                break;
            ret.add(one);
        }
        return ret;
    }

    protected Vector<Hashtable<String, String>> children(String prefix) {
        return children(prefix, props);
    }

    /** The values of one attribute of the child elements of the name. */
    protected Vector<String> childValues(String prefix, String attribute) {
        Vector<String> ret = new Vector<String>();
        for (Hashtable<String, String> c : children(prefix))
            if (c.get(attribute) != null)
                ret.add(c.get(attribute));
        return ret;
    }
}
