/*
 * Defines the event that marks a user as certified. When the user's directory defines the
 * last-certified-date attribute, it also stamps the current date on the user, as text in the form
 * that attribute's bind type expects. The constructor stores the user and builds a localized
 * description from the user's name. execute sets the status, optionally sets the date, and then
 * calls modifyObject once so both changes go out together. A failure while formatting the date is
 * only logged, while any other failure is wrapped in EventExecuteStateException.
 */
package com.talbevel.ims.events;

import com.talbevel.idmutils.UnicenterDate;
import com.talbevel.imapi.GeneratesFlushUser;
import com.talbevel.imapi.UserEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.type.AttributeBindType;
import com.talbevel.llsdk6.imsapi.type.CertificationStatusType;
import com.talbevel.llsdk6.imsimpl.utility.AttributeUtility;
import com.talbevel.llsdk6.imsimpl.utility.CertificationStatusHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CertificationStatusCertifiedEvent extends IMSEvent implements
    UserEvent, GeneratesFlushUser 
{
    // ***********************************************************************
    //
    // Data members
    //
    // ***********************************************************************
    static final long serialVersionUID = 2945569595456402549L;
    /**
     * Target user. It may be null for the description step, but execute needs a real user.
     */
    protected User _user = null;

    // ***********************************************************************
    //
    // Constructors
    //
    // ***********************************************************************

    /**
     * CertificationStatusCertifiedEvent method
     * 
     * @param ts
     * @param user
     * @exception Exception
     */
    public CertificationStatusCertifiedEvent(TaskSession ts, User user) throws Exception
    {
        super(ts, "CertificationStatusCertifiedEvent");
        _user = user;
        if(_user != null)
        {
            // Uses %FULL_NAME% followed by the friendly name in parentheses when the attribute
            // exists, and the friendly name alone otherwise. The result fills the description
            // keyed by the event name.
            String name =_user.containsAttribute("%FULL_NAME%") ? _user.getAttribute("%FULL_NAME%") +  " (" + _user.getFriendlyName() + ")" : _user.getFriendlyName();
            super.setLocalizedDescription(_name, new Object[] {name});
        }
    }

    /**
     * @param ts
     * @param user
     * @throws Exception
     */
    public CertificationStatusCertifiedEvent(TaskSession ts, Object user) throws Exception
    {
        // Casts the untyped user before delegating, so an argument that is not a User throws
        // ClassCastException.
        this(ts, (User)user);
    }

    // ***********************************************************************
    //
    // UserEvent Methods
    //
    // ***********************************************************************

    /**
     * getUser method
     * 
     * @return _user
     * @exception Exception
     */
    public User getUser() throws Exception
    {
        return _user;
    }

    // ***********************************************************************
    //
    // CertifiedEvent methods CertifiedEvent methods
    //
    // ***********************************************************************

    /**
     * execute method
     * 
     * @return 1
     * @exception EventExecuteStateException
     */
    public int execute() throws EventExecuteStateException
    {
        int retVal = 1;
        try
        {
            TheContainer.logInfoMessage("Executing event: " + getEventName());
            User user = getUser();
            // The status is set outside the date branch, so certification is recorded even when
            // the date cannot be determined or set.
            user.setCertificationStatus(CertificationStatusType.CERTIFIED);

            // If the well known attributes for %LAST_CERTIFIED_DATE% are defined, check - and set this if properly defined. 
            if (CertificationStatusHelper.isCertificationStatusWellKnownDefined(user.getImsDirectory())) {
                // This inner try isolates the date handling. Any exception inside it is logged at
                // debug level and dropped, so the status change still reaches modifyObject.
                try {
                    // Format the current date according to the type of the well known attribute.
                    AttributeBindType dateType = CertificationStatusHelper.getLastCertifiedDateDateType(user.getImsDirectory());
                    // Takes the current instant from a default Calendar. Each branch below renders
                    // that one value in a different text format.
                    Date date = Calendar.getInstance().getTime();
                    String dateString = null;
                    // Bind types are compared by their marshalled string forms, and the first
                    // matching branch wins.
                    if (dateType.marshall().equals(AttributeBindType.ISO_DATE.marshall())) {
                        // Reconfigures the default date formatter to the fixed pattern yyyy-MM-dd.
                        // The output is therefore a four-digit year, two-digit month and two-digit
                        // day joined by hyphens, whatever the server locale.
                        SimpleDateFormat dateformat = (SimpleDateFormat) SimpleDateFormat.getDateInstance();
                        dateformat.applyPattern("yyyy-MM-dd");
                        dateString = dateformat.format(date);
                    } else if (dateType.marshall().equals(AttributeBindType.UNICENTER_DATE.marshall())) {
                        UnicenterDate udate = new UnicenterDate(date);
                        dateString = udate.toString();
                    } else if (dateType.marshall().equals(AttributeBindType.DATE.marshall())) {
                        // A plain DATE type uses the default style and locale. This text therefore
                        // depends on where the server runs, unlike the ISO branch.
                        dateString = DateFormat.getDateInstance().format(date);
                    } else if (dateType.marshall().equals(AttributeBindType.JDBC_DATE.marshall())) {
                        // JDBC date and timestamp types use the formats supplied by
                        // AttributeUtility, so they stay consistent with that utility.
                        dateString = AttributeUtility.getJdbcDateFormat().format(date);
                    } else if (dateType.marshall().equals(AttributeBindType.TIMESTAMP.marshall())) {
                        dateString = AttributeUtility.getJdbcDateTimeFormat().format(date);
                    } else {
                        // The attribute's type is not one of the five date types handled above.
                        // The code logs a warning and falls back to default-locale date text, so a
                        // value is still set.
                        TheContainer
                            .logInfoMessage("Warning the %LAST_CERTIFIED_DATE% attribute's type is not a Date type - compare operations performed on this attribute's values may be unpredictable"); //$NON-NLS-1$
                        dateString = SimpleDateFormat.getDateInstance().format(date); 
                    }
                    user.setLastCertifiedDate(dateString);
                } catch (Exception ex) {
                    TheContainer.logDebugMessage("CertificationStatusCertifiedEvent:execute()  exception occured formatting the current date, exception is: " + ex.getMessage());
                    TheContainer.logDebugMessage("CertificationStatusCertifiedEvent:execute()  %LAST_CERTIFIED_DATE% value was not set");
                }
            }
            // A single modifyObject call after both setters carries the status and, when it was
            // set, the last certified date.
            user.modifyObject();
        }
        catch(Exception e)
        {
            // Wraps failures outside the date block, such as from logging, the status setter or
            // modifyObject. A null user also ends up here.
            throw new EventExecuteStateException(this, e);
        }
        return retVal;
    }
}
