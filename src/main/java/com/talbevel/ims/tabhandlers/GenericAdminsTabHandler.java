/*
 * Reads and writes the administrator settings of the task session's subject: the admin-assignable
 * flag, the admin add and remove change actions, and its admin policies. getRawData flattens the
 * current, added and removed policies into a map keyed "Policy.<modKey><index>.<action>", with
 * marshalled XML wrapped in CDATA sections. updateRawData turns incoming filter data into a
 * RawDataCollection through TabHandlerHelper, applies the flag and change actions, then creates
 * policies from the "add" group and removes matching existing policies for the "remove" group.
 * Failures while creating or removing a policy are recorded on the task session as
 * TaskErrorObjects and processing continues. initialize records an error when the environment
 * cannot administer the subject's type, and still delegates to the superclass.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.TabHandlerContext;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.DataNotFoundException;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.ims.exception.InvalidActionException;
import com.talbevel.ims.exception.TabDataNotFoundException;
import com.talbevel.ims.exception.TabNotFoundException;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.abstractinterface.Administerable;
import com.talbevel.llsdk6.imsapi.abstractinterface.ChangeActionable;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.collections.ChangeActionCollection;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.policy.AdminPolicy;
import com.talbevel.llsdk6.imsapi.policy.Policy;
import com.talbevel.llsdk6.imsapi.policy.rule.ScopeRule;
import com.talbevel.llsdk6.imsapi.policy.rule.TriggerRule;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.ChangeRuleType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsimpl.securityengine.ParsedRuleCache;
import com.talbevel.sdk.apiutil.SmApiException;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Vector;

/**
 *
 * Tab handler for editing the administrators (admin policies and admin change actions) of a managed
 * object that implements the Administerable interface.
 *
 */
