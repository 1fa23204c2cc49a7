/*
 * Describes a serializable status record: where it came from (source, server, domain, admin),
 * when, a description, an importance level, per-attribute old and new values, and details of the
 * parent task. The description is either plain text or a message key with parameters that are
 * filled in when it is read. extractAuditData copies the record's attribute changes into an
 * EnhancedAuditData. The message bean in this package accepts any object implementing this
 * interface and passes it to the status detail service.
 */
package com.talbevel.ims.statusDetail;

import com.talbevel.imapi.EnhancedAuditData;

import java.io.Serializable;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

public interface RuntimeStatusDetail extends Serializable {
	/**
	 * Values for setSourceIdentifier and getSourceIdentifier, naming which kind of component
	 * produced the record.
	 */
	public static final String sourceIdentifier_taskSession = "TASKSESSION";
	public static final String sourceIdentifier_WorkflowContext = "WORKFLOW";
	public static final String sourceIdentifier_provisioningServer = "PROVISIONING";
	public static final String sourceIdentifier_analytics = "ANALYTICS";
    public static final String sourceIdentifier_User = "USER";

	public String getParentIMEventID();
	public String getParentID();
	public Date getOriginationTime();
	public String getAdmindn();
	public String getAdminName();
	public String getDisplayName();
	
	public String getDescription();
	public String getProvDomainName();
	public String getServerName(); 
	public String getIMEID();
	public String getSourceIdentifier();
	
	/**
	 * Both maps are keyed by attribute name, and in the implementation they are rebuilt on each
	 * call, leaving out null values.
	 */
	public Hashtable getAttributeOldValues();
	public Hashtable getAttributeNewValues();
	public Map getAttributes();

	public String getIMEFriendlyName();
	public Locale getLocale();
	
	public boolean isParentTaskAuditable();
	public String getParentTaskFriendlyName();
	public String getParentTaskTag();
	public String getParentTaskID();
	public String getParentTasksesionID();
	public String getParentTaskDescription();
	public String getParentTaskState();
	public String getParentTSIDOfParentTask();

     public static final String STAKEHOLDER_TYPE ="STAKEHOLDER_TYPE";
	
	public static final String name = "RuntimeStatusDetail";

	// importance
	public static final int LOW_IMPORTANCE = 100;
	public static final int MEDIUM_IMPORTANCE = 200;
	public static final int HIGH_IMPORTANCE = 300;
	
	public int getImportance();
	
	public void addAttribute(String attrname, Object oldValue, Object newValue, String type, String additionalInfo);
	public void setDescription(String description);
	/**
	 * The first argument is treated as a message key; getDescription localizes it and substitutes
	 * the parameters in order as {0}, {1} and so on.
	 */
	public void setDescription(String message_key, Object[] description_param);

	public String getRawDescriptionText();
	public String getDescriptionType();
	public String getDescriptionParam();
	public void setDisplayName(String displayName);
	public void setOriginationTime(Date originationTime);
	public void setParentID(String parentID);
	public void setProvDomainName(String provDomainName);
	public void setServerName(String serverName);
	
	public void extractAuditData(EnhancedAuditData auditData);
	public void setSourceIdentifier(String sourceIdentifer);
}
