/*
 * Works out which password policy objects a tab should show for the current task, and returns them
 * from search. search first fails with user message 4200 when the provider reports no policy
 * support. It then takes one of four paths: a blank new policy for a create with CreateNew set,
 * the subject's own policy, a new copy of the subject's policy when CreateCopy is set, or the
 * provider's full policy list. Both flags count as on when they equal "1" or, ignoring case,
 * "true". The task and its environment are read through the inherited _taskSession field.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.ScreenHandlerContext;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.PasswordPolicy;
import com.talbevel.llsdk6.imsapi.metadata.PasswordPolicyRegEx;
import com.talbevel.llsdk6.imsapi.provider.PasswordPolicyProvider;
import com.talbevel.llsdk6.imsapi.type.ActionType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class PasswordPolicySearchHandler extends SearchHandlerBase {

    private static final long serialVersionUID = 929987890128872351L;

    public void initialize(ScreenHandlerContext screenHandlerContext) throws Exception {
        super.initialize(screenHandlerContext);
    }

    public boolean isSearchPermitted() { return false; }

    /**
     * Returns a Vector on the create and subject paths, but returns whatever getPasswordPolicies
     * gives on the search path. For example, action CREATE with CreateNew "TRUE" yields one blank
     * policy, and an update with a subject key and no CreateCopy yields only the subject's policy.
     */
    public Object search(HashMap searchCriteria) throws Exception {
        TheContainer.logDebugMessage("Entering search for PasswordPolicySearchHandler");

        Vector   searchResults        = new Vector();
        PasswordPolicy  passwordPolicy = null;

        PasswordPolicyProvider pp = InternalServiceAccessor.getPasswordPolicyProvider(_taskSession.getIMSEnvironment());

        // This check comes before every path, so no branch uses a provider that lacks policy
        // support; the error carries message code 4200 with an empty parameter array.
        if(!pp.passwordPoliciesSupported())
        {
            // Need to throw an exception
            IMSException imsEx = new IMSException();
            TheContainer.logErrorMessage("Password Policies are not supported.  No %PASSWORD_DATA% attribute has been configured.");
            Object[] params = {};
            imsEx.addUserMessage("4200", params);
            throw imsEx;
        }

        // If the action is CREATE, check to see if createNew is set
        // if it is, then create a new policy object and return it
        if (_taskSession.getTask().getActionType() == ActionType.CREATE)
        {
            String createNew = (String) searchCriteria.get("CreateNew");

            // Calling equals on the literals keeps a missing key (null) from throwing, so an
            // absent flag counts as off.
            if("1".equals(createNew) || "true".equalsIgnoreCase(createNew))
            {
                TheContainer.logDebugMessage("PasswordPolicySearchHandler: CREATECOPY is not set - creating one. ");

                // The blank policy is returned at once, so a subject key or CreateCopy flag is
                // ignored on this path.
                passwordPolicy = pp.createPasswordPolicy("", "", true);
                searchResults.add(passwordPolicy);

                return searchResults;
            }
        }

        // Reached on a create without CreateNew, or on any other action.
        if (TabHandlerHelper.containsSubjectKey(searchCriteria))
        {
            TheContainer.logDebugMessage("PasswordPolicySearchHandler: Action is not create, but subject is set returning task");

            passwordPolicy = getPasswordPolicyFromSubject(searchCriteria);

            // If SubjectKey key is set, and create copy is not set, and action is create...
            // something is wrong
            String createCopy = (String) searchCriteria.get("CreateCopy");
            // A create that has a subject but CreateCopy off fails with message 5100, which names
            // the task by its friendly name; any other action returns the subject's policy
            // unchanged.
            if ( !"1".equals(createCopy) && !"true".equalsIgnoreCase(createCopy)) {
                if (_taskSession.getTask().getActionType() == ActionType.CREATE)
                {
                    TheContainer.logErrorMessage("Subject is set on a create without a copy");
                    // Throw an exception
                    IMSException imsEx = new IMSException();
                    Object[] params = { _taskSession.getTask().getFriendlyName() };
                    imsEx.addUserMessage("5100", params);
                    throw imsEx;
                }
                searchResults.add(passwordPolicy);

            } else {
            // add the policy as new
                PasswordPolicy newPasswordPolicy = (PasswordPolicy)passwordPolicy.createCopyAsNew();
                if(newPasswordPolicy.isSiteMinderPasswordPolicy())
                {
                    Vector regularExpressions = passwordPolicy.getRegularExpressions();
                    Iterator iter = regularExpressions.iterator();
                    while(iter.hasNext())
                    {
                        PasswordPolicyRegEx regex = (PasswordPolicyRegEx)iter.next();
                        newPasswordPolicy.createRegularExpression(regex.getFriendlyName(),regex.getRegularExpression(),regex.isNoMatch());
                    }
                }
                searchResults.add(newPasswordPolicy);
            }

            return searchResults;
		} else {
            TheContainer.logDebugMessage("AdminRoleSearchHandler: The subject is not set .... "
                        + " will be searching");

            // With no subject key, searchCriteria plays no part in what is returned.
            return pp.getPasswordPolicies();
		}
    }

    /**
     * Returns null when the subject's managed object is missing or is not a PasswordPolicy,
     * because instanceof is false for null.
     */
    private PasswordPolicy getPasswordPolicyFromSubject(HashMap searchCriteria) throws Exception {
        PasswordPolicy pp = null;
        ManagedObject mo = getManagedObjectFromSubject(searchCriteria);
        if (mo instanceof PasswordPolicy)
            pp = (PasswordPolicy)mo;
        return pp;
    }
}
