package com.talbevel.ims.persistence;

import com.talbevel.idmutils.Localizer;
import com.talbevel.ims.IMSState;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.EventHelper;
import com.talbevel.ims.util.TaskSessionSequence;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.provider.UserProvider;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

public class TaskSearchResultRow
	implements Comparable<TaskSearchResultRow>, Serializable
{
	private static final long serialVersionUID = 1L;
	private String _id = null; 
	private String _name = null; 
	private String _primaryobjvalue = null; 
	private long _submittedtime; 
	private long _completedtime; 
	private String _state = null; 
	private int state = 0;
	private String _submittedby = null; 
	private String _executionorg = null; 
	private int _priority; 
	private int _action_type = -1; 
	private String _envOid = null;
	TaskSession _ts = null;
	private String _seq;
	private static Vector userAttr = new Vector();
	
	static
	{
		userAttr.add("%USER_ID%");
	}

	public TaskSearchResultRow(TaskSession ts)
	throws Exception
	{
		this(
			ts.getTaskSessionId(),
			ts.getTask().getFriendlyName(),
			ts.getTaskEvent().getDescription(),
			ts.getTaskEvent().getCreateTime().getTime(),
			ts.getTaskEvent().getLastUpdateTime().getTime(),
			ts.getTaskEvent().getState(),
			ts.getAdministrator().getFriendlyName(),
			ts.getTask().getPriority(),
			ts.getIMSEnvironment(),
			ts.getSeqId());
			_ts = ts;
	}

	public TaskSearchResultRow(
		String eventId,
		String taskName,
		String description,
		long submittedtime,
		long completedtime,
		IMSState state,
		String submittedby,
		int priority,
		String envOid, String seqID)
	{
		_id = eventId;
		_name = taskName;
		_primaryobjvalue = description;
		_submittedtime = submittedtime;
		_completedtime = completedtime;
		_state = EventHelper.mapState(state.toInt());
		this.state = state.toInt();
		_submittedby  = submittedby;
		_executionorg = "";
		_priority = priority;
		_envOid = envOid; 
		_seq=seqID;
	}

	public TaskSearchResultRow(String envOid, ResultSet rs, Hashtable dnMapping)
	{
		try
		{
			_id = rs.getString(DBDAOFactory.TS_ID);
			_name = rs.getString(DBDAOFactory.TS_TASK_NAME);
			Timestamp timestamp = rs.getTimestamp(DBDAOFactory.TS_CREATED_TIME);
			_submittedtime = timestamp.getTime();
			timestamp = rs.getTimestamp(DBDAOFactory.TS_LAST_ACCESS_TIME);
			_completedtime = timestamp.getTime();
			state = rs.getInt(DBDAOFactory.TS_STATE);
			_state = EventHelper.mapState(state);
			_primaryobjvalue = rs.getString(DBDAOFactory.TS_DESCRIPTION);
				
			_submittedby = rs.getString(DBDAOFactory.TS_SUBMITTED_BY);
			
			// If the SUBMITTED_BY column is PUBLIC TASK, no user in the user provider will ever resolve to it,
			// so map it directly instead of looking it up.
			if (_submittedby.equalsIgnoreCase("PUBLIC TASK") && !dnMapping.containsKey(_submittedby)) 
			{	
				dnMapping.put(_submittedby, "PUBLIC TASK"); 
			}
				 
			 if ( dnMapping.containsKey(_submittedby)) 
				 _submittedby =(String) dnMapping.get(_submittedby);
				else 
	     	{
					try
				  {		
			 			UserProvider up = InternalServiceAccessor.getUserProvider(envOid);//enterprise user provider will try to resolve the name
			 			User u = up.findUser(_submittedby, userAttr.elements());
			 		 
			 			if (u != null) 
			 			{
			 				dnMapping.put(_submittedby, u.getFriendlyName());
			 				_submittedby=u.getFriendlyName();
			 			}
			 		} 
			 		catch (Exception e)  
			 		{
			 			 TheContainer.logInfoMessage("Failed to find user " + _submittedby);
			 			 TheContainer.logDebugThrowable(e);
			 		}
			 }
		      
			_executionorg = rs.getString(DBDAOFactory.TS_EXECUTION_ORG);
			_priority = rs.getInt(DBDAOFactory.TS_PRIORITY);
			_action_type = rs.getInt(DBDAOFactory.TS_ACTION_TYPE);

			_envOid = envOid;
			// The sequence column may be null, so check it with getObject before reading it.
			if(TaskSessionSequence.isTaskSequenceEnabled(envOid))
			{
				Long seq=(rs.getObject(DBDAOFactory.TS_NUMERIC_SEQ)!=null)? rs.getLong(DBDAOFactory.TS_NUMERIC_SEQ):null;
				if(seq!=null)
				{
					 this._seq=seq.toString();
				}
			}
		}
		catch (Exception e)
		{
			TheContainer.logErrorMessage(
					"TaskSearchResultRow -constructor- Exception retrieving result set column data:"
					+ e.toString(),
					"ims.tmt.persistence");
		}
	}
	public void setSubmitterName(String name) {
		this._submittedby = name;
	}
	public String getId()
	{
		return _id;
	}
	public String getTaskName()
	{
		return _name;
	}
	public String getPrimaryObjValue()
	{
		return _primaryobjvalue;
	}

	/**
	 * Returns the localized date and time for the timestamp information passed in.
	 * @param dateStr
	 * @return
	 */
	private String getLocalizedDateString(long dateStr)
	{
		Locale locale = null;
		if (_ts != null)
		{
			locale = _ts.getLocale();
		}
		else
		{
			locale = Localizer.getThreadLocale();
		}
		//  Determine if current local supports year with extra digits
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);

		if (df instanceof SimpleDateFormat)
		{
			String strdate = ((SimpleDateFormat)df).toPattern().toString();

            //check to see if the date format is shown with 4 digits for year (yyyy)
			boolean b = (strdate.indexOf("yyyy") >= 0);
			
			//if the short format has a 2 digit year, convert it to a 4 digit year.
			if (!b)
			{
				SimpleDateFormat sdf =
					new SimpleDateFormat(((SimpleDateFormat)df).toPattern().replaceAll("yy","yyyy"), locale);

				//Use the new format to provide a date format with extra
				//digits to user
				df = sdf;
			}
		}
		Date date = new Date(dateStr);
		return df.format(date);
	}
	public String getSubmittedTime()
	{
		Timestamp tstamp = new Timestamp(_submittedtime);
		return tstamp.toString();
	}

	/**
	 * Returns the submitted time display value.  This time will be localized.
	 */
	public String getSubmittedTimeDisplayValue()
	{
		return getLocalizedDateString(_submittedtime);
	}
	
	public String getCompletedTime()
	{
		Timestamp tstamp = new Timestamp(_completedtime);
		return tstamp.toString();
	}

	/**
	 * Returns the completed time display value.  This time will be localized.
	 */
	public String getCompletedTimeDisplayValue()
	{
		return getLocalizedDateString(_completedtime);
	}
	
	public String getState()
	{
		return _state;
	}
	
	public IMSState getImsState()
	{
		return IMSState.getState(state);
	}

	public String getSubmittedBy()
	{
		return _submittedby;
	}

	public String getExecutionOrgName()
	{
		return _executionorg;
	}
	public int getPriority()
	{
		return _priority;	
	}

	public int getActionType()
	{
		return (_action_type);
	}

	public String getEnvId()
	{
		return _envOid;
	}

	public String getNumSeq() {
		return _seq;
	}

	public int compareTo(TaskSearchResultRow taskSearchResultRow) {
		Calendar thisTimeInstance=Calendar.getInstance();
		thisTimeInstance.setTimeInMillis(_submittedtime);
		Calendar timeInstance=Calendar.getInstance();
		timeInstance.setTimeInMillis(taskSearchResultRow._submittedtime);
		return timeInstance.compareTo(thisTimeInstance);
		
	}
}
