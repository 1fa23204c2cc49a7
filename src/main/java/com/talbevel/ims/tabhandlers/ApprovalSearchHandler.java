/*
 * Supplies an approval description for a work item rather than search results, since search
 * returns null. The description comes from the Template config property run through
 * JavaScriptUtil.processTemplate with objects bound from the work item and the session's workflow
 * event.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.idmutils.Localizer;
import com.talbevel.imapi.EventContext;
import com.talbevel.imapi.impl.EventContextImpl;
import com.talbevel.ims.util.JavaScriptUtil;
import com.talbevel.portal.service.workflow.core.IWorkItem;

import java.io.StringReader;
import java.util.HashMap;

/**
 * Search handler that builds an approval description from the configured template.
 */
public class ApprovalSearchHandler extends SearchHandlerBase {

	private static final long serialVersionUID = 7987554089192015893L;
    
	public static final String	EVENTNAME	= "EventName";
    public static final String	TEMPLATE	= "Template";
    
	private IWorkItem		workItem;
	
    public IWorkItem getWorkItem(){
    	return workItem;
    }
    public void setWorkItem(IWorkItem workItem){
    	this.workItem = workItem;
    }
    /**
	 *  This handler performs no search and always returns null.
	 *  @param filterData
	 */
	public Object search ( HashMap filterData ) throws Exception
	{
		return null;
	}
	public String getApprovalDescription() throws Exception {
		// Without a Template property no description is built and null is returned.
		String template = _configProperties.getString(TEMPLATE);
		if ( template == null )
			return null;
		
		// The template sees localizer in every case, workItem only once setWorkItem has set it,
		// and event plus an EventContextImpl wrapping it only when the session has a workflow
		// event; the variables map starts empty.
		final HashMap objects = new HashMap();
		objects.put("localizer", Localizer.getInstance());
		if ( this.workItem != null ) objects.put("workItem", workItem);
		if(_taskSession.getWFEvent() != null){
			objects.put("event", _taskSession.getWFEvent());
			EventContext evtCtx = new EventContextImpl(_taskSession.getWFEvent(), _taskSession);
			objects.put("eventContext", evtCtx);
		}
		final HashMap vars = new HashMap();
		
		return JavaScriptUtil.processTemplate( new StringReader( template ), "template", objects, vars).toString();
	}


}
