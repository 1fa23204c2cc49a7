/*
 * Holds the string names of event types as public constants, plus a helper that derives the same
 * kind of short name from a class. Each value is a simple name with no package, so a name built by
 * getName from a class with a matching simple name equals the constant exactly: GENERICAUDITEVENT
 * and getName(GenericAuditEvent.class) both give "GenericAuditEvent". The class keeps no state and
 * has no instance methods, so every member is used without creating an object.
 */
package com.talbevel.imapi;

/**
 * Event names
 */
public class IMEventName
{

    /**
     * Every constant is a static final String set to a literal, so it is a compile-time constant
     * whose value is copied into each class that uses it; changing a value here only takes effect
     * in those classes once they are recompiled. The order of declarations carries no meaning.
     */
    public static final String MODIFYACCESSROLEEVENT = "ModifyAccessRoleEvent";
    public static final String MODIFYGROUPEVENT = "ModifyGroupEvent";
    public static final String DELETEUSEREVENT = "DeleteUserEvent";
    public static final String CREATEACCESSROLEEVENT = "CreateAccessRoleEvent";
    /**
     * The four external task names differ only in one word: "User", "Group", "Org" and "Empty".
     * The organization variant is spelled "Org" here but "Organization" in names such as
     * ModifyOrganizationEvent, and the values are matched as exact strings.
     */
    public static final String EXTERNALTASKUSEREVENT = "ExternalTaskUserEvent";
    public static final String MODIFYORGANIZATIONEVENT = "ModifyOrganizationEvent";
    public static final String DELETEGROUPEVENT = "DeleteGroupEvent";
    public static final String ADDGROUPADMINEVENT = "AddGroupAdminEvent";
    public static final String REMOVEGRANTORONADMINROLEEVENT = "RemoveGrantorOnAdminRoleEvent";
    public static final String ASSIGNADMINROLEEVENT = "AssignAdminRoleEvent";
    public static final String REMOVEGRANTORONGROUPEVENT = "RemoveGrantorOnGroupEvent";
    public static final String CREATEGROUPEVENT = "CreateGroupEvent";
    public static final String REMOVEGROUPADMINEVENT = "RemoveGroupAdminEvent";
    public static final String REMOVEGRANTORONACCESSROLEEVENT = "RemoveGrantorOnAccessRoleEvent";
    public static final String FORGOTTENPASSWORDEVENT = "ForgottenPasswordEvent";
    /**
     * The three forgotten-password audit values all begin with "ForgottenPasswordAuditEvent", so a
     * prefix test on that string matches all three, while an equals test picks exactly one.
     */
    public static final String FORGOTTENPASSWORDAUDITEVENT = "ForgottenPasswordAuditEvent";
    public static final String FORGOTTENPASSWORDAUDITEVENTQNAINITIATED = "ForgottenPasswordAuditEventQnAInitiated";
    public static final String FORGOTTENPASSWORDAUDITEVENTQNALOCKED = "ForgottenPasswordAuditEventQnALocked";
    public static final String FORGOTTENUSERIDEVENT = "ForgottenUserIDEvent";
    /**
     * This value equals getName(GenericAuditEvent.class), because GenericAuditEvent sits in this
     * package and getName drops the "com.talbevel.imapi." prefix.
     */
    public static final String GENERICAUDITEVENT = "GenericAuditEvent";
    public static final String ADDTOGROUPEVENT = "AddToGroupEvent";
    public static final String ENABLEUSEREVENT = "EnableUserEvent";
    public static final String DISABLEUSEREVENT = "DisableUserEvent";
    public static final String DELETEADMINTASKEVENT = "DeleteAdminTaskEvent";
    public static final String DELETELAHDEFINITIONEVENT = "DeleteLAHDefinitionEvent";
    public static final String DELETEPASSWORDPOLICYEVENT = "DeletePasswordPolicyEvent";
    public static final String DELETECERTIFICATIONPOLICYEVENT = "DeleteCertificationPolicyEvent";
    public static final String MODIFYUSEREVENT = "ModifyUserEvent";
    public static final String ADDGRANTORONADMINROLEEVENT = "AddGrantorOnAdminRoleEvent";
    public static final String DELETEORGANIZATIONEVENT = "DeleteOrganizationEvent";
    public static final String DELETEADMINROLEEVENT = "DeleteAdminRoleEvent";
    public static final String EXTERNALTASKGROUPEVENT = "ExternalTaskGroupEvent";
    public static final String MODIFYADMINTASKEVENT = "ModifyAdminTaskEvent";
    public static final String MODIFYLAHDEFINITIONEVENT = "ModifyLAHDefinitionEvent";
    public static final String MODIFYPASSWORDPOLICYEVENT = "ModifyPasswordPolicyEvent";
    public static final String MODIFYCERTIFICATIONPOLICYEVENT = "ModifyCertificationPolicyEvent";
    public static final String REVOKEADMINROLEEVENT = "RevokeAdminRoleEvent";
    public static final String SELFREGISTERUSEREVENT = "SelfRegisterUserEvent";
    public static final String REVOKEACCESSROLEEVENT = "RevokeAccessRoleEvent";
    public static final String REMOVEGRANTORONPROVISIONINGROLEEVENT = "RemoveGrantorOnProvisioningRoleEvent";
    public static final String REVOKEPROVISIONINGROLEEVENT = "RevokeProvisioningRoleEvent";
    public static final String EXTERNALTASKORGEVENT = "ExternalTaskOrgEvent";
    public static final String MODIFYADMINROLEEVENT = "ModifyAdminRoleEvent";
    /**
     * The four identity policy set names differ only in the leading verb: Modify, Create, Delete
     * and View.
     */
    public static final String MODIFYIDENTITYPOLICYSETEVENT = "ModifyIdentityPolicySetEvent";
    public static final String CREATEIDENTITYPOLICYSETEVENT = "CreateIdentityPolicySetEvent";
    public static final String DELETEIDENTITYPOLICYSETEVENT = "DeleteIdentityPolicySetEvent";
    public static final String VIEWIDENTITYPOLICYSETEVENT = "ViewIdentityPolicySetEvent";
    public static final String DELETEACCESSTASKEVENT = "DeleteAccessTaskEvent";
    public static final String REMOVEFROMGROUPEVENT = "RemoveFromGroupEvent";
    public static final String EXTERNALTASKEMPTYEVENT = "ExternalTaskEmptyEvent";
    public static final String CREATEADMINTASKEVENT = "CreateAdminTaskEvent";
    public static final String CREATELAHDEFINITIONEVENT = "CreateLAHDefinitionEvent";
    public static final String CREATEPASSWORDPOLICYEVENT = "CreatePasswordPolicyEvent";
    public static final String CREATECERTIFICATIONPOLICYEVENT = "CreateCertificationPolicyEvent";
    public static final String ADDGRANTORONACCESSROLEEVENT = "AddGrantorOnAccessRoleEvent";
    public static final String ASSIGNACCESSROLEEVENT = "AssignAccessRoleEvent";
    public static final String CREATEUSEREVENT = "CreateUserEvent";
    public static final String RESETPASSWORDEVENT = "ResetPasswordEvent";
    public static final String DELETEACCESSROLEEVENT = "DeleteAccessRoleEvent";
    public static final String MODIFYACCESSTASKEVENT = "ModifyAccessTaskEvent";
    public static final String CREATEADMINROLEEVENT = "CreateAdminRoleEvent";
    public static final String CREATEACCESSTASKEVENT = "CreateAccessTaskEvent";
    public static final String CREATEORGANIZATIONEVENT = "CreateOrganizationEvent";
    public static final String ADDGROUPTOGROUPEVENT = "AddGroupToGroupEvent";
    public static final String ADDGROUPADMINGROUPEVENT = "AddGroupAdminGroupEvent";
    public static final String REMOVEGROUPFROMGROUPEVENT = "RemoveGroupFromGroupEvent";
    public static final String REMOVEGROUPADMINGROUPEVENT = "RemoveGroupAdminGroupEvent";
    public static final String SYNCHRONIZEUSEREVENT = "SynchronizeUserEvent";
    public static final String VIEWUSEREVENT = "ViewUserEvent";
    public static final String VIEWGROUPEVENT = "ViewGroupEvent";
    public static final String VIEWORGANIZATIONEVENT = "ViewOrganizationEvent";
    public static final String VIEWACCESSROLEEVENT = "ViewAccessRoleEvent";
    public static final String VIEWACCESSTASKEVENT = "ViewAccessTaskEvent";
    public static final String VIEWADMINROLEEVENT = "ViewAdminRoleEvent";
    public static final String VIEWADMINTASKEVENT = "ViewAdminTaskEvent";
    public static final String VIEWLAHDEFINITIONEVENT = "ViewLAHDefinitionEvent";
    public static final String SETPRIMARYOBJECTAUDITEVENT = "SetPrimaryObjectAuditEvent";
    public static final String VIEWPASSWORDPOLICYEVENT = "ViewPasswordPolicyEvent";
    public static final String VIEWCERTIFICATIONPOLICYEVENT = "ViewCertificationPolicyEvent";
    /**
     * The four certification status values share the prefix "CertificationStatus" and end in a
     * different state word each.
     */
    public static final String CERTIFICATIONSTATUSREQUIRESCERTIFICATIONEVENT = "CertificationStatusRequiresCertificationEvent";
    public static final String CERTIFICATIONSTATUSINCERTIFICATIONEVENT = "CertificationStatusInCertificationEvent";
    public static final String CERTIFICATIONSTATUSNOTCERTIFIEDEVENT = "CertificationStatusNotCertifiedEvent";
    public static final String CERTIFICATIONSTATUSCERTIFIEDEVENT = "CertificationStatusCertifiedEvent";
    /**
     * These five notification values share the prefix "Certification" and the suffix
     * "NotificationEvent".
     */
    public static final String CERTIFICATIONREQUIREDNOTIFICATIONEVENT = "CertificationRequiredNotificationEvent";
    public static final String CERTIFICATIONREQUIREDREMINDERNOTIFICATIONEVENT = "CertificationRequiredReminderNotificationEvent";
    public static final String CERTIFICATIONREQUIREDFINALREMINDERNOTIFICATIONEVENT = "CertificationRequiredFinalReminderNotificationEvent";
    public static final String CERTIFICATIONNONCERTIFIEDACTIONPENDINGNOTIFICATIONEVENT = "CertificationNonCertifiedActionPendingNotificationEvent";
    public static final String CERTIFICATIONNONCERTIFIEDACTIONCOMPLETEDNOTIFICATIONEVENT = "CertificationNonCertifiedActionCompletedNotificationEvent";
	public static final String CERTIFYROLEEVENT = "CertifyRoleEvent";
	public static final String USERATTRIBUTEADDVALUEEVENT = "UserAttributeAddValueEvent";
    public static final String USERATTRIBUTEREMOVEVALUEEVENT = "UserAttributeRemoveValueEvent";
    public static final String CREATEPROVISIONINGUSERNOTIFICATIONEVENT = "CreateProvisioningUserNotificationEvent";

