/*
 * Provisions roles for a user around user events and records each commit's results as status
 * details on the event. Roles come from two comma-separated session lists, one to add and one to
 * remove, plus allocation policies read from user-defined environment properties, whose matching
 * role names are appended to the add list. The changes go through a ProvRolesHelper bound to the
 * user's friendly name and are committed under the event's id. init must run first, since it
 * stores the provider accessor and logger the other methods use.
 */
package com.talbevel.ims.adapters;

import com.talbevel.imapi.EventContext;
import com.talbevel.imapi.EventListenerAdapter;
import com.talbevel.imapi.ProviderAccessor;
import com.talbevel.imapi.UserEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.events.CreateUserEvent;
import com.talbevel.ims.events.DeleteUserEvent;
import com.talbevel.ims.events.DisableUserEvent;
import com.talbevel.ims.events.EnableUserEvent;
import com.talbevel.ims.events.ForgottenPasswordEvent;
import com.talbevel.ims.events.ModifyUserEvent;
import com.talbevel.ims.events.ResetPasswordEvent;
import com.talbevel.ims.events.SelfRegisterUserEvent;
import com.talbevel.ims.events.ViewUserEvent;
import com.talbevel.ims.util.EventHelper;
import com.talbevel.ims.util.ProvRolesHelper;
import com.talbevel.llsdk6.imsapi.exception.JIAMOperationException;
import com.talbevel.llsdk6.imsapi.managedobject.User;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

public class ProvRolesEventListener extends EventListenerAdapter
{
    /**
     * Session attribute keys read by provisionRoles; each value is a comma-separated list of role
     * names.
     */
    public static final String ADD_ROLES = "ProvRolesEventListener.AddRoles";
    public static final String REMOVE_ROLES = "ProvRolesEventListner.RemoveRoles";
    /**
     * Property naming the condition attributes as a "|"-separated list, for example "dept|title";
     * policies are then read from "AllocPolicy.1", "AllocPolicy.2" and so on.
     */
    public static final String CONDITION_ATTRIBUTES = "AllocPolicyCondAttr";
    public static final String POLICY_PREFIX = "AllocPolicy.";
    private ProviderAccessor providerAccessor = null;
    private Logger logger = null;

    public void init(Hashtable imeProperties, ProviderAccessor providerAccessor) throws Exception
    {
        super.init(imeProperties, providerAccessor);
        this.providerAccessor = providerAccessor;
        logger = Logger.getLogger("im.provisioning.ProvRolesEventListener");
    }

    public int before(EventContext evtCtx) throws Exception
    {
    	
    	// A view provisions roles here before the event and, through after, again once it has run.
    	if (evtCtx.getEvent() instanceof ViewUserEvent) {
    		provisionRoles(evtCtx);
    		return CONTINUE;
    	} else if (evtCtx.getEvent() instanceof DeleteUserEvent) {
      		
        	// Before a deletion every role the user currently holds is removed, and the removals
        	// are committed while the user still exists.
        	User subject = ((UserEvent)evtCtx.getEvent()).getUser();
        	ProvRolesHelper provRoles = new ProvRolesHelper(subject.getImsDirectory());
        	provRoles.setUser(subject.getFriendlyName());
        	Vector roles = provRoles.getUserRoles();
        	for (int i=0;i<roles.size();i++) {
        		String role = (String)roles.get(i);
        		provRoles.removeRole(role);
        	}
   		
       		Vector retval = provRoles.commit(((IMSEvent)evtCtx.getEvent()).getEventId());
       		EventHelper.addStatusDetailForEvent((IMSEvent)evtCtx.getEvent(), retval);
    		return CONTINUE;
    	}
    	
    	return super.before(evtCtx);
    }

