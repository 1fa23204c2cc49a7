/*
 * Stores a password policy as attributes in the object store and enforces it. Most settings are
 * plain getters and setters over str, bool and num, with setters going through put, which logs a
 * failed write rather than throwing. appliesTo decides by organization path whether a user falls
 * under the policy. checkPassword normalizes a password, then tests it rule by rule and throws a
 * PasswordPolicyException for the first rule it breaks. Regular expressions are kept as tab-joined
 * values of one multi-valued attribute and read back into RegEx objects.
 */
package com.talbevel.llsdk6.imsimpl.policy;

import com.talbevel.llsdk6.imsapi.ImsDirectory;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.exception.PasswordPolicyException;
import com.talbevel.llsdk6.imsapi.managedobject.PasswordPolicy;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.metadata.PasswordPolicyRegEx;
import com.talbevel.llsdk6.imsapi.provider.ManagedObjectProvider;
import com.talbevel.llsdk6.imsapi.type.ForceCaseType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.PasswordMessageType;
import com.talbevel.llsdk6.imsapi.utility.PasswordCondition;
import com.talbevel.llsdk6.imsimpl.environment.StoredObjectImpl;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * A password policy, kept in the object store: each setting is an attribute named as its property
 * with a lower-case first letter (as PasswordPolicyTabHandler writes them); the regular
 * expressions are the values of "regularExpressions", each "tag TAB mustnotmatch TAB expression". The policy's login and reuse settings apply only when the
 * environment's directory maps %PASSWORD_DATA%.
 */
public class PasswordPolicyImpl extends StoredObjectImpl implements PasswordPolicy {

    private static final long serialVersionUID = 1L;

    public static final String ATTR_ENABLED = "enabled";
    public static final String ATTR_SITEMINDER = "siteminderPolicy";
    public static final String ATTR_REGEX = "regularExpressions";
    /**
     * Names of the single-valued attributes the policy keeps; the regular expressions live in
     * ATTR_REGEX instead.
     */
    public static final String[] ATTRIBUTES = { ATTR_NAME, ATTR_ENABLED, ATTR_SITEMINDER, "passwordPolicyDescription",
        "redirectURL", "redirectTaskTag", "regularExpressionMatch", "regularExpressionNoMatch", "entireDirectory",
        "directoryFilterPath", "directoryFilterClass", "directoryFilterResolution", "directoryFilterRecurse", "applyLowerPriority",
        "trackSuccessLogins", "trackFailedLogins", "allowFailedWrites", "expiredForceChange", "inactivityForceChange",
        "reenableAccount", "percentSequence", "removeLeadingWS", "removeTrailingWS", "removeEmbeddedWS", "dictionaryPath",
        "forceCaseType", "minUpperCase", "minLowerCase", "loginMaxInactivityDays", "loginGraceDays", "expirationDelayDays",
        "reenablementMinutes", "reuseCount", "loginMaxFailures", "percentDifferent", "reuseDelayDays", "dictionaryMatchLength",
        "attributeMatchLength", "minLength", "maxLength", "maxRepeatingChar", "minAlpha", "minNumbers", "minAlphaNum",
        "minPunctuation", "minNonPrintable", "minNonAlpha", "evaluationPriority" };

    /** A new policy (uniqueName null) gets its unique name at once, and lengths 0 (no limit) unless given. */
    public PasswordPolicyImpl(ImsEnvironment env, ManagedObjectProvider provider, String uniqueName, Map props) {
        super(ObjectType.PASSWORD_POLICY, env, provider, uniqueName, props, null);
        // An existing policy, one given a unique name, is taken as stored: no name is reserved and
        // no defaults are added.
        if (uniqueName != null)
            return;
        // A new policy reserves its unique name here, before the length defaults are written.
        reserveUniqueName();
        // Only a missing length gets "0"; a length given in props is kept.
        for (String length : new String[] { "minLength", "maxLength" })
            if (str(length) == null)
                put(length, "0");
    }

