/*
 * Takes a snapshot of one IMSEvent as display strings. The constructor reads the event's related,
 * primary and secondary managed objects and its web-client attribute once. It stores names,
 * service properties, password and IP address in fields that default to "UNKNOWN" or "NONE", and
 * most getters return those stored strings. The constructor never fills the approval status or
 * time; callers set them through the setters. The attribute getters at the end instead query the
 * live administrator, subject and event objects through UtilMethods.
 */
package com.talbevel.imapi.impl;

import com.ca.webclient.WebClientInformation;
import com.talbevel.imapi.ExposedEventContextInformation;
import com.talbevel.imapi.IMEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.UtilMethods;
import com.talbevel.llsdk6.imsapi.exception.AttributeNotPresentException;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.User;

import java.util.Vector;

public class ExposedEventContextInformationImpl extends IMContextImpl implements ExposedEventContextInformation
{
	private static final long serialVersionUID = -3891741891317925510L;
	
	/**
	 * Stays null after the no-argument constructor, so getEventDescription and the
	 * object-attribute getters then throw NullPointerException.
	 */
	private IMSEvent imsEvent = null;
	
	// Defaults
	private String eventName = "UNKNOWN";
	private String approvalTime = "UNKNOWN";
	private String approvalStatus = "UNKNOWN";
	private String password = "UNKNOWN";
	private String pObjectTypeName = "UNKNOWN";
	private String pObjectName = "UNKNOWN";
	private String sObjectTypeName = "NONE";
	private String sObjectName = "NONE";
	private String duration = "NONE";
	/**
	 * Both stay null unless the related object has service properties; userComments needs the
	 * comments key as well.
	 */
	private String userData;
	private String userComments;
	private String sessionIpAddress = "UNKNOWN";
	private final String WEB_CLIENT_INFO = "WebClientInfo"; 
	private WebClientInformation webClient;
	
	public ExposedEventContextInformationImpl()
	{
		super();
	}
	
	public ExposedEventContextInformationImpl( TaskSession taskSession, IMSEvent event ) throws Exception
	{
		super(taskSession);
		this.imsEvent = event;
		// The package is stripped, so a class "a.b.CreateUserEvent" gives "CreateUserEvent".
		this.eventName = getClassName(event.getClass());
		TheContainer.logDebugMessage("Creating Event Context for: "+ eventName);
		
		ManagedObject relatedObject = event.getRelatedObject();
		if (relatedObject != null) {
			// Whenever a related object exists, this replaces the "NONE" default with the
			// attribute's value.
			this.duration = relatedObject.getAttribute("duration");
			Vector userProps = relatedObject.getAttributeMultiValue("%SERVICE_PROPERTIES%");
			if (userProps != null && userProps.size() > 0) {
				StringBuilder dataStr = new StringBuilder();
				for(int i = 0; i < userProps.size(); i++){
					// Only entries with exactly one "=" and text after it are used. "a=b=c" splits
					// into three parts, and "key=" splits into one because split drops trailing
					// empty strings, so both are skipped.
					String[] data = userProps.get(i).toString().split("=");
					if(data.length == 2){
						// The comments entry goes to userComments unescaped, and a later one
						// replaces an earlier one. Other pairs are escaped into lines such as
						// "Dept: <b>R&amp;D</b><br>".
						if (data[0].equals("imstask.label.screenfield.History.Comments.name")) {

							userComments = data[1];
						}
						else {
							dataStr.append(escapeHtml(data[0]) + ": <b>" + escapeHtml(data[1]) + "</b><br>");
						}
					}
				}
				// Set even when no entry qualified, so userData becomes "" rather than staying
				// null.
				userData = dataStr.toString();
			}
		}
		
		ManagedObject primary = event.getPrimaryManagedObject();
		if (primary!=null) {
			// An absent primary keeps "UNKNOWN", while an absent secondary keeps "NONE".
			this.pObjectTypeName = primary.getObjectType().getFriendlyName();
			this.pObjectName = primary.getFriendlyName();
		}
		ManagedObject secondary = event.getSecondaryManagedObject();
		if (secondary != null) {
			this.sObjectTypeName = secondary.getObjectType().getFriendlyName();
			this.sObjectName = secondary.getFriendlyName();
		}
		
		// instanceof is false for null, so a missing primary object skips this block.
		if (primary instanceof User) {
			try{
				this.password = primary.getAttribute("%PASSWORD%");
			}
			catch (AttributeNotPresentException e) {
				//Do nothing if we couldn't get the password, the string defaults to unknown
			}
		}
		
		// A missing attribute is logged and leaves sessionIpAddress at "UNKNOWN". A value that is
		// not a WebClientInformation fails the cast, which is not caught here.
		try {
			webClient = (WebClientInformation)event.getGenericAttributeValue(WEB_CLIENT_INFO);
			
			if (webClient != null) {
				sessionIpAddress = webClient.getIPAddress();
			}
			// The field starts as "UNKNOWN", so this branch runs only when getIPAddress itself
			// returned null.
			if (sessionIpAddress == null) {
				sessionIpAddress = "UNKNOWN";
				TheContainer.logDebugMessage("IP Address retrieved is NULL from ClientInformation for: "+ eventName);
			}
		} catch (AttributeNotPresentException e) {
			TheContainer.logErrorMessage("Failed to get Client Information from Attributes for: "+ eventName);
		}
	}
	