    public int after(EventContext evtCtx) throws Exception
    {
        logger.debug("called with " + evtCtx.getEvent().getEventName());

        try
        {
            // Password events only push the new password to the user's accounts; role lists and
            // policies are not evaluated for them.
            if (evtCtx.getEvent() instanceof ResetPasswordEvent || evtCtx.getEvent() instanceof ForgottenPasswordEvent)
            {
                User subject = ((UserEvent) evtCtx.getEvent()).getUser();
                ProvRolesHelper provRoles = new ProvRolesHelper(subject.getImsDirectory());
                provRoles.setUser(subject.getFriendlyName());
                String password = subject.getAttribute("%PASSWORD%");
                provRoles.setPasswordAndSyncWithAccounts(password);

                Vector retval = provRoles.commit(((IMSEvent) evtCtx.getEvent()).getEventId());
                EventHelper.addStatusDetailForEvent((IMSEvent) evtCtx.getEvent(), retval);

                return CONTINUE;
            }
            else if (evtCtx.getEvent() instanceof CreateUserEvent ||
                        evtCtx.getEvent() instanceof ModifyUserEvent ||
                        evtCtx.getEvent() instanceof SelfRegisterUserEvent ||
                        evtCtx.getEvent() instanceof ViewUserEvent ||
                        evtCtx.getEvent() instanceof EnableUserEvent ||
                        evtCtx.getEvent() instanceof DisableUserEvent)
            {
                Vector retval = provisionRoles(evtCtx);
                EventHelper.addStatusDetailForEvent((IMSEvent) evtCtx.getEvent(), retval);
                return CONTINUE;
            }
        }
        catch (JIAMOperationException ex)
        {
            // The operation details from the failed commit are still attached to the event before
            // the failure is passed on, wrapped in a plain Exception.
            EventHelper.addStatusDetailForEvent((IMSEvent) evtCtx.getEvent(), ex.getOperationDetails());
            throw new Exception(ex);
        }
        // Event types not listed above are left to the base class.
        return super.after(evtCtx);
    }

