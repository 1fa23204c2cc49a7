/*
 * Turns a task or role query into an ordered map from attribute name to text pattern, then tests
 * stored objects against it; RoleProviderBase.search builds one matcher per query and calls
 * matches on each role. Criteria that are unset, empty or just "*" are dropped at construction, so
 * a query with nothing set matches every object.
 */
package com.talbevel.llsdk6.imsimpl.provider;

import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.search.RoleObjectQuery;
import com.talbevel.llsdk6.imsapi.search.TaskObjectQuery;
import com.talbevel.llsdk6.imsimpl.managedobject.RoleImpl;
import com.talbevel.llsdk6.imsimpl.managedobject.TaskImpl;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Matches stored objects against a query (TaskObjectQuery, RoleObjectQuery): every criterion of
 * the query that is set must match the object's attribute. Text values may hold "*" wildcards and
 * are compared ignoring case; "*" alone matches anything.
 */
class QueryMatcher {

    /**
     * Insertion order follows the constructor, so matches tests criteria in that order and stops
     * at the first mismatch.
     */
    private final Map<String, String> criteria = new LinkedHashMap<String, String>();

    QueryMatcher(TaskObjectQuery q) {
        add(TaskImpl.ATTR_NAME, q.getName());
        add(TaskImpl.ATTR_TAG, q.getTag());
        add(TaskImpl.ATTR_DESCRIPTION, q.getDescription());
        add(TaskImpl.ATTR_URL, q.getURL());
        add(TaskImpl.ATTR_APPLICATION, q.getApplication());
        add(TaskImpl.ATTR_CATEGORY, q.getCategory());
        add("category2", q.getCategory2());
        add("category3", q.getCategory3());
        add("automaticexecution", q.getAutomaticExecution());
        add(TaskImpl.ATTR_ACTION, q.getActionType() == null ? null : q.getActionType().getFriendlyName());
        add(TaskImpl.ATTR_OBJECT_TYPE, q.getObjectType() == null ? null : q.getObjectType().getFriendlyName());
        // Reserved slots 1 through 10 become the attributes reserved1 to reserved10.
        for (int i = 1; i <= 10; i++)
            add("reserved" + i, q.getReserved(i));
    }

    QueryMatcher(RoleObjectQuery q) {
        add(RoleImpl.ATTR_NAME, q.getName());
        add(RoleImpl.ATTR_ENABLED, q.getRoleEnabledFlag());
        add(RoleImpl.ATTR_ASSIGNABLE, q.getRoleAssignableFlag());
        // Custom slots are zero-padded to two digits: 3 becomes custom03 and 10 becomes custom10,
        // matching the role attribute names.
        for (int i = 1; i <= 10; i++)
            add(i < 10 ? "custom0" + i : "custom" + i, q.getCustom(i));
    }

    private void add(String name, Object v) {
        // Non-string values, such as flags, are compared through their toString text.
        String s = v == null ? null : v.toString();
        if (s != null && !"*".equals(s) && s.length() > 0)
            criteria.put(name, s);
    }

    boolean matches(ManagedObject mo) throws SmApiException {
        for (Map.Entry<String, String> c : criteria.entrySet()) {
            String value = mo.getAttribute(c.getKey());
            // An absent attribute counts as false, so a "false" criterion in any case accepts
            // objects that never stored the attribute.
            if (value == null && c.getValue().equalsIgnoreCase("false"))
                continue;
            // Pattern.quote wraps the text in \Q...\E, and each * closes the quote, inserts .* and
            // reopens it. So "adm*" becomes (?i)\Qadm\E.*\Q\E, which matches "Admins" but not
            // "xadm", because String.matches must cover the whole value.
            String regex = "(?i)" + Pattern.quote(c.getValue()).replace("*", "\\E.*\\Q");
            if (value == null || !value.matches(regex))
                return false;
        }
        return true;
    }
}