	/**
	 * Approval data is filled in by callers after construction; until then both getters return
	 * "UNKNOWN".
	 */
	public void setApprovalStatus(String approvalStatus){
		this.approvalStatus = approvalStatus;
	}
	
	public void setApprovalTimeStamp(String timeStamp){
		this.approvalTime = timeStamp;
	}

	public String getApprovalStatus(){
		return this.approvalStatus;
	}
	
	public String getApprovalTime(){
		return this.approvalTime;
	}
	
	public String getEventName() {
		return eventName;
	}
	
	public IMEvent getEvent() {
		return imsEvent;
	}

	public String getEventDescription() {
		return imsEvent.getDescription();
	}
	
	public String getDuration() {
		return duration;
	}
	
	public String getUserData() {
		return userData;
	}
	
	public String getUserComments() {
		return userComments;
	}

	public String getSessionIpAddress() {
		return sessionIpAddress;
	}
	public String getOrgName(){
		
		return getObjectOrganizationFriendlyName();
	}
	
	public String getPassword() {
		return password;
	}
	
	public String getPrimaryObjectTypeName() {
		return pObjectTypeName;
	}
	
	public String getPrimaryObjectName() {
		return pObjectName;
	}
	
	public String getSecondaryObjectTypeName() {
		return sObjectTypeName;
	}
	
	public String getSecondaryObjectName() {
		return sObjectName;
	}

	/**
	 * Escapes the five HTML-special characters, so "a<b" becomes "a&lt;b". A null text throws
	 * NullPointerException.
	 */
	private static String escapeHtml(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * A name without a dot is returned whole. A nested class keeps its "$" part, so
	 * "a.Outer$Inner" gives "Outer$Inner".
	 */
	private static String getClassName(Class clazz){
        String shortName = clazz.getName();
        int indexOfLastDot = shortName.lastIndexOf(".");
        if (indexOfLastDot == -1){
            return shortName;
        }else{
            shortName = shortName.substring(indexOfLastDot + 1);
        }
        return shortName;
    }
	
	public String getAdminName() {
		return getAdminFriendlyName();
	}
	
	/**
	 * Reads from the live administrator object, not from the fields captured at construction.
	 */
	public String getAdminAttribute( String attribute, String delimiter )
	   throws Exception {
		return UtilMethods.guaranteedGetAttribute( getAdministrator(), attribute, delimiter );
	}
	
	
	public String getTaskSubjectAttribute( String attribute, String delimiter )
	   throws Exception {
		
		return UtilMethods.guaranteedGetAttribute( getSubject(), attribute, delimiter );
	}
	
	public String getPrimaryObjectAttribute( String attribute, String delimiter )
	   throws Exception {
		
		// Goes back to the stored event at call time, so the result can differ from pObjectName
		// captured earlier.
		IMSEvent event = (IMSEvent)getEvent();
		ManagedObject mo = event.getPrimaryManagedObject();
		return UtilMethods.guaranteedGetAttribute( mo, attribute, delimiter );
	}
	
	public String getSecondaryObjectAttribute( String attribute, String delimiter )
	   throws Exception {
		
		IMSEvent event = (IMSEvent)getEvent();
		ManagedObject mo = event.getSecondaryManagedObject();
		return UtilMethods.guaranteedGetAttribute( mo, attribute, delimiter );
	}
	
}
