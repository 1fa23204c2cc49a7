package com.talbevel.ims.businessprocess;

import java.util.Vector;

/**
 * Per-environment mail settings, filled from the environment's e-mail definition when the
 * environment starts.
 */
public class EmailSettings
{
	public boolean workflowMailEnabled;
	public boolean eventsMailEnabled;
	public boolean tasksMailEnabled;	
	String directory = "";
	String adminEmailAddress = "";

	public Vector enabledEvents = new Vector();
	public Vector enabledTasks = new Vector();

	public Vector getEnabledEvents()
	{
		return enabledEvents;
	}

	public Vector getEnabledTasks()
	{
		return this.enabledTasks;
	}

	public String getDirectory()
	{
		return directory;
	}
	
	public boolean getWorkflowMailEnabled()
	{
		return this.workflowMailEnabled;
	}
	
	public boolean getEventsMailEnabled()
	{
		return this.eventsMailEnabled;
	}
	
	public boolean getTasksMailEnabled()
	{
		return this.tasksMailEnabled;
	}
	
	
	public void setEnabledEvents(Vector eventList)
	{
		// Stores the given vector itself, so the caller and these settings share one list.
		this.enabledEvents = eventList;
	}	

	public void setEnabledTasks(Vector taskList)
	{
		this.enabledTasks = taskList;
	}	

	/**
	 * Holds the template directory, e.g. "emailTemplates/default".
	 */
	public void setDirectory(String dir)
	{
		this.directory = dir;
	}
	
	public void setEventsMailEnabled(boolean status)
	{
		this.eventsMailEnabled = status;
	}

	public void setTasksMailEnabled(boolean status)
	{
		this.tasksMailEnabled = status;
	}

	public void setWorkflowMailEnabled(boolean status)
	{
		this.workflowMailEnabled = status;
	}

	/**
		returns the email address of the person configured
		to receive notification emails in case of any errors
		during the workflow process.
	*/
	public String getAdminEmailAddress() {
		return this.adminEmailAddress;
	}

	/**
	set the email address of the person configured
	to receive notification emails in case of any errors
	during the workflow process.
	*/
	public void setAdminEmailAddress(String adminEmailAddress) {
		this.adminEmailAddress = adminEmailAddress;
	}
}
