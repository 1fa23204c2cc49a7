/*
 * For each resource the handler collected, enqueues two secondary events on the task session: a
 * status event marking the user as requiring certification, then a certification-required
 * notification. Each event gets its workflow from the configuration properties before it is
 * queued. getEventsGeneratedFromTab advertises those same two event names in the same order, and
 * initialization is inherited unchanged.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.TabHandlerContext;
import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.events.CertificationRequiredNotificationEvent;
import com.talbevel.ims.events.CertificationStatusRequiresCertificationEvent;
import com.talbevel.llsdk6.imsapi.managedobject.User;

import java.util.Vector;

public class BeginCertificationProcessTabHandler extends CertificationProcessTabHandlerBase {

    private static final long serialVersionUID = 1149610251070108250L;

    @Override
    public void initialize(TabHandlerContext context) throws Exception {
        super.initialize(context);
    }

	public void generateEvents() throws Exception {

	    TheContainer.logDebugMessage("In tag " + _tagName + " generate events");
	    Vector attributes = new Vector();
	    attributes.elements();
	    
	    // Every element must be a User, since each one is cast before any event is built.
	    Vector addedResources = getResources();
	    
	    for (int i = 0; i < addedResources.size(); i++) {
	        
	        User user = (User)addedResources.elementAt(i);
	        
	        // Enqueue the event marking the user as requiring certification.
	        CertificationStatusRequiresCertificationEvent requires = new CertificationStatusRequiresCertificationEvent(_taskSession, user);
			TheContainer.logDebugMessage("Enqueing event " + requires.getEventName() + " for object "+ user.getUniqueName());
	        // For each user the status event is enqueued before its notification, and each gets
	        // its workflow set from the tab's configuration before it joins the queue.
	        TabHandlerHelper.setTaskWorkflow(requires, _configProperties);
	        _taskSession.enqueueSecondaryEvent(requires);
	        
	        // Enqueue the certification-required notification.
	        CertificationRequiredNotificationEvent notcertifiednotify = new CertificationRequiredNotificationEvent(_taskSession, user);
	        TheContainer.logDebugMessage("Enqueing event " + notcertifiednotify.getEventName() + " for object " + user.getUniqueName());
	        TabHandlerHelper.setTaskWorkflow(notcertifiednotify, _configProperties);
	        _taskSession.enqueueSecondaryEvent(notcertifiednotify);
	    }
	}

    public Vector getEventsGeneratedFromTab(TabHandlerMetaDataContext context) throws Exception {

    	// Builds a fresh vector on each call with the two names of the event classes that
    	// generateEvents creates.
    	Vector results = new Vector();
    	
    	results.add("CertificationStatusRequiresCertificationEvent");
    	results.add("CertificationRequiredNotificationEvent");
    	
    	return results;
	}
}