    /**
     * The create, modify and delete values here all end in "ProvisioningUserAuditEvent", unlike
     * the create value above, which ends in "NotificationEvent".
     */
    public static final String CREATEPROVISIONINGUSERAUDITEVENT = "CreateProvisioningUserAuditEvent";
    public static final String MODIFYPROVISIONINGUSERAUDITEVENT = "ModifyProvisioningUserAuditEvent";
    public static final String DELETEPROVISIONINGUSERAUDITEVENT = "DeleteProvisioningUserAuditEvent";

    public static final String CAPTURESNAPSHOTEVENT = "CaptureSnapshotEvent";

    /**
     * These constant names separate words with underscores, but their values keep the joined style
     * of the others, such as "DeleteDelegationEvent".
     */
    public static final String DELETE_DELEGATION_EVENT = "DeleteDelegationEvent";
    public static final String MODIFY_DELEGATION_EVENT = "ModifyDelegationEvent";
    
    public static final String MODIFY_SUBMIT_WFACTION_BUTTONS_EVENT = "ModifySubmitWFActionButtonsEvent";

    // Explore and Correlate
    public static final String EXPLOREANDCORRELATEEVENT = "ExploreAndCorrelateEvent";
    public static final String ONBOARDACCOUNTSEVENT = "OnboardAccountsEvent";
    /**
     * The constant's name and value differ: REPORTINSTANCEEVENT holds "ReportingInstanceEvent", so
     * a comparison must use this constant and not a string spelled after the constant's name.
     */
    public static final String REPORTINSTANCEEVENT = "ReportingInstanceEvent";

