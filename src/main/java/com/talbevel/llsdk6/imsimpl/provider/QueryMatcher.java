package com.talbevel.llsdk6.imsimpl.provider;

import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.sdk.apiutil.SmApiException;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Matches stored objects against a query object (TaskObjectQuery, RoleObjectQuery): every field
 * of the query that is set must match the object's attribute of the same name (without the
 * leading underscore, lower case; array fields give name1, name2, ...). Text values may hold "*"
 * wildcards and are compared ignoring case.
 */
class QueryMatcher {

    private final Map<String, String> criteria = new LinkedHashMap<String, String>();

    QueryMatcher(Object query, Map<String, String> renames) {
        for (Field f : query.getClass().getDeclaredFields()) {
            if (java.lang.reflect.Modifier.isStatic(f.getModifiers()))
                continue;
            f.setAccessible(true);
            try {
                Object v = f.get(query);
                String name = f.getName().replaceFirst("^_", "").toLowerCase();
                if (renames != null && renames.containsKey(name))
                    name = renames.get(name);
                if (v instanceof Object[]) {
                    Object[] a = (Object[]) v;
                    for (int i = 0; i < a.length; i++)
                        add(name.replaceFirst("s$", "") + (i + 1), a[i]);
                } else {
                    add(name, v);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void add(String name, Object v) {
        if (v == null)
            return;
        String s = v instanceof ActionType ? ((ActionType) v).getFriendlyName()
                : v instanceof ObjectType ? ((ObjectType) v).getFriendlyName() : v.toString();
        if (!"*".equals(s) && s.length() > 0)
            criteria.put(name, s);
    }

    boolean matches(ManagedObject mo) throws SmApiException {
        for (Map.Entry<String, String> c : criteria.entrySet()) {
            String value = mo.getAttribute(c.getKey());
            if (value == null && c.getValue().equalsIgnoreCase("false"))
                continue;
            String regex = "(?i)" + Pattern.quote(c.getValue()).replace("*", "\\E.*\\Q");
            if (value == null || !value.matches(regex))
                return false;
        }
        return true;
    }
}
