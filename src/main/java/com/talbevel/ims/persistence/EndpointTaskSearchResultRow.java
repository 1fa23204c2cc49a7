package com.talbevel.ims.persistence;

import com.talbevel.idmutils.Localizer;
import com.talbevel.ims.IMSState;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.EventHelper;
import com.talbevel.llsdk6.imsapi.managedobject.OfflineEndpointTask;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.provider.UserProvider;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * A wrapper class holding the data of an endpoint task search result row.
 *
 */
public class EndpointTaskSearchResultRow implements Comparable<EndpointTaskSearchResultRow>, Serializable{

    private static final long serialVersionUID = 1L;
    private String _id = null;
    private String _name = null;
    private String _primaryobjvalue = null;
    private long _submittedtime;
    private long _completedtime;
    private String _state = null;
    private int state = 0;
    private String _submittedby = null;
    private int _priority;
    /**
     * This field is assigned nowhere else, so getActionType always returns -1.
     */
    private int _action_type = -1;
    private String _envOid = null;
    TaskSession _ts = null;
    private String _endpoint_name = null;
    private String _endpoint_type = null;
    private String manualActivityEventId = null;
    /**
     * The only attribute requested when looking up a submitter to resolve their friendly name.
     */
    private static Vector userAttr = new Vector();
    static {
        userAttr.add("%USER_ID%");
    }

    /**
     * Constructs the row with a TaskSession object.
     *
     * @param         ts  TaskSession Object
     * @exception        Exception
      */
    public EndpointTaskSearchResultRow(TaskSession ts)
        throws Exception
    {
        // Any of these session lookups returning null surfaces as an exception from this
        // constructor.
        this(ts.getTaskSessionId(),
            ts.getTask().getFriendlyName(),
            ts.getTaskEvent().getDescription(),
            ts.getTaskEvent().getCreateTime().getTime(),
            ts.getTaskEvent().getLastUpdateTime().getTime(),
            ts.getTaskEvent().getState(),
            ts.getAdministrator().getFriendlyName(),
            ts.getTask().getPriority(),
            ts.getIMSEnvironment());
        // Keeping the session makes the display dates use the session's locale instead of the
        // thread locale.
        _ts = ts;

    }

	/**
    * Constructs the row with TaskSession attributes.
    *
    * @param eventId task session id.
    * @param taskName name of the task session
    * @param description primary object value.
    * @param submittedtime time submitted task session object
    * @param completedtime time completed tasks session object
    * @param state task session state
    * @param submittedby submitted by.
    * @param priority priority of the task.
    * @param envOid Environment Oid.
    */
    public EndpointTaskSearchResultRow(String eventId, String taskName, String description,
                       long submittedtime, long completedtime, IMSState state,
                       String submittedby, int priority, String envOid)
    {
        this._id = eventId;
        this._name = taskName;
        this._primaryobjvalue = description;
        this._submittedtime = submittedtime;
        this._completedtime = completedtime;
        this._state = EventHelper.mapState(state.toInt());
        this.state = state.toInt();
        this._submittedby = submittedby;
        this._priority = priority;
        this._envOid = envOid;
        // Plain task rows have no endpoint, so both are empty strings rather than null.
        this._endpoint_name = "";
        this._endpoint_type = "";

    }

    /**
     * dnMapping is shared across rows as a cache from submitter DN to friendly name, and this
     * constructor adds to it. Any exception is only logged, leaving later fields at their defaults
     * (null, 0 or -1).
     */
    public EndpointTaskSearchResultRow(String envOid, OfflineEndpointTask endpointTask, Hashtable dnMapping) {

        try {
            this._id = endpointTask.getTaskId();
            this.manualActivityEventId = endpointTask.getEventId();
            this._name = endpointTask.getTaskName();

            // Timestamp.valueOf requires the yyyy-[m]m-[d]d hh:mm:ss[.f...] form, and any other
            // text aborts the rest of the row.
            Timestamp timestamp = Timestamp.valueOf(endpointTask.getCreatedTime());
            this._submittedtime = timestamp.getTime();

            timestamp = Timestamp.valueOf(endpointTask.getLastAccessTime());
            this._completedtime = timestamp.getTime();

            // The task state and priority must be decimal integer strings. Otherwise a
            // NumberFormatException skips every field assigned after it.
            this.state = Integer.valueOf(endpointTask.getTaskState());
            this._state = EventHelper.mapState(state);

            this._primaryobjvalue = endpointTask.getTaskDescription();
            this._submittedby = endpointTask.getUserDN();
            // "PUBLIC TASK", in any case, is cached as mapping to itself, so no user lookup is
            // tried for it. A null DN throws here and is caught by the outer handler.
            if (_submittedby.equalsIgnoreCase("PUBLIC TASK") && !(dnMapping.containsKey(_submittedby))) {
                dnMapping.put(_submittedby, "PUBLIC TASK");
            }
            // resolve the submitter DN to a friendly name, caching the result
            if (dnMapping.containsKey(_submittedby)) {
                this._submittedby = (String)dnMapping.get(_submittedby);
            } else {
                // If the lookup fails or finds no user, the raw DN stays as the submitter and is
                // not cached. The next row with the same DN tries again.
                try {
                    UserProvider up = InternalServiceAccessor.getUserProvider(envOid);
                    User u = up.findUser(_submittedby, userAttr.elements());
                    if (u != null) {
                        dnMapping.put(_submittedby, u.getFriendlyName());
                        this._submittedby = u.getFriendlyName();
                    }
                }
                catch (Exception e) {
                    TheContainer.logInfoMessage("Failed to find user "+ _submittedby);
                    TheContainer.logDebugThrowable(e);
                }
            }
            this._priority = Integer.valueOf(endpointTask.getTaskPriority());
            this._envOid = envOid;
            this._endpoint_name = endpointTask.getEndpointName();
            this._endpoint_type = endpointTask.getEndpointType();
        } catch (Exception e) {
            TheContainer.logErrorMessage("OfflineEndpointTaskSearchResultRow -constructor- Exception retrieving result set column data:" + e.toString(), "ims.tmt.persistence");
        }
    }

