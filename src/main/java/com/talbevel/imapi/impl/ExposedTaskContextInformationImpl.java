/*
 * Builds one ExposedEventContextInformationImpl for each event in the task session's event
 * collection, primary events first and then secondary events. Each event's approval status is
 * copied onto its context, and its approval time is copied when present. The event passed to the
 * constructor is only logged. The remaining getters delegate to IMContextImpl helpers and
 * UtilMethods.
 */
package com.talbevel.imapi.impl;

import com.talbevel.imapi.ExposedTaskContextInformation;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.UtilMethods;

import java.util.Vector;

public class ExposedTaskContextInformationImpl extends IMContextImpl implements ExposedTaskContextInformation {

	private static final long serialVersionUID = -8123009689600527796L;
	
	/**
	 * getExposedEventContexts returns this Vector itself, so changes made by a caller change this
	 * object's list. It stays empty after the no-argument constructor.
	 */
	private Vector exposedEventContexts = new Vector();

	public ExposedTaskContextInformationImpl()
	{
		super();
	}
	

	public ExposedTaskContextInformationImpl( TaskSession taskSession, IMSEvent event ) throws Exception
	{
		super(taskSession);
		
		// Only logged; a null event throws NullPointerException here before any contexts are
		// built.
		TheContainer.logDebugMessage("Task Event Attributes: "+ event.getAttributes().toString());
		
		ExposedEventContextInformationImpl evtCtx = null;
		//Process out the Primary Event Collection first
		Vector primaryEvents = taskSession.getEventCollection().getPrimaryEvents();
		for(int i = 0; i < primaryEvents.size(); i++){
			IMSEvent evt = (IMSEvent)primaryEvents.elementAt(i);
			
			evtCtx = new ExposedEventContextInformationImpl(taskSession,evt);
			evtCtx.setApprovalStatus(evt.getApprovalStatus());
			// Without an approval time, the context keeps its "UNKNOWN" default.
			if(evt.getApprovalTime()!=null)
				evtCtx.setApprovalTimeStamp(evt.getApprovalTime().toString());
			exposedEventContexts.add(evtCtx);

		}
		//Then process out the Secondary Event Collection
		Vector secondaryEvents = taskSession.getEventCollection().getSecondaryEvents();
		// Secondary events are appended after all primaries, so a list index never mixes the two
		// groups out of that order.
		for(int i = 0; i < secondaryEvents.size(); i++){
			IMSEvent evt = (IMSEvent)secondaryEvents.elementAt(i);			
			evtCtx = new ExposedEventContextInformationImpl(taskSession, evt);
			evtCtx.setApprovalStatus(evt.getApprovalStatus());
			if(evt.getApprovalTime()!=null)
				evtCtx.setApprovalTimeStamp(evt.getApprovalTime().toString());			
			exposedEventContexts.add(evtCtx);
		}
	}	

	
	public Vector getExposedEventContexts() 
	{
		return this.exposedEventContexts;
	}
	
	public String getOrgName(){

		return getObjectOrganizationFriendlyName();
	}
	
	public String getTaskName(){
		return getTaskFriendlyName();
	}
	
	public String getAdminName() {
		return getAdminFriendlyName();
	}
	
	public String getAdminAttribute( String attribute, String delimiter )
	   throws Exception {
		return UtilMethods.guaranteedGetAttribute( getAdministrator(), attribute, delimiter );
	}
	
	public String getTaskSubjectAttribute( String attribute, String delimiter )
	   throws Exception {
		return UtilMethods.guaranteedGetAttribute( getSubject(), attribute, delimiter );
	}
}