    protected StoredObjectImpl newInstance(Map props) throws SmApiException {
        return new PasswordPolicyImpl(_env, getProvider(), null, props);
    }

    /**
     * Every setter routes through here, so a failed write is logged and never reaches the caller.
     */
    private void put(String name, Object value) {
        try {
            set(name, value);
        } catch (SmApiException e) {
            logger.error("Cannot set " + name + " of password policy " + getUniqueName(), e);
        }
    }

    public boolean isPasswordPolicyEnabled() throws SmApiException {
        return bool(ATTR_ENABLED);
    }

    public void enablePasswordPolicy(boolean enable) throws SmApiException {
        set(ATTR_ENABLED, enable);
    }

    /** True only for a policy marked as kept in the policy server. */
    public boolean isSiteMinderPasswordPolicy() throws SmApiException {
        return bool(ATTR_SITEMINDER);
    }

    /** True when the users of the environment's directory keep password data (%PASSWORD_DATA%). */
    public boolean isPropertyPasswordDataMapped() {
        try {
            // A null environment or directory gives false rather than an exception.
            ImsDirectory dir = _env == null ? null : _env.getImsDirectory();
            return dir != null
                && dir.getUserProvider().getManagedObjectDefinition().findAttributeDefinition("%PASSWORD_DATA%") != null;
        } catch (SmApiException e) {
            // A failure looking up the user definition also counts as not mapped.
            logger.debug("No user definition", e);
            return false;
        }
    }

    public String getPasswordPolicyDescription() { return str("passwordPolicyDescription"); }
    public void setPasswordPolicyDescription(String v) { put("passwordPolicyDescription", v); }
    public String getRedirectURL() { return str("redirectURL"); }
    public void setRedirectURL(String v) { put("redirectURL", v); }
    public String getRedirectTaskTag() { return str("redirectTaskTag"); }
    public void setRedirectTaskTag(String v) { put("redirectTaskTag", v); }
    public String getRegularExpressionMatch() { return str("regularExpressionMatch"); }
    public void setRegularExpressionMatch(String v) { put("regularExpressionMatch", v); }
    public String getRegularExpressionNoMatch() { return str("regularExpressionNoMatch"); }
    public void setRegularExpressionNoMatch(String v) { put("regularExpressionNoMatch", v); }
    public boolean isEntireDirectory() { return bool("entireDirectory"); }
    public void setEntireDirectory(boolean v) { put("entireDirectory", v); }
    public String getDirectoryFilterPath() { return str("directoryFilterPath"); }
    public void setDirectoryFilterPath(String v) { put("directoryFilterPath", v); }
    public String getDirectoryFilterResolution() { return str("directoryFilterResolution"); }
    public void setDirectoryFilterResolution(String v) { put("directoryFilterResolution", v); }
    public boolean isDirectoryFilterRecurse() { return bool("directoryFilterRecurse"); }
    public void setDirectoryFilterRecurse(boolean v) { put("directoryFilterRecurse", v); }
    public boolean isApplyLowerPriority() { return bool("applyLowerPriority"); }
    public void setApplyLowerPriority(boolean v) { put("applyLowerPriority", v); }
    public boolean isTrackSuccessLogins() { return bool("trackSuccessLogins"); }
    public void setTrackSuccessLogins(boolean v) { put("trackSuccessLogins", v); }
    public boolean isTrackFailedLogins() { return bool("trackFailedLogins"); }
    public void setTrackFailedLogins(boolean v) { put("trackFailedLogins", v); }
    public boolean isAllowFailedWrites() { return bool("allowFailedWrites"); }
    public void setAllowFailedWrites(boolean v) { put("allowFailedWrites", v); }
    public boolean isExpiredForceChange() { return bool("expiredForceChange"); }
    public void setExpiredForceChange(boolean v) { put("expiredForceChange", v); }
    public boolean isInactivityForceChange() { return bool("inactivityForceChange"); }
    public void setInactivityForceChange(boolean v) { put("inactivityForceChange", v); }
    public boolean isReenableAccount() { return bool("reenableAccount"); }
    public void setReenableAccount(boolean v) { put("reenableAccount", v); }
    public boolean isPercentSequence() { return bool("percentSequence"); }
    public void setPercentSequence(boolean v) { put("percentSequence", v); }
    public boolean isRemoveLeadingWS() { return bool("removeLeadingWS"); }
    public void setRemoveLeadingWS(boolean v) { put("removeLeadingWS", v); }
    public boolean isRemoveTrailingWS() { return bool("removeTrailingWS"); }
    public void setRemoveTrailingWS(boolean v) { put("removeTrailingWS", v); }
    public boolean isRemoveEmbeddedWS() { return bool("removeEmbeddedWS"); }
    public void setRemoveEmbeddedWS(boolean v) { put("removeEmbeddedWS", v); }
    public String getDictionaryPath() { return str("dictionaryPath"); }
    public void setDictionaryPath(String v) { put("dictionaryPath", v); }