    private Vector provisionRoles(EventContext evtCtx) throws Exception
    {
        User subject = ((UserEvent) evtCtx.getEvent()).getUser();

        // sync enabled attribute
        try
        {
            // Copies the enabled state into eTCustomField02 and saves it; any failure here is only
            // logged, so role provisioning below still runs.
            String enabledValue = subject.getAttribute("%ENABLED_STATE%");
            logDebugMessage("setting Account Suspend to: " + enabledValue, true);
            subject.setAttribute("eTCustomField02", enabledValue);
            subject.modifyObject();
        }
        catch (Exception ex)
        {
            logDebugMessage("Set Account Suspend generated exception: " + ex.getMessage() + " in event " + evtCtx.getEventName(), true);
        }

        String addRoles = (String) evtCtx.getSessionAttribute(ProvRolesEventListener.ADD_ROLES);
        String removeRoles = (String) evtCtx.getSessionAttribute(ProvRolesEventListener.REMOVE_ROLES);
        logger.debug("addRoles=" + addRoles);
        logger.debug("removeRoles=" + removeRoles);

        // compute allocation policy
        Hashtable props = providerAccessor.getEnvironmentSettingsProvider().getEnvironmentUserDefinedPropertiesDefinition().getUserProperties();
        String condAttrProp = (String) props.get(ProvRolesEventListener.CONDITION_ATTRIBUTES);
        if (condAttrProp != null)
        {
            Vector condAttr = stringToVector(condAttrProp);
            // The user is looked up again with the condition attributes requested, so their values
            // can be read from subject2 for matching.
            User subject2 = providerAccessor.getUserProvider().findUser(subject.getUniqueName(), condAttr.elements());
            // Policies are numbered from 1 and read until the first missing number, so a gap ends
            // the scan; at most 999 are read.
            for (int i = 1; i < 1000; i++)
            {
                String policyProp = (String) props.get(ProvRolesEventListener.POLICY_PREFIX + i);
                if (policyProp == null)
                    break; // no more policies
                Vector policy = stringToVector(policyProp);
                // A policy lists one pattern per condition attribute in the same order and ends
                // with the role name, so "Sales*|*Manager|SalesMgr" fits two condition attributes
                // with its three elements.
                if (policy.size() != condAttr.size() + 1)
                {
                    logErrorMessage("Allocation policy " + i + " has incorrect number of elements.", false);
                }
                else
                {
                    // Patterns are checked in order and the first mismatch leaves this loop, so
                    // the last element is reached only when every pattern matches; with dept
                    // "SalesEast" and title "Area Manager" the example policy adds "SalesMgr".
                    for (int c = 0; c < policy.size(); c++)
                    {
                        if (c == policy.size() - 1)
                        {
                            String roleName = (String) policy.get(c);
                            if (addRoles == null)
                            {
                                addRoles = roleName;
                            }
                            else
                            {
                                // Policy roles are appended after any roles that came from the
                                // session list.
                                addRoles = addRoles + "," + roleName;
                            }
                        }
                        else
                        {
                            String attr = (String) condAttr.get(c);
                            String pattern = (String) policy.get(c);
                            String value = subject2.getAttribute(attr);
                            if (!match(pattern, value))
                            {
                                break;
                            }
                        }
                    }
                }
            }
        }

        logger.debug("addRoles=" + addRoles);
        logger.debug("removeRoles=" + removeRoles);

        // set up provRoles
        ProvRolesHelper provRoles = new ProvRolesHelper(subject.getImsDirectory());
        provRoles.setUser(subject.getFriendlyName());
        // Additions are queued before removals; both lists go to the helper and take effect at
        // commit.
        if (addRoles != null)
        {
            StringTokenizer tok = new StringTokenizer(addRoles, ",");
            while (tok.hasMoreTokens())
            {
                String role = tok.nextToken();
                logger.debug("adding role " + role);
                provRoles.addRole(role);
            }
        }
        if (removeRoles != null)
        {
            StringTokenizer tok = new StringTokenizer(removeRoles, ",");
            while (tok.hasMoreTokens())
            {
                String role = tok.nextToken();
                logger.debug("removing role " + role);
                provRoles.removeRole(role);
            }
        }
        // The returned vector holds the commit's results, which callers attach to the event as
        // status details.
        Vector retval = provRoles.commit(((IMSEvent) evtCtx.getEvent()).getEventId());
        logger.debug("commit changes");
        return retval;
    }

    /**
     * Converts a string of the form A|B|C into a Vector containging A, B and C
     * 
     * @param s
     * @return the vector
     */
    private Vector stringToVector(String s)
    {
        Vector v = new Vector();
        // StringTokenizer skips empty tokens, so "a||b" gives two elements and an empty string
        // gives none, which matters for the policy length check above.
        StringTokenizer t = new StringTokenizer(s, "|");
        while (t.hasMoreTokens())
        {
            v.add(t.nextToken());
        }
        return v;
    }

    /**
     * Matches a value against a pattern where "*" at the start, the end or both means ends-with,
     * starts-with or contains; any other pattern must equal the value exactly.
     */
    private boolean match(String pattern, String value)
    {
        // A missing or empty pattern, or a lone "*", matches anything, even a missing value.
        if (pattern == null || pattern.equals("") || pattern.equals("*"))
        {
            return true;
        }
        else if (value == null)
        {
            // A missing attribute value fails every other pattern.
            return false;
        }
        else if (pattern.startsWith("*") && pattern.endsWith("*"))
        {
            // "*Sales*" strips both stars and matches any value containing "Sales".
            String subpattern = pattern.substring(1, pattern.length() - 1);
            return value.indexOf(subpattern) != -1;
        }
        else if (pattern.endsWith("*"))
        {
            // "Sales*" matches "SalesEast" but not "EastSales".
            String subpattern = pattern.substring(0, pattern.length() - 1);
            return value.startsWith(subpattern);
        }
        else if (pattern.startsWith("*"))
        {
            String subpattern = pattern.substring(1, pattern.length());
            return value.endsWith(subpattern);
        }
        else
        {
            return pattern.equals(value);
        }
    }
}
