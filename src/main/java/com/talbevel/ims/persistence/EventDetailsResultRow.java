package com.talbevel.ims.persistence;

import com.talbevel.idmutils.Localizer;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.IMSState;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.util.EventHelper;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A wrapper class holding the result set of Event Details Search Result table rows.
 *
 */
public class EventDetailsResultRow  implements Comparable<EventDetailsResultRow>{

    private String _id = null;
    private String _name = null;
    private String _paramvalue = null;
    private long _submittedtime;
    private long _completedtime;
    private String _state = null;
    private int _type = 0;
    private int state = 0;


    /**
     * Constructs the row with an IMSEvent object.
     *
     * @param evt the event to construct a row for
     */
    public EventDetailsResultRow(IMSEvent evt)
    {
        this(evt.getEventId(),
            evt.getEventName(),
            evt.getDescription(),
            evt.getCreateTime().getTime(),
            evt.getLastUpdateTime().getTime(),
            evt.getState());

    }

    /**
     * Constructs an EventDetailsResultRow object containing details about a task or event.
     *
     * @param id --object oid
     * @param name --task or event name
     * @param paramValue -- task or event description
     * @param submittedtime -- time task or event was submitted.
     * @param completedtime -- last time task or event status was updated
     * @param state -- IMSState object for internal use
     */
    public EventDetailsResultRow(String id, String name, String paramValue,
	    long submittedtime, long completedtime, IMSState state)
    {
        // Type 0 sets none of the primary, secondary or audit flags.
        this(id, name, paramValue, submittedtime, completedtime, state, 0);
    }

    /**
     * Constructs an EventDetailsResultRow object containing details about a task or event.
     *
     * @param id --object oid
     * @param name --task or event name
     * @param paramValue -- task or event description
     * @param submittedtime -- time task or event was submitted.
     * @param completedtime -- last time task or event status was updated
     * @param state -- IMSState object for internal use
     * @param type -- Information relating the type of task or event, i.e. Primary, Secondary, Audit etc.
     */
    public EventDetailsResultRow(String id, String name, String paramValue,
	    long submittedtime, long completedtime, IMSState state, int type)
    {
        _id = id;
        _name = name;
        _paramvalue = paramValue;
        _submittedtime = submittedtime;
        _completedtime = completedtime;
        this.state = state.toInt();
        // The stored string comes from IMSState.toString, while getStatus normally maps the code
        // through EventHelper instead.
        _state = state.toString();
        _type = type;
    }

    /**
     * Constructs the row with a database ResultSet.
     *
     * @param rs the ResultSet to obtain values from.
     */
    public EventDetailsResultRow(ResultSet rs) throws Exception
    {
        // A failure, such as a null timestamp column, is logged and passed to the caller.
        try {
            _id = rs.getString(DBDAOFactory.EVENT_ID);
            _name = rs.getString(DBDAOFactory.EVENT_NAME);
            _paramvalue = rs.getString(DBDAOFactory.EVENT_DESCRIPTION);
            Timestamp timestamp = rs.getTimestamp(DBDAOFactory.EVENT_CREATED_TIME);
            _submittedtime = timestamp.getTime();
            timestamp = rs.getTimestamp(DBDAOFactory.EVENT_LAST_ACCESS_TIME);
            _completedtime = timestamp.getTime();
            state = rs.getInt(DBDAOFactory.EVENT_STATE);
            _state = IMSState.getState(state).toString();
            _type = rs.getInt(DBDAOFactory.EVENT_TYPE);
        }
        catch (Exception e) {
            TheContainer.logErrorMessage("EventDetailsResultRow -constructor- Exception retrieving result set column data:" + e.toString(), "ims.tmt.persistence");
            throw e;
        }
    }


    /**
     * Gets the object Id
     * @return id of the object.
     */
    public String getId()
    {
	return _id;
    }


    /**
     * Gets the event name.
     * 
     * @return short name of the event
     */
    public String getEventName() 
    {
	// This returns the shortened form of the stored name, not the stored name itself.
	return EventHelper.getShortName(_name);
    }

    /**
     * Gets the event description.
     * 
     * @return description of the event
     */
    public String getParamValue()
    {
	return _paramvalue;
    }

