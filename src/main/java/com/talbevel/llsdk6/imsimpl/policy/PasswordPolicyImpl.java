package com.talbevel.llsdk6.imsimpl.policy;

import com.talbevel.llsdk6.imsapi.ImsDirectory;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.managedobject.PasswordPolicy;
import com.talbevel.llsdk6.imsapi.metadata.PasswordPolicyRegEx;
import com.talbevel.llsdk6.imsapi.provider.ManagedObjectProvider;
import com.talbevel.llsdk6.imsapi.type.ForceCaseType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsimpl.environment.StoredObjectImpl;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Map;
import java.util.Vector;

/**
 * A password policy, kept in the object store: each setting is an attribute named as its property
 * in lower case; the regular expressions are the values of "regularexpressions", each
 * "tag TAB mustnotmatch TAB expression". The policy's login and reuse settings apply only when the
 * environment's directory maps %PASSWORD_DATA%.
 */
public class PasswordPolicyImpl extends StoredObjectImpl implements PasswordPolicy {

    private static final long serialVersionUID = 1L;

    public static final String ATTR_ENABLED = "enabled";
    public static final String ATTR_SITEMINDER = "siteminderpolicy";
    public static final String ATTR_REGEX = "regularexpressions";
    public static final String[] ATTRIBUTES = { ATTR_NAME, ATTR_ENABLED, ATTR_SITEMINDER, "passwordpolicydescription",
        "redirecturl", "redirecttasktag", "regularexpressionmatch", "regularexpressionnomatch", "entiredirectory",
        "directoryfilterpath", "directoryfilterclass", "directoryfilterresolution", "directoryfilterrecurse", "applylowerpriority",
        "tracksuccesslogins", "trackfailedlogins", "allowfailedwrites", "expiredforcechange", "inactivityforcechange",
        "reenableaccount", "percentsequence", "removeleadingws", "removetrailingws", "removeembeddedws", "dictionarypath",
        "forcecasetype", "minuppercase", "minlowercase", "loginmaxinactivitydays", "logingracedays", "expirationdelaydays",
        "reenablementminutes", "reusecount", "loginmaxfailures", "percentdifferent", "reusedelaydays", "dictionarymatchlength",
        "attributematchlength" };

    public PasswordPolicyImpl(ImsEnvironment env, ManagedObjectProvider provider, String uniqueName, Map props) {
        super(ObjectType.PASSWORD_POLICY, env, provider, uniqueName, props, null);
    }

