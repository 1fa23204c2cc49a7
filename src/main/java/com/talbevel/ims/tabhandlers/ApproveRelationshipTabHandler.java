/*
 * Exposes the primary and secondary managed objects and the event of a relationship approval, and
 * reports provisioning role assignments and revocations to analytics. initialize must run before
 * the getters or populateChangeSet, since it reads the session's workflow event and its two
 * objects. The validation, raw data and event generation steps do nothing here.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.TabHandlerContext;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.analytics.AnalyticsHelper;
import com.talbevel.ims.exception.DataNotFoundException;
import com.talbevel.ims.exception.InvalidActionException;
import com.talbevel.ims.exception.TabDataNotFoundException;
import com.talbevel.ims.exception.TabNotFoundException;
import com.talbevel.llsdk6.imsapi.analytics.ChangeSet;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.type.ObjectType;

public class ApproveRelationshipTabHandler extends TabHandlerBase implements AnalyticsAware {
	
	private static final long serialVersionUID = 3152564791478375321L;

	ManagedObject _primaryObject = null;        /**<* The primary object in this event*/
    ManagedObject _secondaryObject = null;      /**<* The secondary object in this event*/
    IMSEvent	  _event	= null;
    
	/**
	 * Reads the workflow event of the task session and its
	 * primary and secondary objects.
	 */
	public void initialize(TabHandlerContext context) throws Exception{
		super.initialize(context);
        _event = (IMSEvent) context.getTaskSession().getWFEvent();
        _primaryObject = _event.getPrimaryManagedObject();
        _secondaryObject = _event.getSecondaryManagedObject();
	}

	public ManagedObject getPrimaryObject(){
		return _primaryObject;
	}
	
	public ManagedObject getRelationshipObject(){
		return _secondaryObject;
	}
	
	public String getEventName(){
		return _event.getEventName();
	}
	
	public String getEventDescription(){
		return _event.getDescription();
	}
	
	
	public void dataValidate() throws Exception{
	}
	
	public void securityValidate() throws Exception{
	}
	
	public void generateEvents() throws Exception{
	}
	
	public void updateRawData(String paramName, String value) throws TabNotFoundException, TabDataNotFoundException, 
									DataNotFoundException, InvalidActionException, Exception{
	}

	public boolean populateChangeSet(ChangeSet container, String source) throws Exception {
		
		boolean bRet = false;
		// Only a user paired with a provisioning role is translated; any other pairing returns
		// false without logging.
		if ( getPrimaryObject().getObjectType() == ObjectType.USER && getRelationshipObject().getObjectType() == ObjectType.PROVISIONING_ROLE ) {
			
			final String eventName = _event.getEventName();
			// An assign event adds the role as a resource of the user and a revoke event removes
			// it, each tagged with an identifier built from the source, environment name, task
			// name and session id; either returns true.
			if ( eventName.compareTo("AssignProvisioningRoleEvent") == 0 ) {
				container.addResource( (User) getPrimaryObject(), ObjectType.PROVISIONING_ROLE, getRelationshipObject(), AnalyticsHelper.constructIdentifier(source, _taskSession.getIMSEnvironmentFriendlyName(), _taskSession.getTask().getFriendlyName(), _taskSession.getTaskSessionId()));
				bRet = true;
			} else if ( eventName.compareTo("RevokeProvisioningRoleEvent") == 0 ) {
				container.removeResource( (User) getPrimaryObject(), ObjectType.PROVISIONING_ROLE, getRelationshipObject(), AnalyticsHelper.constructIdentifier(source, _taskSession.getIMSEnvironmentFriendlyName(), _taskSession.getTask().getFriendlyName(), _taskSession.getTaskSessionId()));
				bRet = true;
			} else {
				// Other event names on a user and role pair are logged at debug level under
				// analytics and return false.
				TheContainer.logDebugMessage("ApproveRelationshipTabHandler:populateChangeSet, can't convert event of type \"" + eventName +"\"", "analytics");
			}
		}
		return bRet;
	}
	
}
