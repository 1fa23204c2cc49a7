package com.talbevel.ims.util;

import com.talbevel.ims.TheContainer;

import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.mail.internet.MimeUtility;

import org.apache.log4j.Logger;

/**
 * This class is a convenience class for fetching localized information from
 * the resource bundle "imsmsgs.properties"
 *
 */
 
public class I18N {

    /**
     * All state is static and shared by every caller in the JVM.
     */
    private static ResourceBundle bundle = null;
    private static String ResourceBundleName = null;
    private static Locale locale;
    private static String localeName;
    private static String languageName;

    public static void init() {
        init("imsmsgs");
    }

    public static void init(String bundleName) {
        // Only the first call takes effect. Later calls, even with another bundle name, are
        // ignored until reset(). The locale is the JVM default at that moment.
        if (ResourceBundleName == null) {
            ResourceBundleName = bundleName;
         	locale =  Locale.getDefault();
         	localeName = locale.toString();
         	languageName = locale.getLanguage();
            try {
                bundle = ResourceBundle.getBundle(ResourceBundleName, locale);
            } catch (Exception e) {
                // A failed load is only logged; no exception reaches the caller.
                warning("Can't find resource bundle " + ResourceBundleName + " " + e);
            }
        }
    }

    /**
     * Clears everything, so the next lookup reloads the default bundle with the current default
     * locale.
     */
    public static void reset() {
        bundle = null;
        ResourceBundleName = null;
        locale = null;
		localeName = null;
        languageName = null;
    }

    static public String lookup(String key) {
        String res = doLookup(key);
        // A missing key yields marker text naming the key, never null.
        if (res == null) {
            res = errorVal(key);
        }

        return res;
    }

    static public String lookup(String key, Object arg0) {
        return formatArgs(key, new Object[] { arg0 });
    }

    static public String lookup(String key, Object arg0, Object arg1) {
        return formatArgs(key, new Object[] { arg0, arg1 });
    }

    static public String lookup(String key, Object arg0, Object arg1, Object arg2) {
        return formatArgs(key, new Object[] { arg0, arg1, arg2 });
    }

    static public String lookup(String key, Object arg0, Object arg1, Object arg2, Object arg3) {
        return formatArgs(key, new Object[] { arg0, arg1, arg2, arg3 });
    }

    static public String lookup(String key, Object arg0, Object arg1, Object arg2, Object arg3, Object arg4) {
        return formatArgs(key, new Object[] { arg0, arg1, arg2, arg3,arg4});
    }

