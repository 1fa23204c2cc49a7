/*
 * Declares the settings of a password policy: its name and enabled state, where in the directory
 * it applies, login tracking, lockout, expiry and reuse limits, whitespace and case handling,
 * dictionary and attribute matching, and a list of regular expressions. Only the name and enabled
 * accessors, the policy store check and the regular expression list declare SmApiException; the
 * plain property accessors declare none.
 */
package com.talbevel.llsdk6.imsapi.managedobject;

import com.talbevel.llsdk6.imsapi.metadata.PasswordPolicyRegEx;
import com.talbevel.llsdk6.imsapi.type.ForceCaseType;
import com.talbevel.sdk.apiutil.SmApiException;
import java.util.Vector;

/**
 * A password policy: the rules that passwords of the users it applies to must follow.
 */
public interface PasswordPolicy extends ManagedObject {

    public void setFriendlyName(String name) throws SmApiException;

    public boolean isPasswordPolicyEnabled() throws SmApiException;

    public void enablePasswordPolicy(boolean enable) throws SmApiException;

    /**
     * @return true for a policy kept in the policy server rather than in this product
     */
    public boolean isSiteMinderPasswordPolicy() throws SmApiException;

    public boolean isPropertyPasswordDataMapped();

    public String getPasswordPolicyDescription();

    public void setPasswordPolicyDescription(String passwordPolicyDescription);

    public String getRedirectURL();

    public void setRedirectURL(String redirectURL);

    public String getRedirectTaskTag();

    public void setRedirectTaskTag(String redirectTaskTag);

    /**
     * These two single expression strings are separate from the list kept through
     * getRegularExpressions, createRegularExpression and clearRegularExpressions.
     */
    public String getRegularExpressionMatch();

    public void setRegularExpressionMatch(String regularExpressionMatch);

    public String getRegularExpressionNoMatch();

    public void setRegularExpressionNoMatch(String regularExpressionNoMatch);

    /**
     * Directory scope is a boolean for the entire directory plus a filter path, its resolution
     * string and a recurse flag.
     */
    public boolean isEntireDirectory();

    public void setEntireDirectory(boolean entireDirectory);

    public String getDirectoryFilterPath();

    public void setDirectoryFilterPath(String directoryFilterPath);

    public String getDirectoryFilterResolution();

    public void setDirectoryFilterResolution(String directoryFilterResolution);

    public boolean isDirectoryFilterRecurse();

    public void setDirectoryFilterRecurse(boolean directoryFilterRecurse);

    public boolean isApplyLowerPriority();

    public void setApplyLowerPriority(boolean applyLowerPriority);

    /**
     * Each boolean flag in this run has its own is-getter and setter, so flags change
     * independently.
     */
    public boolean isTrackSuccessLogins();

    public void setTrackSuccessLogins(boolean trackSuccessLogins);

    public boolean isTrackFailedLogins();

    public void setTrackFailedLogins(boolean trackFailedLogins);

    public boolean isAllowFailedWrites();

    public void setAllowFailedWrites(boolean allowFailedWrites);

    public boolean isExpiredForceChange();

    public void setExpiredForceChange(boolean expiredForceChange);

    public boolean isInactivityForceChange();

    public void setInactivityForceChange(boolean inactivityForceChange);

    public boolean isReenableAccount();

    public void setReenableAccount(boolean reenableAccount);

    public boolean isPercentSequence();

    public void setPercentSequence(boolean percentSequence);

    public boolean isRemoveLeadingWS();

    public void setRemoveLeadingWS(boolean removeLeadingWS);

    public boolean isRemoveTrailingWS();

    public void setRemoveTrailingWS(boolean removeTrailingWS);

    public boolean isRemoveEmbeddedWS();

    public void setRemoveEmbeddedWS(boolean removeEmbeddedWS);

    public String getDictionaryPath();

    public void setDictionaryPath(String dictionaryPath);

    /**
     * Case forcing is one ForceCaseType value rather than separate flags.
     */
    public ForceCaseType getForceCaseType();

    public void setForceCaseType(ForceCaseType forceCaseType);

    /**
     * The minimum upper- and lower-case counts can only be read here, while the limits below can
     * only be written.
     */
    public int getMinUpperCase();

    public int getMinLowerCase();

    /**
     * Limits are plain ints with no declared range; units follow the names: days for inactivity,
     * grace, expiration delay and reuse delay, minutes for reenablement, plain counts for reuse
     * and failures, and a percent for difference.
     */
    public void setLoginMaxInactivityDays(int loginMaxInactivityDays);

    public void setLoginGraceDays(int loginGraceDays);

    public void setExpirationDelayDays(int expirationDelayDays);

    public void setReenablementMinutes(int reenablementMinutes);

    public void setReuseCount(int reuseCount);

    public void setLoginMaxFailures(int loginMaxFailures);

    public void setPercentDifferent(int percentDifferent);

    public void setReuseDelayDays(int reuseDelayDays);

    public void setDictionaryMatchLength(int dictionaryMatchLength);

    public void setAttributeMatchLength(int attributeMatchLength);

    public Vector getRegularExpressions() throws SmApiException;

    /**
     * The new expression is created through the policy and returned; mustNotMatch is its only
     * flag.
     */
    public PasswordPolicyRegEx createRegularExpression(String tag, String expression, boolean mustNotMatch) throws SmApiException;

    public void clearRegularExpressions() throws SmApiException;
}
