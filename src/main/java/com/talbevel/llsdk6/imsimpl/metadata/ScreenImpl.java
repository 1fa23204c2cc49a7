package com.talbevel.llsdk6.imsimpl.metadata;

import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.metadata.Screen;
import com.talbevel.llsdk6.imsapi.metadata.ScreenDefinition;
import com.talbevel.llsdk6.imsapi.metadata.ScreenField;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.PermissionType;
import com.talbevel.llsdk6.imsimpl.collections.PropertyDictImpl;
import com.talbevel.llsdk6.imsimpl.environment.ImsEnvironmentImpl;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * A screen of the environment, kept in the environment's linked data: section "Screen.&lt;tag&gt;"
 * holds its name, objecttype and definition (the tag of its screen definition) and its fields,
 * "&lt;group&gt;.&lt;n&gt;.name", ".attribute", ".permission" and ".logical" for the n-th field
 * (from 1) of each group ("Fields", "SearchFields", "ResultFields"); section
 * "Screen.&lt;tag&gt;.&lt;section&gt;" holds the screen's own linked data and
 * "Screen.&lt;tag&gt;.&lt;group&gt;.&lt;n&gt;.&lt;section&gt;" that of a field.
 */
public class ScreenImpl implements Screen {

    private static final Logger logger = Logger.getLogger(ScreenImpl.class);

    public static final String SECTION_PREFIX = "Screen.";

    private final ImsEnvironmentImpl env;
    private final String tag;
    private final Map<String, String> values;

    private ScreenImpl(ImsEnvironmentImpl env, String tag, Map<String, String> values) {
        this.env = env;
        this.tag = tag;
        this.values = values;
    }

    /** The stored screen with the tag, null when the environment has none. */
    public static ScreenImpl read(ImsEnvironmentImpl env, String tag) throws SmApiException {
        Map<String, String> values = env.getLinkedData(SECTION_PREFIX + tag);
        return values == null ? null : new ScreenImpl(env, tag, values);
    }

    public String getTag() {
        return tag;
    }

    public String getUniqueName() {
        return SECTION_PREFIX + tag;
    }

    public String getFriendlyName() {
        String name = values.get("name");
        return name == null ? tag : name;
    }

    public ObjectType getAssociatedObjectType() {
        ObjectType t = ObjectType.fromString(values.get("objecttype"));
        return t == null ? ObjectType.NONE : t;
    }

    public ImsEnvironment getEnvironment() {
        return env;
    }

    /** The screen definition plug-in with the screen's definition tag, null when there is none. */
    public ScreenDefinition getScreenDefinition() {
        String def = values.get("definition");
        if (def == null || env.getPluginManager() == null)
            return null;
        for (Object p : env.getPluginManager().getPlugins(ScreenDefinitionPlugin.KEY))
            if (def.equals(((ScreenDefinitionPlugin) p).getTag()))
                return (ScreenDefinition) p;
        return null;
    }

    /** The fields of the group in their order; empty when the group has none. */
    public Vector<ScreenField> getScreenFields(String group) throws SmApiException {
        Vector<ScreenField> fields = new Vector<ScreenField>();
        for (int n = 1; values.containsKey(group + "." + n + ".attribute"); n++) {
            String key = group + "." + n + ".";
            PermissionType perm = PermissionType.READONLY;
            try {
                perm = PermissionType.valueOf(values.get(key + "permission"));
            } catch (Exception e) {
                logger.debug("Field " + key + " of screen " + tag + " is read only");
            }
            ScreenFieldImpl f = new ScreenFieldImpl(values.get(key + "name"), values.get(key + "attribute"), perm,
                Boolean.parseBoolean(values.get(key + "logical")));
            String prefix = SECTION_PREFIX + tag + "." + key;
            for (String section : sections(prefix))
                f.getLinkedDataDict(section).putAll(env.getLinkedData(prefix + section));
            fields.add(f);
        }
        return fields;
    }

    /** The names of the sections stored under the prefix (without it). */
    private Vector<String> sections(String prefix) throws SmApiException {
        Vector<String> ret = new Vector<String>();
        for (String name : env.getLinkedDataSectionNames())
            if (name.startsWith(prefix) && name.indexOf('.', prefix.length()) < 0)
                ret.add(name.substring(prefix.length()));
        return ret;
    }

    /** The screen's own named dictionary; an empty one when it has none. */
    public PropertyDict getLinkedDataDict(String section) throws SmApiException {
        Map<String, String> ld = env.getLinkedData(SECTION_PREFIX + tag + "." + section);
        return new PropertyDictImpl(section, ld == null ? new Hashtable() : new Hashtable(ld));
    }
}