    public ForceCaseType getForceCaseType() {
        // When fromString gives null, NONE is used.
        ForceCaseType t = ForceCaseType.fromString(str("forceCaseType"));
        return t == null ? ForceCaseType.NONE : t;
    }

    /**
     * Stored as the friendly name, the form that getForceCaseType passes to fromString; null
     * stores null.
     */
    public void setForceCaseType(ForceCaseType v) { put("forceCaseType", v == null ? null : v.getFriendlyName()); }
    public int getEvaluationPriority() { return num("evaluationPriority", 0); }
    public int getMinUpperCase() { return num("minUpperCase", 0); }
    public int getMinLowerCase() { return num("minLowerCase", 0); }
    public void setLoginMaxInactivityDays(int v) { put("loginMaxInactivityDays", v); }
    public void setLoginGraceDays(int v) { put("loginGraceDays", v); }
    public void setExpirationDelayDays(int v) { put("expirationDelayDays", v); }
    public void setReenablementMinutes(int v) { put("reenablementMinutes", v); }
    public void setReuseCount(int v) { put("reuseCount", v); }
    public void setLoginMaxFailures(int v) { put("loginMaxFailures", v); }
    public void setPercentDifferent(int v) { put("percentDifferent", v); }
    public void setReuseDelayDays(int v) { put("reuseDelayDays", v); }
    public void setDictionaryMatchLength(int v) { put("dictionaryMatchLength", v); }
    public void setAttributeMatchLength(int v) { put("attributeMatchLength", v); }

    // ---- enforcement

    /** True when the policy covers the user: the entire directory, or the user's organization (or one below it when recursive). */
    public boolean appliesTo(User user) throws SmApiException {
        // The organization is compared to the filter path ignoring case. Example: path
        // "ou=Sales,o=Corp" and org "ou=East,ou=Sales,o=Corp" match only when recursive, since the
        // lower-cased org ends with ",ou=sales,o=corp". An empty path matches no one unless the
        // whole directory is covered.
        String path = getDirectoryFilterPath(), org = user.getAttribute("%ORG_MEMBERSHIP%");
        return isEntireDirectory() || (path != null && path.length() > 0 && org != null
            && (org.equalsIgnoreCase(path) || isDirectoryFilterRecurse() && org.toLowerCase().endsWith("," + path.toLowerCase())));
    }

