/*
 * Backs a task tab that creates or modifies the password policy held as the task session's
 * subject. updateRawData copies submitted form values onto that subject and turns indexed add and
 * remove rows into pending regular-expression changes. getRawData renders the subject, with those
 * pending changes merged in, back into a string map keyed by the public tag constants. Pending
 * additions and removals stay in two per-handler vectors until the primary tab's generateEvents
 * puts the merged list on a create or modify event and enqueues it. dataValidate runs a fixed
 * series of checks that record task error objects instead of throwing. hasPendingChanges and
 * generateEvents scan every handler of this class in the session, so the pending vectors are read
 * across tab instances.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.events.CreatePasswordPolicyEvent;
import com.talbevel.ims.events.ModifyPasswordPolicyEvent;
import com.talbevel.ims.exception.DataNotFoundException;
import com.talbevel.ims.exception.TabDataNotFoundException;
import com.talbevel.ims.exception.TabNotFoundException;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.PasswordPolicy;
import com.talbevel.llsdk6.imsapi.metadata.PasswordPolicyRegEx;
import com.talbevel.llsdk6.imsapi.provider.PasswordPolicyProvider;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.ForceCaseType;

import java.util.HashMap;
import java.util.Vector;

//******************************************************************************
//	FILE:
//		PasswordPolicyTabHandler.java
//
//	DESCRIPTION:
//		Manages the user interface for editing a password policy tab object.
//******************************************************************************
public class PasswordPolicyTabHandler extends ProfileTabHandlerBase {

    // serial version identifier
    private static final long serialVersionUID = 3102964074652074806L;

    // tag names
    public static final String OID = "OID";
    /**
     * Tag names serve as keys both in the map passed to updateRawData and in the map returned by
     * getRawData, so renaming one changes the accepted input and the rendered output together.
     */
    public static final String NAME = "Name";
    public static final String DESCRIPTION = "Description";
    public static final String ENABLED = "Enabled";
    public static final String DIRECTORY_OID = "DirectoryOID";
    public static final String ENTIRE_DIRECTORY = "EntireDirectory";
    public static final String DIRECTORY_FILTER_RESOLUTION = "DirectoryFilterResolution";
    public static final String DIRECTORY_FILTER_PATH = "DirectoryFilterPath";
    public static final String DIRECTORY_FILTER_RECURSE = "DirectoryFilterRecurse";
    public static final String REDIRECT_URL = "RedirectURL";
    public static final String REDIRECT_TASK_TAG = "RedirectTaskTag";
    public static final String TRACK_SUCCESS_LOGINS = "TrackSuccessLogins";
    public static final String TRACK_FAILED_LOGINS = "TrackFailedLogins";
    public static final String ALLOW_FAILED_WRITES = "AllowFailedWrites";
    public static final String EXPIRATION_DELAY_DAYS = "ExpirationDelayDays";
    public static final String LOGIN_GRACE_DAYS = "LoginGraceDays";
    public static final String EXPIRED_FORCE_CHANGE = "ExpiredForceChange";
    public static final String LOGIN_MAX_FAILURES = "LoginMaxFailures";
    public static final String REENABLEMENT_MINUTES = "ReenablementMinutes";
    public static final String REENABLE_ACCOUNT = "ReenableAccount";
    public static final String LOGIN_MAX_INACTIVITY_DAYS = "LoginMaxInactivityDays";
    public static final String INACTIVITY_FORCE_CHANGE = "InactivityForceChange";
    public static final String MIN_LENGTH = "MinLength";
    public static final String MAX_LENGTH = "MaxLength";
    public static final String MAX_REPEATING_CHAR = "MaxRepeatingChar";
    public static final String MIN_UPPER_CASE = "MinUpperCase";
    public static final String MIN_LOWER_CASE = "MinLowerCase";
    public static final String MIN_ALPHA = "MinAlpha";
    public static final String MIN_NUMBERS = "MinNumbers";
    public static final String MIN_ALPHANUM = "MinAlphaNum";
    public static final String MIN_PUNCTUATION = "MinPunctuation";
    public static final String MIN_NONPRINTABLE = "MinNonPrintable";
    public static final String MIN_NONALPHA = "MinNonAlpha";
    public static final String REUSE_DELAY_DAYS = "ReuseDelayDays";
    public static final String REUSE_COUNT = "ReuseCount";
    public static final String PERCENT_DIFFERENT = "PercentDifferent";
    public static final String PERCENT_SEQUENCE = "PercentSequence";
    public static final String ATTRIBUTE_MATCH_LENGTH = "AttributeMatchLength";
    public static final String DICTIONARY_PATH = "DictionaryPath";
    public static final String DICTIONARY_MATCH_LENGTH = "DictionaryMatchLength";
    public static final String FORCE_CASE = "ForceCase";
    public static final String REMOVE_LEADING_WS = "RemoveLeadingWS";
    public static final String REMOVE_TRAILING_WS = "RemoveTrailingWS";
    public static final String REMOVE_EMBEDDED_WS = "RemoveEmbeddedWS";
    public static final String EVALUATION_PRIORITY = "EvaluationPriority";
    public static final String APPLY_LOWER_PRIORITY = "ApplyLowerPriority";
    public static final String REGULAR_EXPRESSION_MATCH = "RegularExpressionMatch";
    public static final String REGULAR_EXPRESSION_NOMATCH = "RegularExpressionNoMatch";

    // repeatable section
    public static final String REGULAR_EXPRESSION = "RegularExpression";
    /**
     * TAG, EXPRESSION and MUST_NOT_MATCH are the action values carried by each row entry under the
     * add and remove mod keys. updateRawData files an entry's value into the tag, expression or
     * flag array at that entry's index. In getRawData they form the last segment of keys such as
     * RegularExpression.currentvalue0.Tag.
     */
    public static final String TAG = "Tag";			// tag used in regular expression repeatable section
    public static final String EXPRESSION = "Expression";	// tag used in regular expression repeatable section
    public static final String MUST_NOT_MATCH = "MustNotMatch";	// tag used in regular expression repeatable section

    // invalid chars for password policy name
    private static final String INVALID_CHARS = "&*";

    // store regular expressions that have been added/removed (and not yet committed)
    //      these vectors can be accessed by other tab instances so that currently applied regular expressions can be retrieved
    private Vector _addedRegularExpressions = new Vector();
    /**
     * Both vectors hold PasswordPolicyRegEx objects that are staged but not yet applied to the
     * subject. addRegularExpression and removeRegularExpression keep duplicates out of them, and
     * getCurrentRegularExpressions merges them with the subject's list. Other handler instances
     * read them through the public getters in hasPendingChanges.
     */
    private Vector _removedRegularExpressions = new Vector();

    // directory filter classes
    public static final String DIRECTORY_FILTER_CLASS_ALL = "all";
    public static final String DIRECTORY_FILTER_CLASS_ORG = "organizationalUnit";
    public static final String DIRECTORY_FILTER_CLASS_GROUP = "groupOfUniqueNames";
    public static final String DIRECTORY_FILTER_CLASS_SEARCH_USERS = "Search Users";
    public static final String DIRECTORY_FILTER_CLASS_SEARCH_GROUPS = "Search Groups";
    public static final String DIRECTORY_FILTER_CLASS_SEARCH_ORGS = "Search Organizations";
    public static final String DIRECTORY_FILTER_CLASS_SEARCH_ANY = "Search Any Entry";

    // configuration property for managing regular expressions
    public static final String CONFIG_SHOW_REGEX_SECTION = "ShowRegexSection";

    // updates the raw task for the tab from the filter data specified.
    // an exception is thrown if the tab data cannot be stored properly

    public void updateRawData(HashMap filterData) throws TabNotFoundException, TabDataNotFoundException, DataNotFoundException, Exception {
        // The subject is the session's password policy and is changed in place. A parameter absent
        // from filterData leaves the matching property untouched, and a present one overwrites it.
        // Integer-valued fields are stored as strings through setAttribute and are parsed only
        // later by validateInteger, so text such as "abc" is accepted here and reported during
        // dataValidate.
        PasswordPolicy passwordPolicy = (PasswordPolicy)_taskSession.getSubject();
        RawDataCollection data = TabHandlerHelper.buildRawDataCollection(filterData);
        RawData rawData = data.getSpecificParameter(NAME);
        if (rawData != null) {
            TheContainer.logDebugMessage("PasswordPolicyTabHandler setting name: " + rawData.getValue());
            passwordPolicy.setFriendlyName(rawData.getValue());
        }
        rawData = data.getSpecificParameter(DESCRIPTION);
        if (rawData != null) {
            TheContainer.logDebugMessage("PasswordPolicyTabHandler setting description: " + rawData.getValue());
            passwordPolicy.setPasswordPolicyDescription(rawData.getValue());
        }
        rawData = data.getSpecificParameter(ENABLED);
        if (rawData != null) {
            TheContainer.logDebugMessage("PasswordPolicyTabHandler setting enabled: " + rawData.getValue());
            passwordPolicy.enablePasswordPolicy(TabHandlerHelper.toBoolean(rawData.getValue()));
        }
        // The entire-directory flag is written before it is read back below, so the submitted
        // value, not the stored one, decides whether path and recurse are applied.
        rawData = data.getSpecificParameter(ENTIRE_DIRECTORY);
        if (rawData != null) {
            TheContainer.logDebugMessage("PasswordPolicyTabHandler setting entire directory flag: " + rawData.getValue());
            passwordPolicy.setEntireDirectory(TabHandlerHelper.toBoolean(rawData.getValue()));
        }
        rawData = data.getSpecificParameter(DIRECTORY_FILTER_RESOLUTION);
        if (rawData != null) {
            TheContainer.logDebugMessage("PasswordPolicyTabHandler setting directory filter resolution: " + rawData.getValue());
            passwordPolicy.setDirectoryFilterResolution(rawData.getValue());
        }
        // When the policy covers the entire directory, any submitted filter path and recurse
        // values are ignored and the stored ones stay as they were.
        if (!passwordPolicy.isEntireDirectory()) {
            rawData = data.getSpecificParameter(DIRECTORY_FILTER_PATH);
            if (rawData != null) {
                TheContainer.logDebugMessage("PasswordPolicyTabHandler setting directory filter path: " + rawData.getValue());
                passwordPolicy.setDirectoryFilterPath(rawData.getValue());
            }
            rawData = data.getSpecificParameter(DIRECTORY_FILTER_RECURSE);
            if (rawData != null) {
                TheContainer.logDebugMessage("PasswordPolicyTabHandler setting directory filter recurse: " + rawData.getValue());
                passwordPolicy.setDirectoryFilterRecurse(TabHandlerHelper.toBoolean(rawData.getValue()));
            }
        }
        // Redirect URL and redirect task tag exclude each other: the same
        // isSiteMinderPasswordPolicy() test, negated further down, decides which of the two is
        // taken from the input.
        if (passwordPolicy.isSiteMinderPasswordPolicy()) {
            // only write out redirect URL if using SiteMinder password services
            rawData = data.getSpecificParameter(REDIRECT_URL);
            if (rawData != null) {
                TheContainer.logDebugMessage("PasswordPolicyTabHandler setting redirect url: " + rawData.getValue());
                passwordPolicy.setRedirectURL(rawData.getValue());
            }
        }
        // Every field in this block is skipped when password data is not mapped, including the
        // zeroing in its else branches, so an unmapped policy keeps its stored tracking, expiry
        // and lockout values.
        if (passwordPolicy.isPropertyPasswordDataMapped()) {
            // only write out these attributes if mapped
            rawData = data.getSpecificParameter(TRACK_SUCCESS_LOGINS);
            if (rawData != null) {
                TheContainer.logDebugMessage("PasswordPolicyTabHandler setting track success logins flag: " + rawData.getValue());
                passwordPolicy.setTrackSuccessLogins(TabHandlerHelper.toBoolean(rawData.getValue()));
            }
            // Tested after the flag above has been set, so switching off success tracking in the
            // same submission forces loginMaxInactivityDays to 0 even if a value was also sent.
            if (passwordPolicy.isTrackSuccessLogins()) {
                rawData = data.getSpecificParameter(LOGIN_MAX_INACTIVITY_DAYS);
                if (rawData != null) {
                    TheContainer.logDebugMessage("PasswordPolicyTabHandler setting login max inactivity days: " + rawData.getValue());
                    String value = rawData.getValue();
                    // A null or whitespace-only value is stored as "0". The same rule repeats for
                    // every numeric field below, so a cleared box means zero rather than keeping
                    // the old value.
                    if (value == null || "".equals(value.trim())) {
                        value = "0";
                    }
                    passwordPolicy.setAttribute("loginMaxInactivityDays", value);
                }
            } else {
                // if not tracking successful logins, then turn off login max inactivity
                passwordPolicy.setLoginMaxInactivityDays(0);
            }
            rawData = data.getSpecificParameter(TRACK_FAILED_LOGINS);
            if (rawData != null) {
                TheContainer.logDebugMessage("PasswordPolicyTabHandler setting track failed logins flag: " + rawData.getValue());
                passwordPolicy.setTrackFailedLogins(TabHandlerHelper.toBoolean(rawData.getValue()));
            }
            // As with success tracking, switching off failed-login tracking in this submission
            // sets loginMaxFailures and reenablementMinutes to 0, overriding any values sent with
            // it.
            if (passwordPolicy.isTrackFailedLogins()) {
                rawData = data.getSpecificParameter(LOGIN_MAX_FAILURES);
                if (rawData != null) {
                    TheContainer.logDebugMessage("PasswordPolicyTabHandler setting login max failures: " + rawData.getValue());
                    String value = rawData.getValue();
                    if (value == null || "".equals(value.trim())) {
                        value = "0";
                    }
                    passwordPolicy.setAttribute("loginMaxFailures", value);
                }
                rawData = data.getSpecificParameter(REENABLEMENT_MINUTES);
                if (rawData != null) {
                    TheContainer.logDebugMessage("PasswordPolicyTabHandler setting reenablement minutes: " + rawData.getValue());
                    String value = rawData.getValue();
                    if (value == null || "".equals(value.trim())) {
                        value = "0";
                    }
                    passwordPolicy.setAttribute("reenablementMinutes", value);
                }
            } else {
                // if not tracking failed logins, then turn off login max failure and reenablement minutes
                passwordPolicy.setLoginMaxFailures(0);
                passwordPolicy.setReenablementMinutes(0);
            }

            // The remaining fields of this block do not depend on either tracking flag and are
            // applied whenever present, as long as password data is mapped.
            rawData = data.getSpecificParameter(ALLOW_FAILED_WRITES);
            if (rawData != null) {
                TheContainer.logDebugMessage("PasswordPolicyTabHandler setting allow failed writes flag: " + rawData.getValue());
                passwordPolicy.setAllowFailedWrites(TabHandlerHelper.toBoolean(rawData.getValue()));
            }
            rawData = data.getSpecificParameter(EXPIRATION_DELAY_DAYS);
            if (rawData != null) {
                TheContainer.logDebugMessage("PasswordPolicyTabHandler setting expiration delay days: " + rawData.getValue());
                String value = rawData.getValue();
                if (value == null || "".equals(value.trim())) {
                    value = "0";
                }
                passwordPolicy.setAttribute("expirationDelayDays", value);
            }
            rawData = data.getSpecificParameter(LOGIN_GRACE_DAYS);
            if (rawData != null) {
                TheContainer.logDebugMessage("PasswordPolicyTabHandler setting login grace days: " + rawData.getValue());
                String value = rawData.getValue();
                if (value == null || "".equals(value.trim())) {
                    value = "0";
                }
                passwordPolicy.setAttribute("loginGraceDays", value);
            }
            rawData = data.getSpecificParameter(EXPIRED_FORCE_CHANGE);
            if (rawData != null) {
                TheContainer.logDebugMessage("PasswordPolicyTabHandler setting expired force change flag: " + rawData.getValue());
                passwordPolicy.setExpiredForceChange(TabHandlerHelper.toBoolean(rawData.getValue()));
            }
            rawData = data.getSpecificParameter(REENABLE_ACCOUNT);
            if (rawData != null) {
                TheContainer.logDebugMessage("PasswordPolicyTabHandler setting reenable account flag: " + rawData.getValue());
                passwordPolicy.setReenableAccount(TabHandlerHelper.toBoolean(rawData.getValue()));
            }
            rawData = data.getSpecificParameter(INACTIVITY_FORCE_CHANGE);
            if (rawData != null) {
                TheContainer.logDebugMessage("PasswordPolicyTabHandler setting inactivity force change flag: " + rawData.getValue());
                passwordPolicy.setInactivityForceChange(TabHandlerHelper.toBoolean(rawData.getValue()));
            }
        }
        // This is the negation of the earlier redirect test, so exactly one of redirect URL and
        // redirect task tag can be written in a single call.
        if (!passwordPolicy.isSiteMinderPasswordPolicy()) {
            // only write out redirect task tag if not using SiteMinder password services
            rawData = data.getSpecificParameter(REDIRECT_TASK_TAG);
            if (rawData != null) {
                TheContainer.logDebugMessage("PasswordPolicyTabHandler setting redirect task tag: " + rawData.getValue());
                passwordPolicy.setRedirectTaskTag(rawData.getValue());
            }
        }
        // From here the length and character-class settings are applied whether or not data is
        // mapped. For example, MinLength "  " becomes "0", which validateMinMaxPasswordLength
        // later treats as no lower bound.
        rawData = data.getSpecificParameter(MIN_LENGTH);
        if (rawData != null) {
            TheContainer.logDebugMessage("PasswordPolicyTabHandler setting min length: " + rawData.getValue());
            String value = rawData.getValue();
            if (value == null || "".equals(value.trim())) {
                value = "0";
            }
            passwordPolicy.setAttribute("minLength", value);
        }
        rawData = data.getSpecificParameter(MAX_LENGTH);
        if (rawData != null) {
            TheContainer.logDebugMessage("PasswordPolicyTabHandler setting max length: " + rawData.getValue());
            String value = rawData.getValue();
            if (value == null || "".equals(value.trim())) {
                value = "0";
            }
            passwordPolicy.setAttribute("maxLength", value);
        }
        rawData = data.getSpecificParameter(MAX_REPEATING_CHAR);
        if (rawData != null) {
            TheContainer.logDebugMessage("PasswordPolicyTabHandler setting max repeating char: " + rawData.getValue());
            String value = rawData.getValue();
            if (value == null || "".equals(value.trim())) {
                value = "0";
            }
            passwordPolicy.setAttribute("maxRepeatingChar", value);
        }
        rawData = data.getSpecificParameter(MIN_UPPER_CASE);
        if (rawData != null) {
            TheContainer.logDebugMessage("PasswordPolicyTabHandler setting min upper case: " + rawData.getValue());
            String value = rawData.getValue();
            if (value == null || "".equals(value.trim())) {
                value = "0";
            }
            passwordPolicy.setAttribute("minUpperCase", value);
        }
        rawData = data.getSpecificParameter(MIN_LOWER_CASE);
        if (rawData != null) {
            TheContainer.logDebugMessage("PasswordPolicyTabHandler setting min lower case: " + rawData.getValue());
            String value = rawData.getValue();
            if (value == null || "".equals(value.trim())) {
                value = "0";
            }
            passwordPolicy.setAttribute("minLowerCase", value);
        }
        rawData = data.getSpecificParameter(MIN_ALPHA);
        if (rawData != null) {
            TheContainer.logDebugMessage("PasswordPolicyTabHandler setting min alpha: " + rawData.getValue());
            String value = rawData.getValue();
            if (value == null || "".equals(value.trim())) {
                value = "0";
            }
            passwordPolicy.setAttribute("minAlpha", value);
        }
        rawData = data.getSpecificParameter(MIN_NUMBERS);
        if (rawData != null) {
            TheContainer.logDebugMessage("PasswordPolicyTabHandler setting min numbers: " + rawData.getValue());
            String value = rawData.getValue();
            if (value == null || "".equals(value.trim())) {
                value = "0";
            }
            passwordPolicy.setAttribute("minNumbers", value);
        }
        rawData = data.getSpecificParameter(MIN_ALPHANUM);
        if (rawData != null) {
            TheContainer.logDebugMessage("PasswordPolicyTabHandler setting min alphanumeric: " + rawData.getValue());
            String value = rawData.getValue();
            if (value == null || "".equals(value.trim())) {
                value = "0";
            }
            passwordPolicy.setAttribute("minAlphaNum", value);
        }
        rawData = data.getSpecificParameter(MIN_PUNCTUATION);
        if (rawData != null) {
            TheContainer.logDebugMessage("PasswordPolicyTabHandler setting min punctuation: " + rawData.getValue());
            String value = rawData.getValue();
            if (value == null || "".equals(value.trim())) {
                value = "0";
            }
            passwordPolicy.setAttribute("minPunctuation", value);
        }
        rawData = data.getSpecificParameter(MIN_NONPRINTABLE);
        if (rawData != null) {
            TheContainer.logDebugMessage("PasswordPolicyTabHandler setting min non-printable: " + rawData.getValue());
            String value = rawData.getValue();
            if (value == null || "".equals(value.trim())) {
                value = "0";
            }
            passwordPolicy.setAttribute("minNonPrintable", value);
        }
        rawData = data.getSpecificParameter(MIN_NONALPHA);
        if (rawData != null) {
            TheContainer.logDebugMessage("PasswordPolicyTabHandler setting min non-alphanumeric: " + rawData.getValue());
            String value = rawData.getValue();
            if (value == null || "".equals(value.trim())) {
                value = "0";
            }
            passwordPolicy.setAttribute("minNonAlpha", value);
        }
        // Reuse and difference settings are limited to mapped password data again, matching the
        // block that getRawData writes under the same test.
        if (passwordPolicy.isPropertyPasswordDataMapped()) {
            // only write out these attributes if mapped
            rawData = data.getSpecificParameter(REUSE_DELAY_DAYS);
            if (rawData != null) {
                TheContainer.logDebugMessage("PasswordPolicyTabHandler setting reuse delay days: " + rawData.getValue());
                String value = rawData.getValue();
                if (value == null || "".equals(value.trim())) {
                    value = "0";
                }
                passwordPolicy.setAttribute("reuseDelayDays", value);
            }
            rawData = data.getSpecificParameter(REUSE_COUNT);
            if (rawData != null) {
                TheContainer.logDebugMessage("PasswordPolicyTabHandler setting reuse count: " + rawData.getValue());
                String value = rawData.getValue();
                if (value == null || "".equals(value.trim())) {
                    value = "0";
                }
                passwordPolicy.setAttribute("reuseCount", value);
            }
            rawData = data.getSpecificParameter(PERCENT_DIFFERENT);
            if (rawData != null) {
                TheContainer.logDebugMessage("PasswordPolicyTabHandler setting percent different: " + rawData.getValue());
                String value = rawData.getValue();
                if (value == null || "".equals(value.trim())) {
                    value = "0";
                }
                passwordPolicy.setAttribute("percentDifferent", value);
            }
            rawData = data.getSpecificParameter(PERCENT_SEQUENCE);
            if (rawData != null) {
                TheContainer.logDebugMessage("PasswordPolicyTabHandler setting percent sequence flag: " + rawData.getValue());
                passwordPolicy.setPercentSequence(TabHandlerHelper.toBoolean(rawData.getValue()));
            }
        }
        // Match lengths, dictionary path, case forcing, whitespace handling and priority apply to
        // every policy, mapped or not.
        rawData = data.getSpecificParameter(ATTRIBUTE_MATCH_LENGTH);
        if (rawData != null) {
            TheContainer.logDebugMessage("PasswordPolicyTabHandler setting attribute match length: " + rawData.getValue());
            String value = rawData.getValue();
            if (value == null || "".equals(value.trim())) {
                value = "0";
            }
            passwordPolicy.setAttribute("attributeMatchLength", value);
        }
        rawData = data.getSpecificParameter(DICTIONARY_PATH);
        if (rawData != null) {
            TheContainer.logDebugMessage("PasswordPolicyTabHandler setting dictionary path: " + rawData.getValue());
            passwordPolicy.setDictionaryPath(rawData.getValue());
        }
        rawData = data.getSpecificParameter(DICTIONARY_MATCH_LENGTH);
        if (rawData != null) {
            TheContainer.logDebugMessage("PasswordPolicyTabHandler setting dictionary match length: " + rawData.getValue());
            String value = rawData.getValue();
            if (value == null || "".equals(value.trim())) {
                value = "0";
            }
            passwordPolicy.setAttribute("dictionaryMatchLength", value);
        }
        // ForceCaseType.fromString converts the submitted text. For this tag, getRawData emits the
        // stored type's getFriendlyName().
        rawData = data.getSpecificParameter(FORCE_CASE);
        if (rawData != null) {
            TheContainer.logDebugMessage("PasswordPolicyTabHandler setting force case type: " + rawData.getValue());
            passwordPolicy.setForceCaseType(ForceCaseType.fromString(rawData.getValue()));
        }
        rawData = data.getSpecificParameter(REMOVE_LEADING_WS);
        if (rawData != null) {
            TheContainer.logDebugMessage("PasswordPolicyTabHandler setting remove leading whitespace flag: " + rawData.getValue());
            passwordPolicy.setRemoveLeadingWS(TabHandlerHelper.toBoolean(rawData.getValue()));
        }
        rawData = data.getSpecificParameter(REMOVE_TRAILING_WS);
        if (rawData != null) {
            TheContainer.logDebugMessage("PasswordPolicyTabHandler setting remove trailing whitespace flag: " + rawData.getValue());
            passwordPolicy.setRemoveTrailingWS(TabHandlerHelper.toBoolean(rawData.getValue()));
        }
        rawData = data.getSpecificParameter(REMOVE_EMBEDDED_WS);
        if (rawData != null) {
            TheContainer.logDebugMessage("PasswordPolicyTabHandler setting remove embedded whitespace flag: " + rawData.getValue());
            passwordPolicy.setRemoveEmbeddedWS(TabHandlerHelper.toBoolean(rawData.getValue()));
        }
        // Stored as text here; validateInteger later rejects negative values and values above 999
        // for this attribute.
        rawData = data.getSpecificParameter(EVALUATION_PRIORITY);
        if (rawData != null) {
            TheContainer.logDebugMessage("PasswordPolicyTabHandler setting evaluation priority: " + rawData.getValue());
            String value = rawData.getValue();
            if (value == null || "".equals(value.trim())) {
                value = "0";
            }
            passwordPolicy.setAttribute("evaluationPriority", value);
        }
        rawData = data.getSpecificParameter(APPLY_LOWER_PRIORITY);
        if (rawData != null) {
            TheContainer.logDebugMessage("PasswordPolicyTabHandler setting apply lower priority flag: " + rawData.getValue());
            passwordPolicy.setApplyLowerPriority(TabHandlerHelper.toBoolean(rawData.getValue()));
        }

        // save added regular expressions
        Vector addRegularExpressions = data.getDataByModKey("add");
        int numAdds = data.getMaxIndexForModKey("add");
        // Add rows arrive as flat RawData entries, each with an action (Tag, Expression or
        // MustNotMatch), a value and a row index. The arrays are sized by the entry count, and the
        // loop scatters each value into slot idx. For example, entries (Tag,0,"r1"),
        // (Expression,0,"^a") and (MustNotMatch,0,"1") give tags[0]="r1", expressions[0]="^a",
        // mustNotMatch[0]=true and maxIdx 0.
        if (!addRegularExpressions.isEmpty()) {
            if (numAdds > addRegularExpressions.size())
                numAdds = addRegularExpressions.size();
            String[] tags = new String[addRegularExpressions.size()];
            String[] expressions = new String[addRegularExpressions.size()];
            boolean[] mustNotMatch = new boolean[addRegularExpressions.size()];
            int maxIdx = 0;
            for (int index = 0; index < addRegularExpressions.size(); index++) {
                RawData regexData = (RawData)addRegularExpressions.elementAt(index);
                String action = regexData.getAction();
                String value = regexData.getValue();
                int idx = regexData.getIndex();
                // Entries with any other action set nothing but still raise maxIdx. For
                // MustNotMatch, "1" or "true" in any case means true and every other value means
                // false.
                if (action.equals(TAG))
                    tags[idx] = value;
                else if (action.equals(EXPRESSION))
                    expressions[idx] = value;
                else if (action.equals(MUST_NOT_MATCH))
                    if (value.equalsIgnoreCase("1") || value.equalsIgnoreCase("True"))
                        mustNotMatch[idx] = true;
                    else
                        mustNotMatch[idx] = false;
                // maxIdx tracks the highest row index seen, so rows 0 through maxIdx are all
                // created below. A row index that had no entries keeps a null tag, a null
                // expression and a false flag.
                if (idx > maxIdx)
                    maxIdx = idx;
            }

            // Each row has its own try block, so a failed creation records error 4204 with the
            // row's tag and the policy name, and the remaining rows are still processed.
            for (int j = 0; j <= maxIdx; j++) {
                PasswordPolicyRegEx regex = null;
                try {
                    regex = passwordPolicy.createRegularExpression(tags[j], expressions[j], mustNotMatch[j]);
                    // addRegularExpression only stages the new object in _addedRegularExpressions,
                    // where getCurrentRegularExpressions and the event built in generateEvents
                    // pick it up.
                    addRegularExpression(regex);
                    TheContainer.logInfoMessage("Successfully added regular expression " + tags[j] + " on password policy " + passwordPolicy.getFriendlyName());
                } catch (Exception ex) {
                    TheContainer.logErrorMessage("Unable to add regular expression");
                    Object[] params = { tags[j], passwordPolicy.getFriendlyName() };
                    _taskSession.addErrorObject(new TaskErrorObject("4204", params, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName));
                }
            }
        }

        // save removed regular expressions
        Vector removeRegularExpressions = data.getDataByModKey("remove");
        int numRemove = data.getMaxIndexForModKey("remove");
        // Remove rows are parsed into parallel arrays exactly like add rows, but afterwards only
        // the tag array is used, because a stored expression is chosen by its friendly name alone.
        if (!removeRegularExpressions.isEmpty()) {
            if (numRemove > removeRegularExpressions.size())
                numRemove = removeRegularExpressions.size();
            String[] tags = new String[removeRegularExpressions.size()];
            String[] expressions = new String[removeRegularExpressions.size()];
            boolean[] mustNotMatch = new boolean[removeRegularExpressions.size()];
            int maxIdx = 0;
            for (int index = 0; index < removeRegularExpressions.size(); index++) {
                RawData policyData = (RawData)removeRegularExpressions.elementAt(index);
                String action = policyData.getAction();
                String value = policyData.getValue();
                int idx = policyData.getIndex();
                if (action.equals(TAG))
                    tags[idx] = value;
                else if (action.equals(EXPRESSION))
                    expressions[idx] = value;
                else if (action.equals(MUST_NOT_MATCH))
                    if (value.equalsIgnoreCase("1") || value.equalsIgnoreCase("True"))
                        mustNotMatch[idx] = true;
                    else
                        mustNotMatch[idx] = false;
                if (idx > maxIdx)
                    maxIdx = idx;
            }

            // For each row, the subject's stored list is scanned and the first regex whose
            // friendly name equals the row's tag is staged for removal. Later regexes with the
            // same name stay in place. An exception records error 4205 with the tag and policy
            // name, and the next row is still tried.
            for (int j = 0; j <= maxIdx; j++) {
                try {
                    // find the regex in this password policy so we can remove it
                    Vector regularExpressions = passwordPolicy.getRegularExpressions();
                    for (int i = 0; i < regularExpressions.size(); i++) {
                        PasswordPolicyRegEx regex = (PasswordPolicyRegEx)regularExpressions.get(i);
                        String tag = regex.getFriendlyName();
                        // equals is called on the stored name with the row's tag as argument, so a
                        // row whose tag stayed null matches nothing.
                        if (tag.equals(tags[j])) {
                            removeRegularExpression(regex);
                            break;
                        }
                    }
                    TheContainer.logInfoMessage("Successfully removed regular expression " + tags[j] + " on password policy " + passwordPolicy.getFriendlyName());
                } catch (Exception ex) {
                    TheContainer.logErrorMessage("Unable to remove regular expression");
                    Object[] params = { tags[j], passwordPolicy.getFriendlyName() };
                    _taskSession.addErrorObject(new TaskErrorObject("4205", params, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName));
                }
            }
        }
    }

    // returns the data for this tab.

    public HashMap getRawData() throws Exception {
        // Builds a new string map on each call from the subject's current state. Boolean
        // properties are rendered as "1" or "0" and numeric ones as the raw attribute strings,
        // which mirrors the input format updateRawData parses. Keys guarded by the mapped-data and
        // redirect tests are absent, not empty, when those tests fail.
        HashMap data = new HashMap();
        PasswordPolicy passwordPolicy = (PasswordPolicy)_taskSession.getSubject();

        data.put(NAME, passwordPolicy.getFriendlyName());
        data.put(DESCRIPTION, passwordPolicy.getPasswordPolicyDescription());
        if (passwordPolicy.isPasswordPolicyEnabled())
            data.put(ENABLED, "1");
        else
            data.put(ENABLED, "0");
        if (passwordPolicy.isEntireDirectory())
            data.put(ENTIRE_DIRECTORY, "1");
        else
            data.put(ENTIRE_DIRECTORY, "0");
        data.put(DIRECTORY_FILTER_RESOLUTION, passwordPolicy.getDirectoryFilterResolution());
        // Path and recurse are always included here, even for an entire-directory policy whose
        // update skips them.
        data.put(DIRECTORY_FILTER_PATH, passwordPolicy.getDirectoryFilterPath());
        if (passwordPolicy.isDirectoryFilterRecurse())
            data.put(DIRECTORY_FILTER_RECURSE, "1");
        else
            data.put(DIRECTORY_FILTER_RECURSE, "0");

        if (passwordPolicy.isSiteMinderPasswordPolicy())
            // only write out redirect URL if using SiteMinder password services
            data.put(REDIRECT_URL, passwordPolicy.getRedirectURL());

        // Lockout and expiry values are emitted whenever data is mapped, whatever the tracking
        // flags are.
        if (passwordPolicy.isPropertyPasswordDataMapped()) {
            // only write out these attributes if mapped
            if (passwordPolicy.isTrackSuccessLogins())
                data.put(TRACK_SUCCESS_LOGINS, "1");
            else
                data.put(TRACK_SUCCESS_LOGINS, "0");
            if (passwordPolicy.isTrackFailedLogins())
                data.put(TRACK_FAILED_LOGINS, "1");
            else
                data.put(TRACK_FAILED_LOGINS, "0");
            if (passwordPolicy.isAllowFailedWrites())
                data.put(ALLOW_FAILED_WRITES, "1");
            else
                data.put(ALLOW_FAILED_WRITES, "0");
            data.put(EXPIRATION_DELAY_DAYS, passwordPolicy.getAttribute("expirationDelayDays"));
            data.put(LOGIN_GRACE_DAYS, passwordPolicy.getAttribute("loginGraceDays"));
            if (passwordPolicy.isExpiredForceChange())
                data.put(EXPIRED_FORCE_CHANGE, "1");
            else
                data.put(EXPIRED_FORCE_CHANGE, "0");
            data.put(LOGIN_MAX_FAILURES, passwordPolicy.getAttribute("loginMaxFailures"));
            data.put(REENABLEMENT_MINUTES, passwordPolicy.getAttribute("reenablementMinutes"));
            if (passwordPolicy.isReenableAccount())
                data.put(REENABLE_ACCOUNT, "1");
            else
                data.put(REENABLE_ACCOUNT, "0");
            data.put(LOGIN_MAX_INACTIVITY_DAYS, passwordPolicy.getAttribute("loginMaxInactivityDays"));
            if (passwordPolicy.isInactivityForceChange())
                data.put(INACTIVITY_FORCE_CHANGE, "1");
            else
                data.put(INACTIVITY_FORCE_CHANGE, "0");
        }

        if (!passwordPolicy.isSiteMinderPasswordPolicy())
            // only write out redirect task tag if not using SiteMinder password services
            data.put(REDIRECT_TASK_TAG, passwordPolicy.getRedirectTaskTag());

        // The length and character-class settings are always emitted, matching updateRawData,
        // which applies them regardless of mapping.
        data.put(MIN_LENGTH, passwordPolicy.getAttribute("minLength"));
        data.put(MAX_LENGTH, passwordPolicy.getAttribute("maxLength"));
        data.put(MAX_REPEATING_CHAR, passwordPolicy.getAttribute("maxRepeatingChar"));
        data.put(MIN_UPPER_CASE, passwordPolicy.getAttribute("minUpperCase"));
        data.put(MIN_LOWER_CASE, passwordPolicy.getAttribute("minLowerCase"));
        data.put(MIN_ALPHA, passwordPolicy.getAttribute("minAlpha"));
        data.put(MIN_NUMBERS, passwordPolicy.getAttribute("minNumbers"));
        data.put(MIN_ALPHANUM, passwordPolicy.getAttribute("minAlphaNum"));
        data.put(MIN_PUNCTUATION, passwordPolicy.getAttribute("minPunctuation"));
        data.put(MIN_NONPRINTABLE, passwordPolicy.getAttribute("minNonPrintable"));
        data.put(MIN_NONALPHA, passwordPolicy.getAttribute("minNonAlpha"));
        if (passwordPolicy.isPropertyPasswordDataMapped()) {
            // only write out these attributes if mapped
            data.put(REUSE_DELAY_DAYS, passwordPolicy.getAttribute("reuseDelayDays"));
            data.put(REUSE_COUNT, passwordPolicy.getAttribute("reuseCount"));
            data.put(PERCENT_DIFFERENT, passwordPolicy.getAttribute("percentDifferent"));
            if (passwordPolicy.isPercentSequence())
                data.put(PERCENT_SEQUENCE, "1");
            else
                data.put(PERCENT_SEQUENCE, "0");
        }
        data.put(ATTRIBUTE_MATCH_LENGTH, passwordPolicy.getAttribute("attributeMatchLength"));
        data.put(DICTIONARY_PATH, passwordPolicy.getDictionaryPath());
        data.put(DICTIONARY_MATCH_LENGTH, passwordPolicy.getAttribute("dictionaryMatchLength"));
        data.put(FORCE_CASE, passwordPolicy.getForceCaseType().getFriendlyName());
        if (passwordPolicy.isRemoveLeadingWS())
            data.put(REMOVE_LEADING_WS, "1");
        else
            data.put(REMOVE_LEADING_WS, "0");
        if (passwordPolicy.isRemoveTrailingWS())
            data.put(REMOVE_TRAILING_WS, "1");
        else
            data.put(REMOVE_TRAILING_WS, "0");
        if (passwordPolicy.isRemoveEmbeddedWS())
            data.put(REMOVE_EMBEDDED_WS, "1");
        else
            data.put(REMOVE_EMBEDDED_WS, "0");
        data.put(EVALUATION_PRIORITY, passwordPolicy.getAttribute("evaluationPriority"));
        if (passwordPolicy.isApplyLowerPriority())
            data.put(APPLY_LOWER_PRIORITY, "1");
        else
            data.put(APPLY_LOWER_PRIORITY, "0");

        // Lists the merged view rather than the stored list, so staged additions appear and staged
        // removals are gone before commit. Regex i produces keys such as
        // RegularExpression.currentvalue0.Tag, .Expression and .MustNotMatch. A null tag or
        // expression leaves its key out. The flag is written as "true" or "false", and the update
        // parser matches "true" case-insensitively.
        Vector regularExpressions = getCurrentRegularExpressions();
        for (int i = 0; i < regularExpressions.size(); i++) {
            PasswordPolicyRegEx regex = (PasswordPolicyRegEx)regularExpressions.elementAt(i);
            String tag = regex.getFriendlyName();
            if (tag != null)
                data.put(REGULAR_EXPRESSION + ".currentvalue" + i + "." + TAG, tag);
            String expression = regex.getRegularExpression();
            if (expression != null)
                data.put(REGULAR_EXPRESSION + ".currentvalue" + i + "." + EXPRESSION, expression);
            boolean mustNotMatch = regex.isNoMatch();
            data.put(REGULAR_EXPRESSION + ".currentvalue" + i + "." + MUST_NOT_MATCH, String.valueOf(mustNotMatch));
        }

        return data;
    }

    /**
     * Returns the field itself, so other handlers see the current staged additions; the primary
     * tab's hasPendingChanges reads it from every handler of this class.
     */
    public Vector getAddedRegularExpressions() {
        return _addedRegularExpressions;
    }

    /**
     * Returns the field itself, holding the staged removals read by the primary tab's
     * hasPendingChanges.
     */
    public Vector getRemovedRegularExpressions() {
        return _removedRegularExpressions;
    }

    // add the specified regular expression (just keeps track of, and manages a list of adds)
    public void addRegularExpression(PasswordPolicyRegEx regex) throws Exception {
        // if already added, then just return
        if (_addedRegularExpressions.contains(regex)) {
            TheContainer.logDebugMessage("PasswordPolicyTabHandler: addRegularExpression - regular expression has already been added");
            return;
        }
        // if already in password policy, then don't try to re-add
        PasswordPolicy passwordPolicy = (PasswordPolicy)_taskSession.getSubject();
        // Staging is skipped both for a regex already staged and for one already in the subject's
        // stored list, so only expressions new to both reach the add list. Both tests use
        // Vector.contains, which compares with equals.
        Vector regularExpressions = passwordPolicy.getRegularExpressions();
        if (regularExpressions.contains(regex)) {
            TheContainer.logDebugMessage("PasswordPolicyTabHandler: addRegularExpression - regular expression is already in password policy");
            return;
        }
        // otherwise, add it to the list
        _addedRegularExpressions.add(regex);
    }

    // remove the specified regular expression (just keeps track of, and manages a list of removes)
    public void removeRegularExpression(PasswordPolicyRegEx regex) throws Exception {
        // if already removed, then just return
        if (_removedRegularExpressions.contains(regex)) {
            TheContainer.logDebugMessage("PasswordPolicyTabHandler: removeRegularExpression - regular expression has already been removed");
            return;
        }
        // in order to remove, the regular expression must already be in password policy
        PasswordPolicy passwordPolicy = (PasswordPolicy)_taskSession.getSubject();
        Vector regularExpressions = passwordPolicy.getRegularExpressions();
        // Only a regex in the subject's stored list can be staged for removal. Removing one that
        // exists only in the pending add list is logged and ignored, so it stays staged and still
        // appears in getCurrentRegularExpressions.
        if (regularExpressions.contains(regex)) {
            // it is in the password policy, so remove it
            _removedRegularExpressions.add(regex);
        } else {
            // it is not in password policy
            TheContainer.logDebugMessage("PasswordPolicyTabHandler: removeRegularExpression - regular expression is NOT in password policy - cannot remove");
        }
    }

    /**  returns a collection of current regular expressions.  The collection includes both regular
     *  expressions of the password policy, as well as those
     *  that have been added/removed but not yet committed.
     */
    public Vector getCurrentRegularExpressions() throws Exception {
        // Starts from the subject's stored list, drops each staged removal and then appends each
        // staged addition. For example, stored [A, B] with removed [B] and added [C] yields [A,
        // C]. Vector.remove(Object) deletes only the first equal element.
        PasswordPolicy passwordPolicy = (PasswordPolicy)_taskSession.getSubject();
        Vector currentValues = passwordPolicy.getRegularExpressions();
        // drop removed regular expressions, then append added ones
        for (int i = 0; i < _removedRegularExpressions.size(); i++) {
            PasswordPolicyRegEx regex = (PasswordPolicyRegEx)_removedRegularExpressions.elementAt(i);
            currentValues.remove(regex);
        }
        for (int i = 0; i < _addedRegularExpressions.size(); i++) {
            PasswordPolicyRegEx regex = (PasswordPolicyRegEx)_addedRegularExpressions.elementAt(i);
            currentValues.add(regex);
        }

        return currentValues;
    }

    // validates the data in the task object.
    // throw appropriate exceptions if validation fails

    public void dataValidate() throws Exception {
        // Need to validate the subject is set.
        validateSubjectSet();
        // test required fields present
        validateRequiredFieldsPresent();
        // ensure password policy name is unique
        validateName();
        // ensure description not too long
        validateDescription();
        // ensure all integer attrs are valid
        validateIntegerValues();
        // ensure forcing uppercase/lowercase makes sense with min case settings
        validateCaseSettings();
        // non-zero max/min lengths must make sense
        validateMinMaxPasswordLength();
    }

    /**
     * dataValidate calls this and the checks below in a fixed order. Each check records a
     * TaskErrorObject on the session instead of throwing, so every error found in one pass is
     * reported together. This one records error 4019, with the task's friendly name, when
     * getSubject() returns null or throws.
     */
    private void validateSubjectSet() throws Exception {
        PasswordPolicy subject = null;

        try {
            subject =(PasswordPolicy)_taskSession.getSubject();
        } catch (Exception ex) {
            subject = null;
        }
        if (subject == null) {
            Object[] param = new Object[1];
            param[0] = _taskSession.getTSContext().getTask().getFriendlyName();
            TaskErrorObject taskError = new TaskErrorObject(
                    "4019", param, "",
                    ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName);
            _taskSession.addErrorObject(taskError);
        }
    }

    /**
     * Records error 4201 when the friendly name equals the empty string. The name is compared as
     * is, so a name made of spaces passes this check.
     */
    private void validateRequiredFieldsPresent() throws Exception {
        PasswordPolicy passwordPolicy = (PasswordPolicy)_taskSession.getSubject();

        if (passwordPolicy.getFriendlyName().equals("")) {
            Object[] param = new Object[0];
            TaskErrorObject taskError = new TaskErrorObject(
                    "4201", param, "",
                    ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName);
            _taskSession.addErrorObject(taskError);
        }
    }

    /**
     * Name checks run only on create, or on modify when friendlyName has changed, so an unchanged
     * name on modify is not checked against other policies again. The uniqueness check and the
     * character check are independent and can both record errors.
     */
    private void validateName() throws Exception {
        // Cache the password policy
        PasswordPolicy subject = (PasswordPolicy)_taskSession.getTSContext().getSubject();

        // The subject here comes from the session's TS context, while other checks read
        // _taskSession.getSubject().
        if (   (_taskSession.getTSContext().getTask().getActionType() == ActionType.CREATE)
            || ((_taskSession.getTSContext().getTask().getActionType() == ActionType.MODIFY) && (subject.hasAttributeChanged("friendlyName")))
        )
        {
            PasswordPolicy passwordPolicyByFriendlyName = null;
            PasswordPolicyProvider pp = InternalServiceAccessor.getPasswordPolicyProvider(_taskSession.getIMSEnvironment());
            // Make sure we are not mistaking this policy for myself.
            try {
                // NoSuchObjectException means no policy holds the name, which leaves the lookup
                // result null and lets the name pass the uniqueness check.
                passwordPolicyByFriendlyName = pp.findPasswordPolicy(subject.getFriendlyName());
            } catch (NoSuchObjectException nsoex) {
            }
            // Check that this policy is not me, in which case the names match.
            if (passwordPolicyByFriendlyName != null) {
                // Matching unique names mean the lookup found this same policy, so no error is
                // raised. Any other policy holding the name records error 4202 with that name.
                if (subject.getUniqueName().equals(passwordPolicyByFriendlyName.getUniqueName())) {
                    // the policy found is this policy itself
                } else {
                    // A different policy exists with the name being used.
                    Object[] param1 = new Object[1];
                    param1[0] = subject.getFriendlyName();
                    TaskErrorObject taskError = new TaskErrorObject(
                            "4202", param1, "",
                            ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName);
                    _taskSession.addErrorObject(taskError);
                }
            }
            String friendlyName = subject.getFriendlyName();
            // The loop stops at the first invalid character found, so a name such as "a&b*"
            // records one 4208 error. Its parameter lists the whole INVALID_CHARS set, not just
            // the character found.
            for (int i=0; i < INVALID_CHARS.length(); i++) {
                if(friendlyName.indexOf(INVALID_CHARS.charAt(i))> -1) {
                    Object[] param2 = new Object[1];
                    param2[0] = INVALID_CHARS;
                    TaskErrorObject taskError = new TaskErrorObject(
                            "4208", param2, "",
                            ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName);
                    _taskSession.addErrorObject(taskError);
                    break;
                }
            }
        }
    }

    /**
     * A null description passes. A description of 256 or more characters records error 4209 with
     * 255 as its parameter, while exactly 255 characters passes.
     */
    private void validateDescription() throws Exception {
        // Cache the password policy
        PasswordPolicy subject = (PasswordPolicy)_taskSession.getTSContext().getSubject();
        String passwordPolicyDesc = subject.getPasswordPolicyDescription();
        // ensure set to a value that's not too long
        if (passwordPolicyDesc != null && passwordPolicyDesc.length() > 255) {
            Object[] param = new Object[1];
            // Passed as an Integer object because the error parameters are an Object array.
            param[0] = new Integer(255);
            TaskErrorObject taskError = new TaskErrorObject(
                    "4209", param, "",
                    ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName);
            _taskSession.addErrorObject(taskError);
        }
    }

    /**
     * Forcing upper case with a minUpperCase of -1 records error 4210, and forcing lower case with
     * a minLowerCase of -1 records 4211. The two tests are independent, and any other minimum,
     * including 0, passes this check.
     */
    private void validateCaseSettings() throws Exception {
        // Cache the password policy
        PasswordPolicy subject = (PasswordPolicy)_taskSession.getTSContext().getSubject();
        // forcing a case conflicts with a min count of -1 for that case
        if (subject.getForceCaseType().equals(ForceCaseType.FORCE_UPPER) &&
            subject.getMinUpperCase() == -1) {
            Object[] param = new Object[0];
            TaskErrorObject taskError = new TaskErrorObject(
                    "4210", param, "",
                    ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName);
            _taskSession.addErrorObject(taskError);
        }
        if (subject.getForceCaseType().equals(ForceCaseType.FORCE_LOWER) &&
            subject.getMinLowerCase() == -1) {
            Object[] param = new Object[0];
            TaskErrorObject taskError = new TaskErrorObject(
                    "4211", param, "",
                    ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName);
            _taskSession.addErrorObject(taskError);
        }
    }

    /**
     * Checks attributes in the same groups in which updateRawData writes them. Mapped-data fields
     * are checked only when mapped, lockout fields only while failed-login tracking is on, and
     * inactivity days only while success tracking is on. The character-class minimums allow -1,
     * and all other values must be zero or more.
     */
    private void validateIntegerValues() throws Exception {
        PasswordPolicy passwordPolicy = (PasswordPolicy)_taskSession.getSubject();

        if (passwordPolicy.isPropertyPasswordDataMapped()) {
            // only validate these attributes if mapped
            validateInteger("expirationDelayDays", false);
            validateInteger("loginGraceDays", false);
            if (passwordPolicy.isTrackFailedLogins()) {
                validateInteger("loginMaxFailures", false);
                validateInteger("reenablementMinutes", false);
                }
            if (passwordPolicy.isTrackSuccessLogins()) {
                validateInteger("loginMaxInactivityDays", false);
            }
            validateInteger("reuseDelayDays", false);
            validateInteger("reuseCount", false);
        }
        validateInteger("attributeMatchLength", false);
        validateInteger("dictionaryMatchLength", false);
        validateInteger("evaluationPriority", false);
        validateInteger("minLength", false);
        validateInteger("maxLength", false);
        validateInteger("maxRepeatingChar", false);
        validateInteger("minUpperCase", true);
        validateInteger("minLowerCase", true);
        validateInteger("minAlpha", true);
        validateInteger("minNumbers", true);
        validateInteger("minAlphaNum", true);
        validateInteger("minPunctuation", true);
        validateInteger("minNonPrintable", true);
        validateInteger("minNonAlpha", true);
    }

    /**
     * A null or empty string passes. Otherwise the attribute must parse as an int. A negative
     * value fails, except -1 when allowMinusOne is set, and evaluationPriority above 999 fails
     * with 4213 instead of 4203. For example, minUpperCase -1 passes, -2 fails with 4203, "12x"
     * fails with 4203 and evaluationPriority 1000 fails with 4213.
     */
    private void validateInteger(String attributeName, boolean allowMinusOne) throws Exception {
        boolean valid = true;
        PasswordPolicy passwordPolicy = (PasswordPolicy)_taskSession.getSubject();
        String messageNumber = "4203";
        try {
            String valueStr = passwordPolicy.getAttribute(attributeName);
            if (valueStr != null && valueStr.length() > 0) {
                int value = Integer.parseInt(valueStr);
                // The 999 ceiling is tested only for non-negative values, so a negative
                // evaluationPriority reports 4203, not 4213.
                if (value < 0) {
                    if (allowMinusOne == false || value != -1) {
                        valid = false;
                        }
                    } else if (attributeName.equals("evaluationPriority") && value > 999) {
                        valid = false;
                        messageNumber = "4213";
                    }
            }
        } catch (NumberFormatException nfe) {
            valid = false;
        }
        if (!valid) {
            PasswordPolicyProvider pp = InternalServiceAccessor.getPasswordPolicyProvider(_taskSession.getIMSEnvironment());
            // The error parameter is the attribute's display name from the provider's object
            // definition, not the internal attribute name used above.
            String displayName = pp.getManagedObjectDefinition().findAttributeDefinition(attributeName).getDisplayName();
            Object[] param = new Object[1];
            param[0] = displayName;
            TaskErrorObject taskError = new TaskErrorObject(
                    messageNumber, param, "",
                    ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName);
            _taskSession.addErrorObject(taskError);
        }
    }

    /**
     * A value that does not parse as an integer skips the comparison, since validateInteger
     * reports it; updateRawData turns blanks into "0". A zero on either side skips the comparison.
     * For example, min 12 and max 8 give error 4212, while min 8 and max 0 give no error.
     */
    private void validateMinMaxPasswordLength() throws Exception {
        PasswordPolicy passwordPolicy = (PasswordPolicy)_taskSession.getSubject();
        int minLength;
        int maxLength;
        try {
            minLength = Integer.parseInt(passwordPolicy.getAttribute("minLength"));
            maxLength = Integer.parseInt(passwordPolicy.getAttribute("maxLength"));
        } catch (NumberFormatException nfe) {
            // validateInteger has already recorded the error for this value
            return;
        }

        // The error parameters are ordered with the maximum's display name first and the minimum's
        // second.
        if (minLength != 0 && maxLength != 0 && minLength > maxLength) {
            PasswordPolicyProvider pp = InternalServiceAccessor.getPasswordPolicyProvider(_taskSession.getIMSEnvironment());
            String minDisplayName = pp.getManagedObjectDefinition().findAttributeDefinition("minLength").getDisplayName();
            String maxDisplayName = pp.getManagedObjectDefinition().findAttributeDefinition("maxLength").getDisplayName();
            Object[] param = new Object[2];
            param[0] = maxDisplayName;
            param[1] = minDisplayName;
            TaskErrorObject taskError = new TaskErrorObject(
                    "4212", param, "",
                    ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName);
            _taskSession.addErrorObject(taskError);

        }
    }

    /** <p>Returns <b>true</b> if regular expressions collection is to be
     *  managed by this tab handler, as set by the ShowRegexSection configuration
     *  property; <b>false</b> if the property is missing.</p>
     */
    public boolean manageRegularExpressions() {
        // Reads ShowRegexSection from this tab's configuration. "1" or "true" in any case enables
        // regex management, and any other value, such as "yes", disables it.
        if (_configProperties.containsKey(CONFIG_SHOW_REGEX_SECTION)) {
            String v = _configProperties.getString(CONFIG_SHOW_REGEX_SECTION);
            return convertBoolean(v);
        }

        return false;
    }

    /**
     * Returns true only for "1" or a case-insensitive "true". value must not be null, because
     * equals is called on it.
     */
    private boolean convertBoolean(String value) {
        if (value.equals("1") || value.equalsIgnoreCase("true"))
            return true;
        else
            return false;
    }

    /**  Returns true if this Tab (or any other PasswordPolicyTabHandler) contains unsaved data.
     *  In addition to the main PasswordPolicy object, this method returns TRUE if we
     *  have added or removed regular expressions which are contained in the
     *  temporary vectors.  Only the primary tab checks the state of regex changes, so if
     *  this tab is not primary, then just return false.  Just returning the state of changes to the
     *  passwordPolicy itself is not enough, because regex additions/deletions are not contained
     *  in the data.
     */
    public boolean hasPendingChanges() {
        // Only the primary tab can report changes; every other tab returns false. The base-class
        // check covers the subject's own fields. Only if it finds nothing are the pending regex
        // lists of every handler of this class in the session, this one included, inspected.
        if (_primaryTab) {
            if (super.hasPendingChanges()) {
                // main tab check indicates changes pending, so there are changes
                return true;
            } else {
                // now also check regular expression state
                PasswordPolicy passwordPolicy = (PasswordPolicy)_taskSession.getSubject();
                Vector tabHandlers = null;
                try {
                    tabHandlers = _taskSession.getTabHandlers();
                } catch (Exception e) {
                    TheContainer.logErrorThrowable("error getting tab handlers", e);
                }
                // A null handler list, including one left null by a failed lookup, is reported as
                // pending changes.
                if (tabHandlers == null)
                    return true;
                for (int i = 0; i < tabHandlers.size(); i++) {
                    TabHandler handler = (TabHandler)tabHandlers.elementAt(i);
                    if (handler instanceof PasswordPolicyTabHandler) {
                        PasswordPolicyTabHandler passwordPolicyHandler = (PasswordPolicyTabHandler)handler;
                        // check if additions/removals have occurred
                        if (!passwordPolicyHandler.getAddedRegularExpressions().isEmpty())
                            return true;
                        if (!passwordPolicyHandler.getRemovedRegularExpressions().isEmpty())
                            return true;
                        }
                    }
            }
        }

        return false;
    }

    // generates the events needed for this tab to trigger the proper processing on this task.

    public void generateEvents() throws Exception{
        // Only the primary tab enqueues an event, so one submission produces at most one create or
        // modify event however many tabs of this class exist. The task's action type chooses the
        // event, and any other action type enqueues nothing.
        if (_primaryTab) {
            TheContainer.logDebugMessage("Generating Events for Password Policy");
            PasswordPolicy passwordPolicy = (PasswordPolicy)_taskSession.getSubject();
            if (_taskSession.getTask().getActionType().equals(ActionType.MODIFY)) {
                TheContainer.logDebugMessage("Generating a ModifyPasswordPolicy event");
                ModifyPasswordPolicyEvent modifyPasswordPolicyEvent = new ModifyPasswordPolicyEvent(_taskSession, passwordPolicy);
                Vector tabHandlers = _taskSession.getTabHandlers();
                // Each handler of this class whose configuration enables regex management passes
                // its merged regex list to the event. Handlers with it disabled contribute
                // nothing.
                for (int i = 0; i < tabHandlers.size(); i++) {
                    TabHandler handler = (TabHandler)tabHandlers.elementAt(i);
                    if (handler instanceof PasswordPolicyTabHandler) {
                        PasswordPolicyTabHandler passwordPolicyHandler = (PasswordPolicyTabHandler)handler;
                        // if tab handler is managing this event, then set the current regexps
                        if (passwordPolicyHandler.manageRegularExpressions())
                            modifyPasswordPolicyEvent.setCurrentRegularExpressions(passwordPolicyHandler.getCurrentRegularExpressions());
                        }
                }
                // Workflow settings from this tab's configuration are attached before the event is
                // enqueued as the session's primary event.
                TabHandlerHelper.setTaskWorkflow(modifyPasswordPolicyEvent, _configProperties);
                _taskSession.enqueuePrimaryEvent(modifyPasswordPolicyEvent);
            }

            // Checked separately from MODIFY, but a task has one action type, so at most one of
            // the two branches runs.
            if (_taskSession.getTask().getActionType().equals(ActionType.CREATE)) {
                TheContainer.logDebugMessage("Generating a CreatePasswordPolicy event");
                CreatePasswordPolicyEvent createPasswordPolicyEvent = new CreatePasswordPolicyEvent(_taskSession, passwordPolicy);
                Vector tabHandlers = _taskSession.getTabHandlers();
                for (int i = 0; i < tabHandlers.size(); i++) {
                    TabHandler handler = (TabHandler)tabHandlers.elementAt(i);
                    if (handler instanceof PasswordPolicyTabHandler) {
                        PasswordPolicyTabHandler passwordPolicyHandler = (PasswordPolicyTabHandler)handler;
                        // if tab handler is managing this event, then set the current regexps
                        if (passwordPolicyHandler.manageRegularExpressions())
                            createPasswordPolicyEvent.setCurrentRegularExpressions(passwordPolicyHandler.getCurrentRegularExpressions());
                        }
                }
                TabHandlerHelper.setTaskWorkflow(createPasswordPolicyEvent, _configProperties);
                _taskSession.enqueuePrimaryEvent(createPasswordPolicyEvent);
            }
        }
    }

    // returns a vector of event tags that will be generated by this TabHandler
    // for the current set of data that has been entered.

    public Vector getEventsGeneratedFromTab(TabHandlerMetaDataContext mdcontext) throws Exception {
        // Names the event tags that generateEvents can enqueue for the task's action type. CREATE
        // gives CreatePasswordPolicyEvent, MODIFY gives ModifyPasswordPolicyEvent, and any other
        // type gives an empty vector. The list depends only on the action type.
        Vector results = new Vector();

        if (mdcontext.getTask().getActionType() == ActionType.CREATE)
              results.add("CreatePasswordPolicyEvent");

        if (mdcontext.getTask().getActionType() == ActionType.MODIFY)
              results.add("ModifyPasswordPolicyEvent");

        return results;
    }

}