    static public String lookup(String key, Object arg0, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {
        return formatArgs(key, new Object[] { arg0, arg1, arg2, arg3, arg4,arg5});
    }

    static public String lookup(String key, Object arg0, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6) {
        return formatArgs(key, new Object[] { arg0, arg1, arg2, arg3, arg4, arg5, arg6 });
    }

    static public String lookup(String key, Object arg0, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7) {
        return formatArgs(key, new Object[] { arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7 });
    }

    static public String quietLookup(String key) {
        try {
            // Does not call init(), so the bundle must already be loaded. A missing key returns
            // null with no warning.
            return bundle.getString(key);
        } catch (MissingResourceException e) {}
        return null;
    }

    static public String formatArgs(String key, Object[] args) {
        String val = doLookup(key);
        if (val == null)
            return errorVal(key);

        // The looked-up text is a MessageFormat pattern, so its {n} placeholders take args by
        // position.
        MessageFormat mf = new MessageFormat(val);
        try {
            return mf.format(args);
        } catch (Exception e) {
            // try again, maybe there's another type in there
            int nArgs = args == null ? 0 : args.length;
            // The retry replaces the caller's array entries in place: null becomes "(null)" and
            // other non-String values become their toString() text.
            for (int i = 0; i < nArgs; i++) {
                if (args[i] == null)
                    args[i] = "(null)";
                else if (!(args[i] instanceof String))
                    args[i] = args[i].toString();
            }
            return mf.format(args);
        }
    }

    static private String errorVal(String key) {
        return "*** key not found: " + key + " ***";
    }

    static private void warning(String msg) {
        Logger.getLogger("ims.I18N").warn(msg);
    }

    static private String doLookup(String key) {
        String res = null;

        if(bundle == null)
            init();
        try {
            res = bundle.getString(key);
        } catch (MissingResourceException e) {
            warning("Can't find resource key " + key);
            // The stack trace goes to standard error and shows which caller used the missing key.
            new Exception().printStackTrace();
        }

        return res;
    }

    /*
     * Returns the default locale captured by init().
     *
     * @return   Locale
     */
    public static Locale getLocale()
    {

        return locale;
    }

    /*
     * Returns the string form of the locale captured by init().
     *
     * @return   String
     */
    public static String getLocaleName()
    {
        return localeName;
    }


    public static String getLanguageName()
    {
        return languageName;
    }

    public static boolean isUSASCII(String source)  {
    	boolean retval = false;
    	// Null counts as ASCII.
    	if(source ==null) return true;
    	try{
    			// Characters outside US-ASCII are replaced during encoding, so the round trip
    			// differs: "abc" gives true, "é" gives false. If the charset is unsupported, the
    			// method logs and returns false.
    			byte[] bytes = source.getBytes("US-ASCII");
    			String newString = new String(bytes,"US-ASCII");
    			if(source.equals(newString) ) {
    				retval = true;
    			}else {
    				retval =  false;
    			}
    		}
    	catch(Exception e)
    	{
    		Logger.getLogger("ims.I18N").error("US-ASCII encoding is not supported on this installation!!",e);
    	}
    	return retval;

    }

    /*
     * A userId in workflow is not just the user name. It also carries the
     * environment OID. "|" is used to separate fields of the UserId.
     * A US-ASCII user name is stored as is: envOID|userName
     * Any other user name is stored as the Base64 of its UTF8 encoding
     * followed by a scheme suffix: envOID|Base64Encoding|V1
     *
     * @param userName is the user name.
     * @param envOID is the environment OID of the selected environment.
     *
     * @return   String
     */
    public static String getWFUserID(String userName,String envOID) {
    	String retval = null;
    	String uid=userName;
    	// Example: envOID "E" with "bob" gives "E|bob". A non-ASCII name gives "E|" plus the
    	// Base64 of its UTF-8 bytes plus "|V1". An encoding failure returns null.
    	if (isUSASCII(uid)) {
    		retval =envOID + "|" + uid;
    		TheContainer.logDebugMessage("The user name is USASCII");
    	}else {
    		TheContainer.logDebugMessage("The user name is i18n");
    		try {
    			retval = envOID + "|" + Base64.encode(uid.getBytes("UTF8"))+"|V1";
    		}
    		catch (Exception e) {
    			TheContainer.logDebugThrowable(e);
    		}
    	}
    	return retval;
    }

    static public class NameEnv {
        public String friendlyName;
        public String envOid;
    }

    /*
     * This method takes a userId from the database and returns the Oid, and the viewable name.
     *
     * @param wfUserId format will be OID|FriendlyName
     *        or OID|Encoded Friendly Name|V1
     *
     * @return oid, viewableName
     */

    public static NameEnv decodeWFUserID(String wfUserId)
    {
        // A null wfUserId throws NullPointerException here, outside the try. StringTokenizer skips
        // empty fields, so "E||x" counts as two tokens.
        StringTokenizer strTok = new StringTokenizer(wfUserId, "|");
        NameEnv nameEnv = new NameEnv();
        try {
            if (strTok.countTokens() == 3) {
                nameEnv.envOid = strTok.nextToken();
                // With three tokens, the middle one is Base64 of UTF-8 bytes.
                byte[] friendlyNameBytes = Base64.decode(strTok.nextToken());
                nameEnv.friendlyName = new String(friendlyNameBytes, "UTF8");
                String suffix = strTok.nextToken();
                // The suffix is compared without its leading "|". An unknown suffix is only
                // logged, and the decoded name is still returned.
                if (!suffix.equals(I18N.WF_V1_NAMING_SUFFIX.substring(1))) {
                    TheContainer.logWarningMessage("Workflow resource ID " + wfUserId + " was formatted using the unknown scheme " + suffix);
                }
            }
            else if(strTok.countTokens() == 2) {
            		nameEnv.envOid = strTok.nextToken();
                nameEnv.friendlyName = strTok.nextToken();
            }
            else {
                // Any other token count leaves both fields null.
                TheContainer.logWarningMessage("Workflow resource ID " + wfUserId + " was badly formatted.");
            }
        } catch (Exception e) {
            TheContainer.logWarningThrowable(e, "Error decoding workflow resource ID " + wfUserId);
        }
        return nameEnv;
    }
    
    
    /**
     * Includes the separator; the decoder strips it with substring(1).
     */
    public static final String WF_V1_NAMING_SUFFIX = "|V1";

    /**
     * The unWrapRFCString function decodes the Internet's
     * e-mail standard RFC2047 compliant strings
     * that are used for storing the
     * character sets using MIME encoding.
     *
     * @param String Internet Mail E-mail standard (MIME) encoded string
     *
     * @return String String in native Java format which will be used for
     * communicating with the user in the IMS interface.
     */
   public static String unWrapRFCString(String value)
    {
    if (value == null) {
        return "";
    }
    // Null gives an empty string. Text not starting with "?" or "=?" is returned unchanged.
    if (!(value.startsWith("?") || value.startsWith("=?"))) { // not RFC encoded
        return value;
    }

    if (value.startsWith("?")) {
        // A bare form such as "?cs?B?txt" becomes "=?cs?B?txt?=".
        value = "=" + value + "?=";
    }

    // value is of the form
    // "=?" charset "?" encoding "?" encoded-text "?="
    // find the second occurrence of "?"
    int startIndex = value.indexOf('?') + 1;
    // If there is no second "?", endIndex is -1 and substring throws
    // StringIndexOutOfBoundsException.
    int endIndex = value.indexOf('?', startIndex);

    String mimeType = value.substring(startIndex, endIndex);
    // The charset name is swapped for the name MIME2Java.convert returns before MimeUtility
    // decodes the text.
    String javaType = MIME2Java.convert(mimeType);
    String newString =
        value.substring(0, startIndex)
            + javaType
            + value.substring(endIndex, value.length());
    value = newString;

    String newValue = "";
    try
    {
        newValue = MimeUtility.decodeText(value);
    }
    catch (UnsupportedEncodingException exception)
    {
            // On an unsupported encoding the method logs and returns an empty string.
            TheContainer.logErrorMessage("UnsupportedEncodingException while unwrapping RFC string");
    }

    if (newValue == null) {
        newValue = "";
    }
    return newValue;
    }


}