    // Feed objects
    public static final String FEEDOBJECTSEVENT = "FeedObjectsEvent";

    // Reset PIN
    public static final String RESETPINEVENT = "ResetPinEvent";
    
    public static final String CHANGESERVICEGLOBALCONFEVENT = "ChangeServiceGlobalConfEvent";
    
    public static final String GLOBALPROXYEVENT = "GlobalProxyEvent";
    
    public static final String SMSCONFIGURATIONEVENT = "SmsConfigurationEvent";
    
    /**
     * Strips the package from a class name. For example, "com.talbevel.imapi.GenericAuditEvent"
     * becomes "GenericAuditEvent". A null clazz throws NullPointerException.
     */
    public static String getName(Class clazz)
    {
        // Class.getName gives the binary name, so a class nested as Inner inside Outer keeps its
        // '$' separator and comes out of this method as "Outer$Inner".
        String name = clazz.getName();
        // lastIndexOf finds only the final dot, so every package segment is removed together: for
        // "com.talbevel.imapi.GenericAuditEvent" p is 18 and substring(19) gives
        // "GenericAuditEvent".
        int p = name.lastIndexOf('.');
        // A class in the default package has no dot, so lastIndexOf returns -1 and the full name
        // is returned unchanged.
        if ( p != -1 )
        {
            name = name.substring(p+1);
        }
        // For an array class getName returns a descriptor such as "[Ljava.lang.String;", so the
        // result here would be "String;".
        return name;
    }
}
