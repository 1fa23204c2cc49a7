package com.talbevel.llsdk6.imsimpl.directory.jndi;

import java.net.URLDecoder;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;

/**
 * LDAP support of the directories: the check of LDAP URLs (such as the queries of dynamic groups).
 */
public class JNDIDirectoryProvider {

    /**
     * Checks that the text is an LDAP URL: ldap[s]://[host[:port]]/[dn[?attributes[?scope[?filter[?extensions]]]]],
     * with a valid DN, a scope of base, one or sub, and a filter in balanced parentheses.
     *
     * @throws InvalidNameException naming the first fault found
     */
    public static void validateLdapUrl(String url) throws InvalidNameException {
        if (url == null)
            throw new InvalidNameException("No LDAP URL");
        String s = url.trim();
        String lower = s.toLowerCase();
        int start = lower.startsWith("ldap://") ? 7 : lower.startsWith("ldaps://") ? 8 : -1;
        if (start < 0)
            throw new InvalidNameException("Not an LDAP URL: " + url);
        int slash = s.indexOf('/', start);
        String hostPort = slash < 0 ? s.substring(start) : s.substring(start, slash);
        int colon = hostPort.lastIndexOf(':');
        if (colon >= 0 && !hostPort.endsWith("]")) {
            String port = hostPort.substring(colon + 1);
            if (!port.matches("\\d{1,5}") || Integer.parseInt(port) > 65535)
                throw new InvalidNameException("Bad port in LDAP URL: " + url);
        }
        if (slash < 0)
            return;
        String[] parts = s.substring(slash + 1).split("\\?", -1);
        if (parts.length > 5)
            throw new InvalidNameException("Too many parts in LDAP URL: " + url);
        try {
            new LdapName(decode(parts[0]));
            if (parts.length > 2 && parts[2].length() > 0 && !parts[2].toLowerCase().matches("base|one|sub"))
                throw new InvalidNameException("Bad scope in LDAP URL: " + parts[2]);
            if (parts.length > 3 && parts[3].length() > 0)
                checkFilter(decode(parts[3]));
        } catch (IllegalArgumentException e) {
            throw new InvalidNameException("Bad escape in LDAP URL: " + url);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A filter is one item, or "(...)" with balanced parentheses and an operator or '=' in each. */
    private static void checkFilter(String filter) throws InvalidNameException {
        String f = filter.trim();
        if (!f.startsWith("("))
            f = "(" + f + ")";
        int depth = 0;
        for (int i = 0; i < f.length(); i++) {
            char c = f.charAt(i);
            if (c == '(')
                depth++;
            else if (c == ')' && --depth < 0)
                break;
            else if (c == ')' && depth == 0 && i != f.length() - 1)
                throw new InvalidNameException("Bad filter: " + filter);
        }
        if (depth != 0)
            throw new InvalidNameException("Unbalanced filter: " + filter);
        for (String item : f.split("[()&|!]+"))
            if (item.trim().length() > 0 && item.indexOf('=') <= 0)
                throw new InvalidNameException("Bad filter item: " + item);
    }
}
