/*
 * Carries the details of a task run by one user on behalf of another: the impersonator's user
 * name, the user's DN and email, a description, the task name and the entity name. toString and
 * vstMessage build localized text through the Localizer singleton, each from its own message key.
 * toString passes the task and entity names as format arguments, and vstMessage passes only the
 * entity name.
 */
package com.talbevel.ims.task;

import com.talbevel.ims.util.Localizer;

import java.io.Serializable;

public class ImpersonatedTaskData implements Serializable {

	private static final long serialVersionUID = 1342343466456L;
	
	/**
	 * These are lookup keys for Localizer, not the message text itself.
	 */
	private static final String IMPERSONATED_TASK_AUDIT_MESSAGE= "tews6.impersonation.audit.message";
	private static final String IMPERSONATED_TASK_VST_MESSAGE= "tews6.impersonation.vst.message";
	
	private String impersonatorUserName;
	private String userDN;
	private String userEmail;
	private String description;
	private String taskName;
	private String entityName;
	
	public ImpersonatedTaskData(String impersonatorUserName, String userDN, String userEmail, String description, String taskName, String entityName) {
		this.impersonatorUserName = impersonatorUserName;
		this.userDN = userDN;
		this.userEmail = userEmail;
		this.description = description;
		this.taskName = taskName;
		this.entityName = entityName;
	}

	/**
	 * Sets every field except entityName to an empty string. entityName stays null, and that null
	 * is what toString and vstMessage pass to the formatter until setEntityName is called.
	 */
	public ImpersonatedTaskData() {
		this.impersonatorUserName = "";
		this.userDN = "";
		this.userEmail = "";
		this.description = "";
		this.taskName = "";
	}

	public String toString() {
		return Localizer.getInstance().getFormattedString(IMPERSONATED_TASK_AUDIT_MESSAGE, 
				new Object[]{taskName, entityName});
		
	}

	public String getImpersonatorUserName() {
		return impersonatorUserName;
	}

	public void setImpersonatorUserName(String impersonatorUserName) {
		this.impersonatorUserName = impersonatorUserName;
	}

	public String getUserDN() {
		return userDN;
	}

	public void setUserDN(String userDN) {
		this.userDN = userDN;
	}

	public String getUserEmail() {
		return userEmail;
	}

	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public String vstMessage() {
		return Localizer.getInstance().getFormattedString(IMPERSONATED_TASK_VST_MESSAGE, 
				new Object[]{entityName});
	}

}