    /** @throws PasswordPolicyException naming the first rule of the policy that the password breaks */
    public void checkPassword(String password) throws SmApiException {
        // Whitespace is stripped before any check: leading, then trailing, then inner. Example: "
        // a b  " becomes "a b  ", then "a b", then "ab", since the inner pattern removes only runs
        // between two non-space characters.
        if (isRemoveLeadingWS())
            password = password.replaceAll("^\\s+", "");
        if (isRemoveTrailingWS())
            password = password.replaceAll("\\s+$", "");
        if (isRemoveEmbeddedWS())
            password = password.replaceAll("(?<=\\S)\\s+(?=\\S)", "");
        // FORCE_UPPER upper-cases; any other type than NONE lower-cases, so the later case counts
        // see the forced case.
        if (getForceCaseType() != ForceCaseType.NONE)
            password = getForceCaseType() == ForceCaseType.FORCE_UPPER ? password.toUpperCase() : password.toLowerCase();
        // Checks run in a fixed order (length, repeats, counts, then expressions), and fail
        // throws, so only the first broken rule is reported. A minLength of 0 passes every
        // password.
        if (password.length() < num("minLength", 0))
            fail(PasswordMessageType.SHORT, num("minLength", 0));
        // A maxLength of 0 means no upper limit.
        if (num("maxLength", 0) > 0 && password.length() > num("maxLength", 0))
            fail(PasswordMessageType.LONG, num("maxLength", 0));
        // Counters for one pass over the normalized password; run and maxRun track repeats, and
        // the rest feed checkCount.
        int run = 0, maxRun = 0, upper = 0, lower = 0, alpha = 0, digits = 0, punct = 0, nonPrintable = 0;
        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            // run counts the current streak of equal characters. Example: "aaab" gives runs 1, 2,
            // 3, 1, so maxRun is 3; an empty password leaves it 0.
            maxRun = Math.max(maxRun, run = i > 0 && c == password.charAt(i - 1) ? run + 1 : 1);
            upper += Character.isUpperCase(c) ? 1 : 0;
            lower += Character.isLowerCase(c) ? 1 : 0;
            alpha += Character.isLetter(c) ? 1 : 0;
            digits += Character.isDigit(c) ? 1 : 0;
            // \p{Punct} covers only ASCII punctuation here, so a non-ASCII symbol counts toward
            // none of these totals, only toward the non-alphanumeric one.
            punct += String.valueOf(c).matches("\\p{Punct}") ? 1 : 0;
            nonPrintable += Character.isISOControl(c) ? 1 : 0;
        }
        // A maxRepeatingChar of 0 switches the check off; with 2, "aaa" fails.
        if (num("maxRepeatingChar", 0) > 0 && maxRun > num("maxRepeatingChar", 0))
            fail(PasswordMessageType.REPEATING_CHARS, num("maxRepeatingChar", 0));
        checkCount("minUpperCase", upper, PasswordMessageType.UPPER_ALPHA, PasswordMessageType.NO_UPPER_ALPHA);
        checkCount("minLowerCase", lower, PasswordMessageType.LOWER_ALPHA, PasswordMessageType.NO_LOWER_ALPHA);
        // Letters have no separate message for "none", so a forbidden letter reports
        // GENERAL_FAILURE.
        checkCount("minAlpha", alpha, PasswordMessageType.CONTENTS_LETTERS, PasswordMessageType.GENERAL_FAILURE);
        checkCount("minNumbers", digits, PasswordMessageType.CONTENTS_DIGITS, PasswordMessageType.NO_DIGITS);
        checkCount("minAlphaNum", alpha + digits, PasswordMessageType.CONTENTS_ALPHANUM, PasswordMessageType.NO_ALPHANUM);
        checkCount("minPunctuation", punct, PasswordMessageType.CONTENTS_PUNCTUATION, PasswordMessageType.NO_PUNCTUATION);
        checkCount("minNonPrintable", nonPrintable, PasswordMessageType.CONTENTS_NONPRINTABLE, PasswordMessageType.NO_NONPRINTABLE);
        // Non-alphanumerics are what remains after letters and digits, which never overlap.
        // Example: "ab1!?" gives 5 - 2 - 1 = 2.
        checkCount("minNonAlpha", password.length() - alpha - digits, PasswordMessageType.CONTENTS_NONALPHANUM,
            PasswordMessageType.NO_NONALPHANUM);
        // The list is built fresh on each call, so the single match and no-match expressions added
        // next are not stored.
        Vector regexes = getRegularExpressions();
        if (getRegularExpressionMatch() != null && getRegularExpressionMatch().length() > 0)
            regexes.add(new RegEx("", getRegularExpressionMatch(), false));
        if (getRegularExpressionNoMatch() != null && getRegularExpressionNoMatch().length() > 0)
            regexes.add(new RegEx("", getRegularExpressionNoMatch(), true));
        for (Object o : regexes) {
            RegEx r = (RegEx) o;
            // find looks for the expression anywhere in the password. A must-match expression
            // fails when it is not found, a must-not-match one when it is found. Example: "\d" as
            // must-match against "abc": find is false, equal to isNoMatch false, so NO_REGEX_MATCH
            // is thrown.
            if (Pattern.compile(r.getRegularExpression()).matcher(password).find() == r.isNoMatch())
                fail(r.isNoMatch() ? PasswordMessageType.REGEX_MATCH : PasswordMessageType.NO_REGEX_MATCH, 0);
        }
    }

    /** A minimum of -1 allows none of the characters; a positive minimum asks for that many. */
    private void checkCount(String attribute, int count, PasswordMessageType tooFew, PasswordMessageType none)
            throws PasswordPolicyException {
        // A missing minimum reads as 0, which accepts any count.
        int min = num(attribute, 0);
        // Example: minPunctuation -1 with "a!b" counts 1 and throws the "none" message. With -1
        // the next test cannot fail, as counts are never negative.
        if (min == -1 && count > 0)
            fail(none, 0);
        // Example: minUpperCase 2 with "Ab" counts 1, so UPPER_ALPHA is thrown with argument 2.
        if (count < min)
            fail(tooFew, min);
    }

    /**
     * Always throws; argument slot 0 carries the limit that was broken, or 0 for rules without
     * one.
     */
    private static void fail(PasswordMessageType type, int argument) throws PasswordPolicyException {
        PasswordCondition pc = new PasswordCondition();
        pc.setMessage(type);
        pc.setArgument(0, argument);
        throw new PasswordPolicyException(pc);
    }

    // ---- regular expressions

    public Vector getRegularExpressions() throws SmApiException {
        Vector ret = new Vector();
        for (Object v : getAttributeMultiValue(ATTR_REGEX)) {
            // The limit of 3 keeps any tab inside the expression itself. Example: "digits", TAB,
            // "false", TAB, "\d+" gives tag digits, must match, expression \d+. Values with fewer
            // than three parts are skipped.
            String[] p = ((String) v).split("\t", 3);
            if (p.length == 3)
                ret.add(new RegEx(p[0], p[2], Boolean.parseBoolean(p[1])));
        }
        return ret;
    }

    /** Adds the expression (stored with the policy). */
    public PasswordPolicyRegEx createRegularExpression(String tag, String expression, boolean mustNotMatch) throws SmApiException {
        // Written in the tag, flag, expression order that getRegularExpressions splits.
        addValueToAttribute(ATTR_REGEX, tag + "\t" + mustNotMatch + "\t" + expression);
        return new RegEx(tag, expression, mustNotMatch);
    }

    public void clearRegularExpressions() throws SmApiException {
        // Drops every stored expression; the single match and no-match settings are separate
        // attributes and stay.
        setAttributeMultiValue(ATTR_REGEX, new Vector());
    }

    /** A regular expression of the policy; its tag is its name. */
    static class RegEx implements PasswordPolicyRegEx, java.io.Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * All three fields are final and set once in the constructor.
         */
        private final String tag;
        private final String expression;
        private final boolean noMatch;

        /**
         * An empty tag marks the expressions that checkPassword builds from regularExpressionMatch
         * and regularExpressionNoMatch.
         */
        RegEx(String tag, String expression, boolean noMatch) {
            this.tag = tag;
            this.expression = expression;
            this.noMatch = noMatch;
        }

        public String getFriendlyName() {
            return tag;
        }

        public String getUniqueName() {
            return tag;
        }

        public String getRegularExpression() {
            return expression;
        }

        public boolean isNoMatch() {
            return noMatch;
        }
    }
}
