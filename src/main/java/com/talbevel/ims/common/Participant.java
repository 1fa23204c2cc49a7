package com.talbevel.ims.common;

import com.talbevel.ims.util.Base64;
import com.talbevel.ims.util.I18N;
import com.talbevel.ims.util.UtilMethods;
import com.talbevel.llsdk6.imsapi.managedobject.User;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A workflow participant identified by a unique id built from the environment name and the user id.
 * */
public class Participant implements java.io.Serializable {

    private static final long serialVersionUID = -2554441634743414328L;
    /**
     * Separates the environment name from the user id. getEnvironmentId and getUserId split on its
     * first occurrence, so an environment name containing "|" would be split in the wrong place.
     */
    private static final String UID_SEPARATOR = "|";

    // IDs for hardcoded attributes, please do not remove them
    public static final String FULL_NAME_ATTRIBUTE = "%FULL_NAME%";
    public static final String USER_ID_ATTRIBUTE = "%USER_ID%";
    public static final String MAIL_ATTRIBUTE = "%EMAIL%";

    //preserve the order in which the attributes are added to the vector
    //so that they are returned consistently for display and for storage
    protected static Vector attributes = new Vector();

    static {
        // The order here is the order getAttributes returns: full name, user id, email.
        attributes.addElement(FULL_NAME_ATTRIBUTE);
        attributes.addElement(USER_ID_ATTRIBUTE);
        attributes.addElement(MAIL_ATTRIBUTE);
    }

    public static Enumeration getAttributes() {
        return attributes.elements();
    }

    /**
     * The participant string that serves as a unique participant id
     */
    protected String uid;

    /**
     * User id as the user sees it
     */
    protected String friendlyName;

    /**
     * Full name of the user
     */
    protected String name;

    /**
     * Email address of the user
     */
    protected String email;

    /**
     * Participant constructor.
     */
    public Participant(String id, String fullName, String email) {

        this.uid = id;

        // A null name or email becomes an empty string, so getName and getEmail never return null.
        // The id is kept as given.
        String fn = fullName != null ? fullName : "";
        String ma = email != null ? email : "";
        this.name = fn;
        this.email = ma;

    }

    /**
     * @param user to get the data from
     */
    public Participant(User user) throws Exception {

        // The default id is the environment name, the separator, then the RDN, for example
        // "envA|jdoe".
        this(user.getImsEnvironment().getUniqueName() + UID_SEPARATOR + user.getRDN(),
                UtilMethods.getAttribute(user, FULL_NAME_ATTRIBUTE),
                UtilMethods.getAttribute(user, MAIL_ATTRIBUTE));

        String uid = user.getRDN();
        // The friendly name is always the raw RDN, even when the id below is encoded.
        this.friendlyName = uid;
        //user id contains non-usascii characters
        if (!I18N.isUSASCII(uid)) {
            // A non-ASCII id becomes the environment, the separator, Base64 of the UTF-8 bytes,
            // the separator, then "V1". An RDN of "é" in environment "E" gives "E|w6k=|V1".
            uid = user.getImsEnvironment().getUniqueName() + UID_SEPARATOR + Base64.encode(user.getRDN().getBytes("UTF8"))
                  //separate userid from version with a unique characters that is not in base64 table
                  + UID_SEPARATOR + "V1";
            this.uid = uid;
        }
    }

    /**
     * Returns the participant id
     *
     * @return participant unique id
     */
    public String getUniqueId() {
        return uid;
    }

    /**
     * Returns the environment id, this only works for users
     *
     * @return environment unique id
     */
    public String getEnvironmentId() {
        // Throws StringIndexOutOfBoundsException if the id has no separator.
        return uid.substring(0, uid.indexOf(UID_SEPARATOR));
    }

    /**
     * Returns the user id, this only works for users
     *
     * @return the part of the unique id after the environment id
     */
    public String getUserId() {
        // Without a separator this returns the whole id. For an encoded id it returns the Base64
        // text with "|V1" still attached.
        return uid.substring(uid.indexOf(UID_SEPARATOR) + 1);
    }

    /**
     * Returns the user id that the user sees
     *
     * @return unicode userid
     */
    public String getFriendlyName() {
        return friendlyName;
    }

    /**
     * Returns human readable name
     *
     * @return full name of the user
     */
    public String getName() {
        return name;
    }

    /**
     * Returns email
     *
     * @return email address of the user
     */
    public String getEmail() {
        return email;
    }
}