    protected StoredObjectImpl newInstance(Map props) throws SmApiException {
        return new PasswordPolicyImpl(_env, getProvider(), null, props);
    }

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
            ImsDirectory dir = _env == null ? null : _env.getImsDirectory();
            return dir != null
                && dir.getUserProvider().getManagedObjectDefinition().findAttributeDefinition("%PASSWORD_DATA%") != null;
        } catch (SmApiException e) {
            logger.debug("No user definition", e);
            return false;
        }
    }

    public String getPasswordPolicyDescription() { return str("passwordpolicydescription"); }
    public void setPasswordPolicyDescription(String v) { put("passwordpolicydescription", v); }
    public String getRedirectURL() { return str("redirecturl"); }
    public void setRedirectURL(String v) { put("redirecturl", v); }
    public String getRedirectTaskTag() { return str("redirecttasktag"); }
    public void setRedirectTaskTag(String v) { put("redirecttasktag", v); }
    public String getRegularExpressionMatch() { return str("regularexpressionmatch"); }
    public void setRegularExpressionMatch(String v) { put("regularexpressionmatch", v); }
    public String getRegularExpressionNoMatch() { return str("regularexpressionnomatch"); }
    public void setRegularExpressionNoMatch(String v) { put("regularexpressionnomatch", v); }
    public boolean isEntireDirectory() { return bool("entiredirectory"); }
    public void setEntireDirectory(boolean v) { put("entiredirectory", v); }
    public String getDirectoryFilterPath() { return str("directoryfilterpath"); }
    public void setDirectoryFilterPath(String v) { put("directoryfilterpath", v); }
    public String getDirectoryFilterResolution() { return str("directoryfilterresolution"); }
    public void setDirectoryFilterResolution(String v) { put("directoryfilterresolution", v); }
    public boolean isDirectoryFilterRecurse() { return bool("directoryfilterrecurse"); }
    public void setDirectoryFilterRecurse(boolean v) { put("directoryfilterrecurse", v); }
    public boolean isApplyLowerPriority() { return bool("applylowerpriority"); }
    public void setApplyLowerPriority(boolean v) { put("applylowerpriority", v); }
    public boolean isTrackSuccessLogins() { return bool("tracksuccesslogins"); }
    public void setTrackSuccessLogins(boolean v) { put("tracksuccesslogins", v); }
    public boolean isTrackFailedLogins() { return bool("trackfailedlogins"); }
    public void setTrackFailedLogins(boolean v) { put("trackfailedlogins", v); }
    public boolean isAllowFailedWrites() { return bool("allowfailedwrites"); }
    public void setAllowFailedWrites(boolean v) { put("allowfailedwrites", v); }
    public boolean isExpiredForceChange() { return bool("expiredforcechange"); }
    public void setExpiredForceChange(boolean v) { put("expiredforcechange", v); }
    public boolean isInactivityForceChange() { return bool("inactivityforcechange"); }
    public void setInactivityForceChange(boolean v) { put("inactivityforcechange", v); }
    public boolean isReenableAccount() { return bool("reenableaccount"); }
    public void setReenableAccount(boolean v) { put("reenableaccount", v); }
    public boolean isPercentSequence() { return bool("percentsequence"); }
    public void setPercentSequence(boolean v) { put("percentsequence", v); }
    public boolean isRemoveLeadingWS() { return bool("removeleadingws"); }
    public void setRemoveLeadingWS(boolean v) { put("removeleadingws", v); }
    public boolean isRemoveTrailingWS() { return bool("removetrailingws"); }
    public void setRemoveTrailingWS(boolean v) { put("removetrailingws", v); }
    public boolean isRemoveEmbeddedWS() { return bool("removeembeddedws"); }
    public void setRemoveEmbeddedWS(boolean v) { put("removeembeddedws", v); }
    public String getDictionaryPath() { return str("dictionarypath"); }
    public void setDictionaryPath(String v) { put("dictionarypath", v); }

    public ForceCaseType getForceCaseType() {
        ForceCaseType t = ForceCaseType.fromString(str("forcecasetype"));
        return t == null ? ForceCaseType.NONE : t;
    }

    public void setForceCaseType(ForceCaseType v) { put("forcecasetype", v == null ? null : v.getFriendlyName()); }
    public int getMinUpperCase() { return num("minuppercase", 0); }
    public int getMinLowerCase() { return num("minlowercase", 0); }
    public void setLoginMaxInactivityDays(int v) { put("loginmaxinactivitydays", v); }
    public void setLoginGraceDays(int v) { put("logingracedays", v); }
    public void setExpirationDelayDays(int v) { put("expirationdelaydays", v); }
    public void setReenablementMinutes(int v) { put("reenablementminutes", v); }
    public void setReuseCount(int v) { put("reusecount", v); }
    public void setLoginMaxFailures(int v) { put("loginmaxfailures", v); }
    public void setPercentDifferent(int v) { put("percentdifferent", v); }
    public void setReuseDelayDays(int v) { put("reusedelaydays", v); }
    public void setDictionaryMatchLength(int v) { put("dictionarymatchlength", v); }
    public void setAttributeMatchLength(int v) { put("attributematchlength", v); }

    // ---- regular expressions

    public Vector getRegularExpressions() throws SmApiException {
        Vector ret = new Vector();
        for (Object v : getAttributeMultiValue(ATTR_REGEX)) {
            String[] p = ((String) v).split("\t", 3);
            if (p.length == 3)
                ret.add(new RegEx(p[0], p[2], Boolean.parseBoolean(p[1])));
        }
        return ret;
    }

    /** Adds the expression (stored with the policy). */
    public PasswordPolicyRegEx createRegularExpression(String tag, String expression, boolean mustNotMatch) throws SmApiException {
        addValueToAttribute(ATTR_REGEX, tag + "\t" + mustNotMatch + "\t" + expression);
        return new RegEx(tag, expression, mustNotMatch);
    }

    public void clearRegularExpressions() throws SmApiException {
        setAttributeMultiValue(ATTR_REGEX, new Vector());
    }

    /** A regular expression of the policy; its tag is its name. */
    static class RegEx implements PasswordPolicyRegEx, java.io.Serializable {

        private static final long serialVersionUID = 1L;

        private final String tag;
        private final String expression;
        private final boolean noMatch;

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
