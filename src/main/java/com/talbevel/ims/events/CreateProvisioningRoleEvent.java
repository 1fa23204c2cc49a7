/*
 * Models creation of a provisioning role. execute first adds default owner and admin policies when
 * they are missing, then saves the role under an operation id derived from the event id, then
 * attaches the provisioning policies recorded as added. The added and removed policy and
 * nested-role lists come from ProvisioningRoleEventData. Both execute and getNotificationChangeSet
 * read these lists; the latter turns them into an analytics change set. Status messages from the
 * save and from the policy attachment are appended to the event through EventHelper.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.AnalyticsEvent;
import com.talbevel.imapi.ProvisioningRoleEvent;
import com.talbevel.ims.analytics.AnalyticsEngineProviderFactory;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.EventHelper;
import com.talbevel.ims.util.ProvRolesHelper;
import com.talbevel.llsdk6.imsapi.analytics.ChangeSet;
import com.talbevel.llsdk6.imsapi.analytics.provider.ChangeSetHelper;
import com.talbevel.llsdk6.imsapi.managedobject.ProvisioningRole;
import com.talbevel.llsdk6.imsapi.policy.ProvisioningPolicy;
import com.talbevel.llsdk6.imsapi.policy.rule.MemberRule;
import com.talbevel.llsdk6.imsapi.policy.rule.ScopeRule;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.AdminRoleIdentifier;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.MatchAll;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.RoleMember;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsimpl.settings.ProvisioningDefinitionImpl;
import com.talbevel.llsdk6.imsimpl.utility.log.Log;
import com.talbevel.llsdk6.imsimpl.utility.log.LogFactory;

import java.util.Hashtable;
import java.util.Vector;

public class CreateProvisioningRoleEvent extends ProvisioningRoleEventData implements ProvisioningRoleEvent, AnalyticsEvent
{
	static final long serialVersionUID = -8671371422295066261L;
	/**
	 * The class-wide log is created once when the class loads and is shared by every instance.
	 */
	private static transient Log _log = null; static
	{ _log = LogFactory.createLog("im.provisioning.provisioningrole"); }

	protected ProvisioningRole _ProvisioningRole = null;

	public CreateProvisioningRoleEvent(TaskSession ts, ProvisioningRole role) throws Exception
	{
		super(ts, "CreateProvisioningRoleEvent");
		// The role may be null, in which case no description is set.
		_ProvisioningRole = role;
		if (_ProvisioningRole != null)
		{
			super.setLocalizedDescription(_name, new Object[]{_ProvisioningRole.getFriendlyName()});
		}
	}

	public CreateProvisioningRoleEvent(TaskSession ts, Object role) throws Exception
	{
		this(ts, (ProvisioningRole)role);
	}

	public ProvisioningRole getProvisioningRole() throws Exception
	{
		return _ProvisioningRole;
	}

	public int execute() throws EventExecuteStateException
	{
		int retVal = 1;
		Vector retMessage = null;
		try
		{
			_log.logInfo("Executing event: " + this.getEventName());
			ProvisioningRole aRole = getProvisioningRole();

			// A role with no owner policies gets one whose members are holders of the System
			// Manager admin role, so the role is not saved without an owner rule.
			if (aRole.getOwnerPolicies().size() == 0) {
					RoleMember roleMember = new RoleMember();
	            AdminRoleIdentifier adminRoleIdentifier = new AdminRoleIdentifier("System Manager");
	            roleMember.addIdentifier(adminRoleIdentifier);

	            MemberRule memberRule = new MemberRule(roleMember, null);
	            aRole.createOwnerPolicy(memberRule);
			}

	        ChangeSetHelper changeSetHelper = AnalyticsEngineProviderFactory.getProvider(aRole.getImsEnvironment()).getChangeSetHelper();
	        // The default admin policy is added only when the role has no admin policies and
	        // isRcmInitiatedOperation reports true for the event's attributes. It gives holders of
	        // the Provisioning Role Manager admin role a scope that matches all users.
	        if (aRole.getAdminPolicies().size() == 0 && changeSetHelper.isRcmInitiatedOperation(getAttributes())) {

	        	RoleMember roleMember = new RoleMember();
	            AdminRoleIdentifier adminRoleIdentifier = new AdminRoleIdentifier("Provisioning Role Manager");
	            roleMember.addIdentifier(adminRoleIdentifier);

	            MemberRule memberRule = new MemberRule(roleMember, null);
	            ScopeRule userScope = new ScopeRule(new MatchAll(), null, ObjectType.USER);
	            aRole.createAdminPolicy(memberRule, userScope, true, true);
	        }

			// The same operation id is used for both the role save and the later policy
			// attachment, linking both calls to this event.
			String opId = ProvisioningDefinitionImpl.getIMOperationId(getEventId());
			Vector retval = new Vector();
			Hashtable extraprops = null;
			// No extra properties are passed. The retval vector collected from the save is then
			// added to the event as status detail.
			aRole.modifyObject(extraprops, opId,retval);
			EventHelper.addStatusDetailForEvent(this, retval);
			_log.logDebug("Role has been created");
			// Added policies are copied into an array and attached in one call after the role has
			// been saved. A null or empty list only logs a warning.
			if(_addedProvisioningPolicies!=null && _addedProvisioningPolicies.size()>0)
			{
				_log.logDebug("Adding provisioning policies to role "+_addedProvisioningPolicies);
		        ProvisioningPolicy[] provpolicies = new ProvisioningPolicy[_addedProvisioningPolicies.size()];
		        _addedProvisioningPolicies.copyInto(provpolicies);
				retMessage = aRole.addProvisioningPolicies(provpolicies, opId);
				EventHelper.addStatusDetailForEvent(this, retMessage);
			}
			else
			{
				_log.logWarn("No Account Templates were selected for Provisioning Role \""+aRole.getFriendlyName()+"\"");
			}
		}
		catch(Exception e)
		{
			// Failures are handed to ProvRolesHelper.processJIAMException instead of being wrapped
			// here. If that call returns normally, execute still returns 1.
			ProvRolesHelper.processJIAMException(this, e);
		}
		return retVal;
	}

    /**
    * This method implements the AnalyticsEvent
    * interface.
    *
    * It creates a {@link ChangeSet} for the created role
    * and its provisioning policy and nested role changes.
    *
    * @return The ChangeSet for this event.
    * @throws Exception
    */
   public ChangeSet getNotificationChangeSet() throws Exception {

       final ChangeSetHelper changeSetHelper = AnalyticsEngineProviderFactory.getProvider(getPrimaryManagedObject().getImsEnvironment()).getChangeSetHelper();

       final ProvisioningRole provisioningRole = getProvisioningRole();

       final String contextIdentifier = changeSetHelper.constructIdentifier(getPrimaryManagedObject().getImsEnvironment(), getEventName(), getEventId());
       // The change set starts from the role's own creation entry, and every later entry shares
       // contextIdentifier.
       final ChangeSet cs = changeSetHelper.buildChangeSetForCreate(provisioningRole, contextIdentifier);

       // Policy removals are recorded before additions. Elements that are not ProvisioningPolicy
       // instances are skipped.
       for (Object policyObject : _removedProvisioningPolicies) {
           if (policyObject instanceof ProvisioningPolicy) {
               final ProvisioningPolicy provisioningPolicy = (ProvisioningPolicy) policyObject;
               cs.removeResource(provisioningRole, provisioningPolicy.getObjectType(), provisioningPolicy, contextIdentifier);
           }
       }

       for (Object policyObject : _addedProvisioningPolicies) {
           if (policyObject instanceof ProvisioningPolicy) {
               final ProvisioningPolicy provisioningPolicy = (ProvisioningPolicy) policyObject;
               cs.addResource(provisioningRole, provisioningPolicy.getObjectType(), provisioningPolicy, contextIdentifier);
           }
       }

       // Nested roles follow the same pattern, with each entry keyed by the nested role's own
       // object type.
       for (Object roleObject : _removedNestedRoles) {
           if (roleObject instanceof ProvisioningRole) {
               final ProvisioningRole currentProvisioningRole = (ProvisioningRole) roleObject;
               cs.removeResource(provisioningRole, currentProvisioningRole.getObjectType(), currentProvisioningRole, contextIdentifier);
           }
       }

       for (Object roleObject : _addedNestedRoles) {
           if (roleObject instanceof ProvisioningRole) {
               final ProvisioningRole currentProvisioningRole = (ProvisioningRole) roleObject;
               cs.addResource(provisioningRole, currentProvisioningRole.getObjectType(), currentProvisioningRole, contextIdentifier);
           }
       }
       return cs;
   }
}
