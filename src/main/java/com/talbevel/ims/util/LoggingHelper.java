package com.talbevel.ims.util;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class is used as a localized container to place logging related
 * operations. These are for the most part units of code that seem to get
 * called a lot as well as some that require no external dependencies.
 *
 */
public class LoggingHelper
{

    /**
     * Keys are matched by substring, so the bars are part of what must appear in the key.
     */
    private static final String CONFPASSWORD = "|passwordConfirm|";
    private static final String OLDPASSWORD = "|oldPassword|";
    private static final String QUESTION = "|question|";
    private static final String ANSWER = "|answer|";

    /**
     * Builds and returns a new Hashtable that has password values masked out
     * first.  In addition to %PASSWORD% we also mask any value that looks like
     * it began / contains the control characters that tell us its a password
     * confirm, oldpassword, question or answer.
     *
     * @param  attribs The attributes that are being updated
     *
     * @return Hashtable The attributes masking passwords out.
     */
    public static Hashtable maskPassword(Hashtable attribs)
    {
        // A new table is filled and the input is never modified. Keys that don't match keep their
        // original value.
        Hashtable maskedAttribs = new Hashtable();
        Object    value = null;
        String    key = "";

        // Loop through each key to make sure that we mask sensitive password-like values
        for (Enumeration e = attribs.keys(); e.hasMoreElements();)
        {
            // Every key must be a String, or the cast throws ClassCastException.
            key = (String)e.nextElement();

            // always mask %PASSWORD%, etc. and another couple of condition that we can see potentially sensitive information written
            if ( (key.indexOf("%PASSWORD%") > -1) ||
                 (key.indexOf(CONFPASSWORD) > -1) ||
                 (key.indexOf(OLDPASSWORD) > -1) ||
                 (key.indexOf(QUESTION) > -1) ||
                 (key.indexOf(ANSWER) > -1) ||
                 (key.indexOf("%PASSWORD_HINT%") > -1) )
            {
                // A fixed mask replaces the value whatever it was, so its length is not revealed.
                value = "*****";
            }
            else
            {
                value = attribs.get(key);
            }

            maskedAttribs.put(key, value);
        }

        return maskedAttribs;
    }
}