public class GenericAdminsTabHandler
        extends AbstractPolicyMarkerTabHandler {
    private static final long serialVersionUID = 6028737873771863064L;
    /**
     * Action name returned by getPolicyAction; it is the key suffix for each policy's member rule
     * in both getRawData and updateRawData.
     */
    private static final String       ADMIN               = "Admin";

    /**
     * ADMINMANAGEADMINS, ADDCHANGE and REMOVECHANGE are top-level raw data keys, while USER,
     * MANAGEMEMBERS and MANAGEADMINS are the action suffixes of the per-policy
     * "Policy.<modKey><index>.<action>" entries.
     */
    public static final String ADMINMANAGEADMINS = "AdminsManageAdmins";
    public static final String ADDCHANGE = "AddChange";
    public static final String REMOVECHANGE = "RemoveChange";
    public static final String USER = "User";
    public static final String MANAGEMEMBERS = "ManageMembers";
    public static final String MANAGEADMINS = "ManageAdmins";

    /**
     * A subject that is not Administerable yields an empty Vector instead of null, so callers can
     * iterate the result without a check.
     */
    protected Vector getObjectPolicies() throws SmApiException {
        Vector policies;
        if ( _taskSession.getSubject() instanceof Administerable ) {
            policies = ((Administerable)_taskSession.getSubject()).getAdminPolicies();
        } else {
            policies = new Vector();
        }
        return policies;
    }

    /**
     * Casts the subject without a type check, so this requires an Administerable subject.
     */
    protected Vector getObjects( AttributeRightsCollection attributeRightsCollection ) throws SmApiException {
        return ((Administerable)_taskSession.getSubject()).getAdministrators(attributeRightsCollection);
    }

    protected String getPolicyAction() {
        return ADMIN;
    }

    /**
     * In updateRawData the first argument is the Admin rule and the second the User scope rule,
     * and the two flags come from the ManageMembers and ManageAdmins entries in that order.
     */
    protected com.talbevel.llsdk6.imsapi.policy.Policy createObjectPolicy( String memberRuleXML, String userScopeRuleXML,
                                                                    boolean assignable, boolean adminassignable,
                                                                    boolean validate ) throws SmApiException, ParseException {
        Administerable administered = (Administerable)_taskSession.getSubject();
        return administered.createAdminPolicy(memberRuleXML, userScopeRuleXML, assignable, adminassignable, validate);
    }

    /**
     * Only a subject that is not assignable is changed: all of its admin policies are cleared and
     * admin assignability is switched off. An assignable subject passes through untouched.
     */
    public void dataValidate() throws Exception {
        Administerable administered = (Administerable)_taskSession.getSubject();

        if ( !administered.isAssignable() ) {
            administered.clearAdminPolicies();

            administered.setAdminAssignable(false);

            ChangeActionable changeActionable = (ChangeActionable) administered;

            changeActionable.getChangeActions(ChangeRuleType.MEMBER_ADD);
            changeActionable.getChangeActions(ChangeRuleType.MEMBER_REMOVE);

            changeActionable.getChangeActions(ChangeRuleType.ADMIN_ADD);
            changeActionable.getChangeActions(ChangeRuleType.ADMIN_REMOVE);

            // there is nothing left to do if not user assignable - so just return
            return;
        }
    }

    /**
     * An empty map is a no-op. Otherwise the steps run in a fixed order: admin-assignable flag,
     * remove change actions, add change actions, policies to add, and finally policies to remove.
     */
    public void updateRawData( HashMap filterData ) throws TabNotFoundException, TabDataNotFoundException, DataNotFoundException,
            InvalidActionException, Exception {
        RawData data;

        if ( filterData.isEmpty() )
           return;

        RawDataCollection collection = TabHandlerHelper.buildRawDataCollection( filterData);
        Administerable admined = (Administerable)_taskSession.getSubject();

        // "1" or "True" in any letter case sets the flag, and any other value clears it. When the
        // key is absent the current setting is left as it is.
        data = collection.getSpecificParameter(ADMINMANAGEADMINS);
        if ( data != null ) {
            if ( data.getValue().equalsIgnoreCase("1") || data.getValue().equalsIgnoreCase("True") ) {
                admined.setAdminAssignable(true);
            } else {
                admined.setAdminAssignable(false);
            }
        }

        // The raw value is passed on as the change action XML for ADMIN_REMOVE. Nothing happens
        // unless the key is present, and the same holds for ADMIN_ADD below.
        data = collection.getSpecificParameter(REMOVECHANGE);
        if ( data != null ) {
            ((ChangeActionable)admined).setChangeActions(ChangeRuleType.ADMIN_REMOVE, data.getValue(), true);
        }

        data = collection.getSpecificParameter(ADDCHANGE);
        if ( data != null ) {
            ((ChangeActionable)admined).setChangeActions( ChangeRuleType.ADMIN_ADD, data.getValue(), true );
        }

        Vector addPolicies = collection.getDataByModKey("add");
        int numAdds = collection.getMaxIndexForModKey("add");

        if ( !addPolicies.isEmpty() ) {
            String[] userDatas;
            String[] adminDatas;
            boolean[] manageMembersDatas;
            boolean[] manageAdminsDatas;
            int maxIdx=0;
            int idx;
            String action;
            String value;

            if ( numAdds > addPolicies.size() ) numAdds = addPolicies.size();

            // The arrays are sized by the number of entries but indexed by each entry's own policy
            // index. For example, two policies with four entries each give 8 entries, so indexes 0
            // and 1 fit. Each index must therefore stay below the entry count of the group.
            userDatas = new String[addPolicies.size()];
            adminDatas = new String[addPolicies.size()];
            manageMembersDatas = new boolean[addPolicies.size()];
            manageAdminsDatas = new boolean[addPolicies.size()];

            for ( int index=0; index<addPolicies.size(); index++ ) {
                data = (RawData)addPolicies.elementAt(index);

                action = data.getAction();
                value = data.getValue();
                idx = data.getIndex();

                // An empty or missing User value records error 6304 and leaves that slot null. The
                // policy at that index is still attempted in the creation loop below.
                if ( action.equals(USER) ) {
                    if ( value == null || value.length() == 0 ) {
                        TheContainer.logErrorMessage("Unable to create admin policy, as there is no user scope specified ");
                        Object[] params = { _taskSession.getSubject().getObjectType().getDisplayName(), getPolicyAction(), admined.getFriendlyName() };
                        _taskSession.addErrorObject( new TaskErrorObject( "6304", params, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName ));
                        continue;
                    }
                    userDatas[idx] = value;
                } else if ( action.equals(getPolicyAction()) ) {
                    adminDatas[idx] = value;
                } else if ( action.equals(MANAGEMEMBERS) ) {
                    // Flags with no entry stay false, because new boolean arrays start out false.
                    manageMembersDatas[idx] = TabHandlerHelper.toBoolean(value);
                } else if ( action.equals(MANAGEADMINS) ) {
                    manageAdminsDatas[idx] = TabHandlerHelper.toBoolean(value);
                }

                // maxIdx starts at 0, so the creation loop always runs for index 0 even when every
                // entry has index 0.
                if ( idx > maxIdx )
                    maxIdx = idx;
            }

            // One policy is built for each index from 0 to maxIdx, with validation on. An index
            // that has no entries is passed nulls and false flags. Any exception records error
            // 6303 and moves on to the next index, so one bad policy does not stop the others.
            for ( int j=0; j<=maxIdx; j++ ) {
               Policy policy;
                try {
                    policy = createObjectPolicy(adminDatas[j], userDatas[j], manageMembersDatas[j], manageAdminsDatas[j], true);
                    addPolicy(policy);
                TheContainer.logInfoMessage("Successfully created admin policy for "+adminDatas[j]+" on role " 
		    + admined.getFriendlyName());
                } catch( Exception ex ) {
                    TheContainer.logErrorMessage("Unable to createAdminPolicy - the xml did not validate");
                    Object[] params = { _taskSession.getSubject().getObjectType().getDisplayName(), getPolicyAction(), admined.getFriendlyName() };
                    _taskSession.addErrorObject( new TaskErrorObject( "6303", params, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName ));
                }
            }
        }

        // Removal requests use the same index-grouped layout as additions, with one set of User,
        // Admin, ManageMembers and ManageAdmins entries for each index.
        Vector removePolicies = collection.getDataByModKey("remove");
        int numRemoves = collection.getMaxIndexForModKey("remove");
        int idx;
        String action,value;

        if ( !removePolicies.isEmpty() ) {
            String[] userDatas;
            String[] adminDatas;
            int maxIdx=0;
            boolean[] manageMembersDatas;
            boolean[] manageAdminsDatas;


            if ( numRemoves > removePolicies.size() ) numRemoves = removePolicies.size();

            userDatas = new String[removePolicies.size()];
            adminDatas = new String[removePolicies.size()];
            manageMembersDatas = new boolean[removePolicies.size()];
            manageAdminsDatas = new boolean[removePolicies.size()];

            for ( int index=0; index<removePolicies.size(); index++ ) {
                data = (RawData)removePolicies.elementAt(index);

                action = data.getAction();
                value = data.getValue();
                idx = data.getIndex();

                if ( action.equals(USER ) ) {
                    if ( value == null || value.length() == 0 ) {
                        TheContainer.logErrorMessage("Unable to remove admin policy, as there is no user scope specified ");
                        Object[] params = { _taskSession.getSubject().getObjectType().getDisplayName(), getPolicyAction(), admined.getFriendlyName() };
                        _taskSession.addErrorObject( new TaskErrorObject( "6304", params, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName ));
                        continue;
                    }
                    userDatas[idx] = value;
                } else if ( action.equals(ADMIN) ) {
                    adminDatas[idx] = value;
                } else if ( action.equals(MANAGEMEMBERS) ) {
                    manageMembersDatas[idx] = TabHandlerHelper.toBoolean(value);
                } else if ( action.equals(MANAGEADMINS) ) {
                    manageAdminsDatas[idx] = TabHandlerHelper.toBoolean(value);
                }

                if ( idx > maxIdx )
                    maxIdx = idx;
            }

            // For each requested index, the subject's current admin policies are scanned afresh,
            // so a policy removed for an earlier index is not matched again.
            for ( int j=0; j<=maxIdx; j++ ) {
                try {
                    Vector policies = admined.getAdminPolicies();

                    // remove the first existing policy whose flags, user scope and member rule all match
                    for(int i=0 ; i<policies.size(); i++) {
                        AdminPolicy policy = (AdminPolicy)policies.get(i);

                        boolean adminManage = policy.getAdminManagementFlag();
                        boolean userManage = policy.getMemberManagementFlag();
                        if (adminManage != manageAdminsDatas[j])
                            continue;
                        if (userManage != manageMembersDatas[j])
                            continue;
                        // With no User value both strings stay "", so the user scope is not
                        // compared. With a value, the stored scope and the requested one are each
                        // marshalled, the requested one after parsing through ParsedRuleCache, and
                        // they must produce identical XML.
                        String userScopeXml = "";
                        String userScopeXml2 = "";
                        if (userDatas[j] != null && userDatas[j].length() > 0) {
                            ScopeRule scopeRule = policy.getUserScopeRule();
                            userScopeXml = scopeRule != null ? scopeRule.marshall() : "";
                            ScopeRule userScope2 = ParsedRuleCache.getScopeRule(userDatas[j]);
                            userScopeXml2 = userScope2 != null ? userScope2.marshall() : "";
                        }
                        if (!userScopeXml.equals(userScopeXml2))
                            continue;
                        String memberXml = "";
                        String memberXml2 = "";
                        // An index with no Admin entry leaves adminDatas[j] null, so this call
                        // throws and the catch below reports error 6302 for that index.
                        if (adminDatas[j].length() > 0) {
                            TriggerRule memberRule = policy.getTriggerRule();
                            memberXml = memberRule != null ? memberRule.marshall() : "";
                            TriggerRule memberRule2 = ParsedRuleCache.getMemberRule(adminDatas[j]);
                            memberXml2 = memberRule2 != null ? memberRule2.marshall() : "";
                        }
                        if (!memberXml.equals(memberXml2))
                            continue;

                        // The break limits removal to the first matching policy, so duplicates
                        // matching the same request stay in place.
                        removePolicy(policy);
                        break;
                    }

                     // This message is logged whether or not any policy matched.
                     TheContainer.logInfoMessage("Successfully removed admin policy for "+adminDatas[j]+" on role " 
		    + admined.getFriendlyName());
                } catch( Exception ex ) {
                    TheContainer.logErrorMessage("Unable to remove AdminPolicy - the xml did not validate");
                    Object[] params = { _taskSession.getSubject().getObjectType().getDisplayName(), getPolicyAction(), admined.getFriendlyName() };
                    _taskSession.addErrorObject( new TaskErrorObject( "6302", params, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, _tagName ));
                }
            }
            return;
        }
    }

    /**
     * Produces the map that updateRawData reads: the admin-assignable flag as "1" or "0" and each
     * change action collection in a CDATA section. Policies are then written under three mod keys,
     * "currentvalue" for the subject's policies and "add" and "remove" for the pending changes.
     */
    public HashMap getRawData() throws Exception {
        HashMap data = new HashMap();

        Administerable admined = (Administerable)_taskSession.getTSContext().getSubject();

        if ( admined.isAdminAssignable() ) {
            data.put(ADMINMANAGEADMINS, "1");
        } else {
            data.put(ADMINMANAGEADMINS, "0");
        }

        ChangeActionCollection action = ((ChangeActionable)admined).getChangeActions( ChangeRuleType.ADMIN_ADD );
        // A change type with no collection gets no key, so a reader must treat the key as
        // optional.
        if ( action != null ) {
            // Collection is already serialized to XML - whole fragment needs to be CDATA sectionED
            data.put(ADDCHANGE, "<![CDATA["+action.marshall()+"]]>");
        }

        action = ((ChangeActionable)admined).getChangeActions( ChangeRuleType.ADMIN_REMOVE );
        if ( action != null ) {
            // Collection is already serialized to XML - whole fragment needs to be CDATA sectionED
            data.put(REMOVECHANGE, "<![CDATA["+action.marshall()+"]]>");
        }

        Vector policies = admined.getAdminPolicies();
        getRawDataForModKey( policies, data, "currentvalue" );

        policies = getAddedPolicies();
        getRawDataForModKey( policies, data, "add" );

        policies = getRemovedPolicies();
        getRawDataForModKey( policies, data, "remove" );

        return data;
    }

    /**
     * Writes one group of keys per policy, using its position in the Vector as the index. For
     * example, the first added policy writes "Policy.add0.Admin", "Policy.add0.ManageMembers",
     * "Policy.add0.ManageAdmins" and, when present, "Policy.add0.User".
     */
    private void getRawDataForModKey( Vector policies, HashMap data, String modKey ) throws Exception {
       AdminPolicy policy;

        for( int i=0; i<policies.size(); i++ ) {
            policy = (AdminPolicy)policies.elementAt(i);

            // The trigger rule is marshalled unconditionally, so every policy passed in must have
            // one.
            data.put("Policy."+modKey+i+"."+getPolicyAction(), "<![CDATA["+policy.getTriggerRule().marshall()+"]]>");

            if ( policy.getMemberManagementFlag() ) {
                data.put("Policy."+modKey+i+"."+MANAGEMEMBERS, "1");
            } else {
                data.put("Policy."+modKey+i+"."+MANAGEMEMBERS, "0");
            }

            if ( policy.getAdminManagementFlag() ) {
                data.put("Policy."+modKey+i+"."+MANAGEADMINS, "1");
            } else {
                data.put("Policy."+modKey+i+"."+MANAGEADMINS, "0");
            }

            // The User entry is written only when the policy has a user scope rule.
            if ( policy.getUserScopeRule() != null ) {
                data.put("Policy."+modKey+i+"."+USER,"<![CDATA["+policy.getUserScopeRule().marshall()+"]]>");
            }
        }
    }

    /**
     * An object type the environment cannot administer gets error 6308, carrying the type's
     * display name, added to the session. Initialization still continues into the superclass
     * rather than stopping.
     */
    public void initialize( TabHandlerContext context ) throws Exception {
        ManagedObject mo = context.getTaskSession().getSubject();
        ObjectType ot = mo.getObjectType();
        ImsEnvironment env = mo.getImsEnvironment();
        if (!env.isAdministerable(ot))
        {
            context.getTaskSession().addErrorObjects(
                    TaskErrorObject.createTaskErrorObjects(
                            new IMSException("6308", new Object[]{ot.getDisplayName()}),
                            context.getTaskFriendlyName(),
                            ProcessStep.UNKNOWN,
                            ErrorLevel.ERROR,
                            context.getTabTag()));
        }

        super.initialize(context);
    }

    /**
     * Identifies this handler's changes as CHANGE_ADMINS actions.
     */
    protected ActionType getActionType() {
        return ActionType.CHANGE_ADMINS;
    }
}
