/*
 * Holds string constants naming individual events, grouped by area: provisioning roles, accounts,
 * provisioning policies, endpoint groups and provisioning activity. A class that implements the
 * interface can use the names unqualified. Each value is a plain identifier ending in "Event".
 */
package com.talbevel.ims.events;

/**
 * Constants representing the names for individual events. 
 */
public interface eTrustAdminEventName
{       
    // Provisioning Role related 
    public final static String CREATEPROVISIONINGROLEEVENT = "CreateProvisioningRoleEvent"; //add
    public final static String MODIFYPROVISIONINGROLEEVENT = "ModifyProvisioningRoleEvent"; //modify
    public final static String DELETEPROVISIONINGROLEEVENT = "DeleteProvisioningRoleEvent"; //delete
    public final static String VIEWPROVISIONINGROLEEVENT = "ViewProvisioningRoleEvent"; //view
    public final static String ASSIGNPROVISIONINGROLEEVENT = "AssignProvisioningRoleEvent"; //assign
    public final static String REVOKEPROVISIONINGROLEEVENT="RevokeProvisioningRoleEvent"; //revoke
    /**
     * Revoking a whole account, or a single account attribute, is named here beside the role
     * events rather than with the account names below.
     */
    public final static String REVOKEACCOUNTEVENT="RevokeAccountEvent"; //revoke account
    public final static String REVOKEACCOUNTATTRIBUTEEVENT="RevokeAccountAttributeEvent"; //revoke account attribute
    public final static String ADDGRANTORONPROVISIONINGROLEEVENT="AddGrantorOnProvisioningRoleEvent"; //addgrantor
    public final static String REMOVEGRANTORONPROVISIONINGROLEEVENT="RemoveGrantorOnProvisioningRoleEvent"; //remove grantor
    public final static String SYNCHRONIZEATTRIBUTESWITHACCOUNTSEVENT = "SynchronizeAttributesWithAccountsEvent"; //synchronize attribute w/accounts
    /**
     * This name and the next form a pair for adding and deleting accounts while a user's
     * provisioning roles are synchronized.
     */
    public final static String SYNCHRONIZEUSERPROVISONINGROLESADDACCOUNTSEVENT = "SynchronizeUserProvisioningRolesAddAccountsEvent"; // synch user prov. roles add accounts
    public final static String SYNCHRONIZEUSERPROVISONINGROLESDELETEACCOUNTSEVENT = "SynchronizeUserProvisioningRolesDeleteAccountsEvent"; // synch user prov. roles delete accounts
    
    // Endpoint related
    public final static String CREATEACCOUNTEVENT="CreateAccountEvent";
    /**
     * As with the create name just above, each account value is its constant's words joined in
     * camel case.
     */
    public final static String DELETEACCOUNTEVENT="DeleteAccountEvent";
    public final static String MODIFYACCOUNTEVENT="ModifyAccountEvent";
    public final static String VIEWACCOUNTEVENT="ViewAccountEvent";
    public final static String UNASSIGNACCOUNTEVENT="UnassignAccountEvent";
    public final static String ASSIGNACCOUNTEVENT="AssignAccountEvent";
    public final static String MOVEACCOUNTEVENT="MoveAccountEvent";

    // Provisioning Policy related         
    public final static String CREATEPROVISIONINGPOLICYEVENT = "CreateProvisioningPolicyEvent"; //add
    public final static String MODIFYPROVISIONINGPOLICYEVENT = "ModifyProvisioningPolicyEvent"; //modify
    public final static String DELETEPROVISIONINGPOLICYEVENT = "DeleteProvisioningPolicyEvent"; //delete
    public final static String VIEWPROVISIONINGPOLICYEVENT = "ViewProvisioningPolicyEvent"; //view                        

    /**
     * These two names sit outside the create, modify, delete and view sets and cover accumulated
     * roles and role-owner policies.
     */
    public final static String ACCUMULATEDPROVISIONINGROLESEVENT = "AccumulatedProvisioningRolesEvent";
    public final static String PROVISIONINGROLESOWNERPOLICIESEVENT = "ProvisioningRolesOwnerPoliciesEvent";

    /**
     * Nesting one provisioning role in another uses this add name and the matching remove name
     * below it.
     */
    public final static String ADDPROVISIONINGROLE_TO_PROVISIONINGROLEEVENT = "AddProvisioningRoleToProvisioningRoleEvent"; //add 
    public final static String REMOVEPROVISIONINGROLE_FROM_PROVISIONINGROLEEVENT = "RemoveProvisioningRoleFromProvisioningRoleEvent"; //remove 

    /**
     * Endpoint group names follow the same create, view, modify and delete pattern as the role and
     * policy names.
     */
    public final static String CREATEENDPOINTGROUPEVENT = "CreateEndpointGroupEvent"; //add endpoint group
    public final static String VIEWENDPOINTGROUPEVENT = "ViewEndpointGroupEvent"; //view endpoint group
    public final static String MODIFYENDPOINTGROUPEVENT = "ModifyEndpointGroupEvent"; //modify endpoint group
    public final static String DELETEENDPOINTGROUPEVENT = "DeleteEndpointGroupEvent"; //delete endpoint group

    // Provisioning activity related
    public final static String MANUALPROVISIONINGACTIVITYEVENT = "ManualProvisioningActivityEvent"; 
    /**
     * Retry is grouped with the manual activity name above it under provisioning activity.
     */
    public final static String PROVISIONINGRETRYEVENT = "ProvisioningRetryEvent"; 
}