    /**
     * Gets the submitted time.
     * 
     * @return Time submitted.
     */
    public String getSubmittedTime()
    {
	return new Timestamp(_submittedtime).toString();
    }

    /**
     * Formats the date using the regional setting for the locale 
     * @param dateStr the long format of date
     * @return the formatted version of the date based on the specified locale
     */
    private String getLocalizedDateString(long dateStr)
    {
        Locale locale = Localizer.getThreadLocale();
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
		
        if(df instanceof SimpleDateFormat) {
            String strdate = ((SimpleDateFormat)df).toPattern().toString();
            boolean  b  = strdate.indexOf("yyyy") >= 0;
            if(!b){
                // Short patterns lacking "yyyy" get a four-digit year. For example, "M/d/yy"
                // becomes "M/d/yyyy".
                SimpleDateFormat sdf = new SimpleDateFormat(((SimpleDateFormat) df).toPattern().replaceAll("yy", "yyyy"), locale);
                df = sdf;
            }
        }   
        Date date = new Date(dateStr);
        return df.format(date);

    }

    /**
     * Gets the formatted submitted time.
     * 
     * @return String Time submitted.
     */
    public String getSubmittedTimeDisplayValue()
    {
	return getLocalizedDateString(_submittedtime);
    }

    /**
     * Gets the last modified time.
     * 
     * @return Time event was last modified.
     */
    public String lastModifiedTime()
    {
	return new Timestamp(_completedtime).toString();

    }

    /**
     * Gets the formatted last modified time.
     * 
     * @return String Time last modified.
     */

    public String getLastModifiedTimeDisplayValue()
    {
        return getLocalizedDateString(_completedtime);
    }

    /**
     * Gets the state of the event.
     * 
     * @return state state
     */
    public String getState() 
    {
	return _state;
    }


    /**
     * Gets the state of the task (integer value).
     * 
     * @return state state
     */
    public int getStateCode() 
    {
	return state;
    }

    
    /**
     * Returns a string representation of the status.
     */
    public String getStatus()
    {
    	// state code 768 keeps its own state string
    	if (state == 768) {
    	    // This string only changes through the constructors or setState, never through
    	    // setStatus.
    	    return _state;
    	} else {
    		return EventHelper.mapState(state);
    	}
    }

    /**
     * Returns whether or not this is an audit event.
     * 
     * @return true if this is an audit event, false otherwise
     */
    public boolean isAuditEvent()
    {
	// _type is a bit set where 2 means primary, 4 secondary and 8 audit. Several can be set
	// together, so 10 counts as both primary and audit.
	return (_type & PersistenceProvider.AUDIT_EVENT) != 0;
    }
    

    /**
     * Returns whether or not this is a primary event.
     * 
     * @return true if this is a primary event, false otherwise
     */
    public boolean isPrimaryEvent()
    {
	return (_type & PersistenceProvider.PRIMARY_EVENT) != 0;
    }
    
    /**
     * Returns whether or not this is a secondary event.
     * 
     * @return true if this is a secondary event, false otherwise
     */
    public boolean isSecondaryEvent()
    {
	return (_type & PersistenceProvider.SECONDARY_EVENT) != 0;
    }

    /**
     * Sets the StateCode, which is then mapped as the Displayable Status.
     * 
     * @param inState integer state 
     */
    public void setStatus(int inState) 
    {
	// Only the code changes, not the string held for getState. The two can differ after this call.
	state = inState;
    }

    /**
     * Sets the String representation of the state.
     * 
     * @param state the state
     */
    public void setState(String state)
    {
        _state = state;
    }
    
	/**
	 * This sorts oldest first, the opposite order to EndpointTaskSearchResultRow. Equal submit
	 * times compare as 0.
	 */
	@Override
	public int compareTo(EventDetailsResultRow eventDetailsResultRow) {
        Calendar thisTimeInstance = Calendar.getInstance();
        thisTimeInstance.setTimeInMillis(this._submittedtime);
        Calendar timeInstance = Calendar.getInstance();
        timeInstance.setTimeInMillis(eventDetailsResultRow._submittedtime);
        return thisTimeInstance.compareTo(timeInstance);
	}

}
