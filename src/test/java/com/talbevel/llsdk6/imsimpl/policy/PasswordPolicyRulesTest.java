/*
 * Drives PasswordPolicyImpl directly, building each policy from name/value settings. broken turns
 * the thrown PasswordPolicyException into one "message argument" string, or null when the password
 * passes, so each assertion names both the rule and its limit. The tests cover length, repeated
 * characters, character classes, regular expressions, whitespace and case handling, and which
 * users a policy covers; the last test uses a proxy User.
 */
package com.talbevel.llsdk6.imsimpl.policy;

import static org.junit.Assert.*;

import com.talbevel.llsdk6.imsapi.exception.PasswordPolicyException;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.type.PasswordMessageType;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import org.junit.Test;

/** The rules of a password policy that a new password must follow, and the users it covers. */
public class PasswordPolicyRulesTest {

    /**
     * Settings come in pairs, name then value. The other three constructor arguments are null.
     */
    private static PasswordPolicyImpl policy(String... settings) {
        Hashtable props = new Hashtable();
        for (int i = 0; i < settings.length; i += 2)
            props.put(settings[i], settings[i + 1]);
        return new PasswordPolicyImpl(null, null, null, props);
    }

    /** The rule the password breaks and the argument of its message, or null when it passes. */
    private static String broken(PasswordPolicyImpl policy, String password) throws Exception {
        try {
            policy.checkPassword(password);
            return null;
        } catch (PasswordPolicyException e) {
            // Only the condition's first argument is used; rules without a limit report it as 0,
            // as the assertions with NO_ and REGEX messages show.
            return e.getPasswordCondition().getMessage() + " " + e.getPasswordCondition().getArgument(0);
        }
    }

    @Test
    public void lengthsAndRepeatedCharacters() throws Exception {
        // With a maximum run of 2, "abccc12" breaks the repeat rule through three c's in a row,
        // while "abcc12" (6 characters, run of two) passes every rule.
        PasswordPolicyImpl p = policy("minLength", "6", "maxLength", "10", "maxRepeatingChar", "2");
        // "abc12" is 5 characters, below the minimum of 6; "abcdefghijk" is 11, above the maximum
        // of 10.
        assertEquals(PasswordMessageType.SHORT + " 6", broken(p, "abc12"));
        assertEquals(PasswordMessageType.LONG + " 10", broken(p, "abcdefghijk"));
        assertEquals(PasswordMessageType.REPEATING_CHARS + " 2", broken(p, "abccc12"));
        assertNull(broken(p, "abcc12"));
        // 0 sets no limit
        assertNull(broken(policy(), "a"));
    }

    @Test
    public void characterClassMinimumsAndMinusOneForNone() throws Exception {
        // "abc1" holds one digit against a minimum of 2.
        assertEquals(PasswordMessageType.CONTENTS_DIGITS + " 2", broken(policy("minNumbers", "2"), "abc1"));
        assertEquals(PasswordMessageType.UPPER_ALPHA + " 1", broken(policy("minUpperCase", "1"), "abc1"));
        assertEquals(PasswordMessageType.LOWER_ALPHA + " 2", broken(policy("minLowerCase", "2"), "ABCd"));
        assertEquals(PasswordMessageType.CONTENTS_PUNCTUATION + " 1", broken(policy("minPunctuation", "1"), "abc1"));
        assertEquals(PasswordMessageType.CONTENTS_NONALPHANUM + " 2", broken(policy("minNonAlpha", "2"), "ab1!"));
        // "Ab12!" meets two digits, one upper-case letter and one punctuation mark at once.
        assertNull(broken(policy("minNumbers", "2", "minUpperCase", "1", "minPunctuation", "1"), "Ab12!"));
        assertEquals(PasswordMessageType.NO_UPPER_ALPHA + " 0", broken(policy("minUpperCase", "-1"), "aBc"));
        assertEquals(PasswordMessageType.NO_DIGITS + " 0", broken(policy("minNumbers", "-1"), "abc1"));
        assertNull(broken(policy("minNumbers", "-1"), "abc"));
    }

    @Test
    public void regularExpressionsMustOrMustNotMatch() throws Exception {
        PasswordPolicyImpl p = policy();
        // The third argument chooses the sense. With false, the pattern must match: "secret" has
        // no digit and fails. With true, it must not match: "Admin1" contains admin in any case
        // and fails.
        p.createRegularExpression("digit", "[0-9]", false);
        p.createRegularExpression("no-name", "(?i)admin", true);
        assertEquals(PasswordMessageType.NO_REGEX_MATCH + " 0", broken(p, "secret"));
        assertEquals(PasswordMessageType.REGEX_MATCH + " 0", broken(p, "Admin1"));
        assertNull(broken(p, "secret1"));
        // The regularExpressionNoMatch setting alone acts as a must-not-match pattern: "abcd"
        // starts with abc.
        assertEquals(PasswordMessageType.REGEX_MATCH + " 0", broken(policy("regularExpressionNoMatch", "^abc"), "abcd"));
    }

    @Test
    public void whiteSpaceAndCaseAreAppliedBeforeTheRules() throws Exception {
        // Trimming both ends turns "  abcd  " into "abcd", 4 characters, within the maximum.
        assertNull(broken(policy("maxLength", "4", "removeLeadingWS", "true", "removeTrailingWS", "true"), "  abcd  "));
        // With only leading trimming, "abcd " keeps its trailing space and is 5 characters, over
        // 4.
        assertEquals(PasswordMessageType.LONG + " 4", broken(policy("maxLength", "4", "removeLeadingWS", "true"), " abcd "));
        assertNull(broken(policy("maxLength", "4", "removeEmbeddedWS", "true"), "ab cd"));
        // FORCE LOWER lowers "ABC" before the rules run, so the rule forbidding lower-case letters
        // fails on it.
        assertEquals(PasswordMessageType.NO_LOWER_ALPHA + " 0",
            broken(policy("forceCaseType", "FORCE LOWER", "minLowerCase", "-1"), "ABC"));
    }

    @Test
    public void aPolicyCoversTheDirectoryOrAnOrganization() throws Exception {
        // The proxy answers only getAttribute("%ORG_MEMBERSHIP%"), with an organization path;
        // every other call returns null.
        User user = (User) Proxy.newProxyInstance(User.class.getClassLoader(), new Class[] { User.class },
            new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    return "getAttribute".equals(method.getName()) && "%ORG_MEMBERSHIP%".equals(args[0]) ? "ou=sales,o=root" : null;
                }
            });
        assertTrue(policy("entireDirectory", "true").appliesTo(user));
        // The path matches regardless of case. A parent path covers the user only when
        // directoryFilterRecurse is set, and a policy with no scope settings covers no one.
        assertTrue(policy("directoryFilterPath", "OU=Sales,o=root").appliesTo(user));
        assertFalse(policy("directoryFilterPath", "o=root").appliesTo(user));
        assertTrue(policy("directoryFilterPath", "o=root", "directoryFilterRecurse", "true").appliesTo(user));
        assertFalse(policy().appliesTo(user));
    }
}