    public void setSubmitterName(String name){
        this._submittedby = name;
    }
    
    /**
     *
     * @return id of the row.
     */
    public String getId()
    {
        return this._id;
    }

    /**
     *
     * @return name of the task
     */
    public String getTaskName()
    {
        return this._name;
    }

    /**
     *
     * @return value of primary object.
     */
    public String getPrimaryObjValue()
    {
        return this._primaryobjvalue;
    }
	
    /**
     * Formats the date using the regional setting for the locale
     * @param dateStr the long format of date
     * @return the formatted version of the date based on the specified locale
     */
    private String getLocalizedDateString(long dateStr)
    {
        // The session locale wins over the thread locale when the row was built from a session.
        Locale locale = _ts != null ? _ts.getLocale() : Localizer.getThreadLocale();
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
		
        // Short patterns with a two-digit year are widened to four digits. For example, "M/d/yy
        // h:mm a" becomes "M/d/yyyy h:mm a".
        if(df instanceof SimpleDateFormat) {
            String strdate = ((SimpleDateFormat)df).toPattern().toString();
            boolean  b  = strdate.indexOf("yyyy") >= 0;
            if(!b){
                SimpleDateFormat sdf = new SimpleDateFormat(((SimpleDateFormat) df).toPattern().replaceAll("yy", "yyyy"), locale);
                df = sdf;
            }
        }   
        Date date = new Date(dateStr);
        return df.format(date);

    }

    /**
     *
     * @return Time submitted.
     */
    public String getSubmittedTime()
    {
        // Timestamp.toString gives yyyy-mm-dd hh:mm:ss.fffffffff in the JVM default time zone,
        // whatever the locale.
        return new Timestamp(this._submittedtime).toString();
    }

    /**
     *
     * @return String Time submitted.
     */
    public String getSubmittedTimeDisplayValue(){
        return getLocalizedDateString(_submittedtime);
    }

    /**
     *
     * @return Time completed.
     */
    public String getCompletedTime()
    {
        return new Timestamp(this._completedtime).toString();

    }

    /**
     *
     * @return String Time completed.
     */
    public String getCompletedTimeDisplayValue(){
        return getLocalizedDateString(_completedtime);

    }
	
    /**
     *
     * @return state state
     */
    public String getState() {
        return this._state;
    }

    /**
     *
     * @return state as IMSState
     */
    public IMSState getImsState(){
        return IMSState.getState(state);
    }

    /**
     *
     * @return Submitted by
     **/
    public String getSubmittedBy()
    {
        return this._submittedby;
    }

    /**
     *
     * @return Priority of the task
     */
    public int getPriority()
    {
        return this._priority;
    }

    /**
     *
     * @return action type
     */
    public int getActionType() {
        return this._action_type;
    }

    /**
     *
     * @return EnvId environment id
     */
    public String getEnvId(){
        return this._envOid;
    }

    /**
    *
    * @return endpoint name
    */
    public String getEndpointName() {
        return this._endpoint_name;
    }

    /**
    *
    * @return endpoint type
    */
    public String getEndpointType() {
        return this._endpoint_type;
    }

    public String getManualActivityEventId() {
        return this.manualActivityEventId;
    }


    /**
     * This sorts newest first. For a row submitted at 1000 ms and one at 2000 ms, the 2000 ms row
     * sorts ahead. Rows with equal submit times compare as 0.
     */
    public int compareTo(EndpointTaskSearchResultRow taskSearchResultRow) {
        Calendar thisTimeInstance = Calendar.getInstance();
        thisTimeInstance.setTimeInMillis(this._submittedtime);
        Calendar timeInstance = Calendar.getInstance();
        timeInstance.setTimeInMillis(taskSearchResultRow._submittedtime);
        return timeInstance.compareTo(thisTimeInstance);
    }
}
