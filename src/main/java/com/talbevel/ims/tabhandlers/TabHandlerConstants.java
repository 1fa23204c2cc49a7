package com.talbevel.ims.tabhandlers;

/**
 * list of constants that is used by all the handlers
 */
public class TabHandlerConstants
{
   
   /**
    * All the field associated with a screen will be the name of the
    * Property that holds the ScreenDefinition
    */
   public static final String SCREENDEFINITION = "ListScreen";

   /**
    * All the field associated with a Search screen will be the name of the
    * Property that holds the ScreenDefinition
    */
   public static final String SEARCHSCREEN = "SearchScreen";
   
   
   /**
    * The separator - "."
    */
   public final static String SEPARATOR = ".";

   
   /**
    * Add identifier for these types of fields
    */
   public final static String ADDITIONS = "additions";

   /**
    * Delete identifier for these types of fields
    */
   public final static String DELETIONS = "deletions";
   
   
   public final static String TASK_ACTION                     = "Action";
   
   public final static String TASK_ACTION_APPROVE             = "Approve";
   public final static String TASK_ACTION_CREATE              = "Create";
   public final static String TASK_ACTION_MODIFY              = "Modify";
   public static final String TASK_ACTION_VIEW                = "VIEW";
   public final static String TASK_ACTION_DELETE              = "Delete";   
   public final static String TASK_ACTION_MULTIMODIFY         = "MultiModify";
   public static final String TASK_ACTION_SELFMODIFY          = "SelfModify";
   public static final String TASK_ACTION_SELFVIEW            = "SelfView";
   
   public final static String TASK_CARDINALITY                = "Cardinality";

   /**
    * Values for the TASK_CARDINALITY property.
    */
   public final static String TASK_CARDINALITY_ONE            = "ONE";
   public final static String TASK_CARDINALITY_MULTIPLE       = "N";

   public final static String TASK_OBJECTTYPE                 = "ObjectType";

   /**
    * Object type names also prefix search screen names: "Org" + "SearchScreen" gives
    * ORGSEARCHSCREEN, which is the name that getSearchHandler(objectType) builds in
    * TabHandlerBase.
    */
   public final static String TASK_OBJECTTYPE_USER            = "User";
   public final static String TASK_OBJECTTYPE_GROUP           = "Group";
   public final static String TASK_OBJECTTYPE_ORG             = "Org";
   public final static String TASK_OBJECTTYPE_ADMINTASK       = "AdminTask";

   /**
    * String flags. The subscribing config checks in TabHandlerBase compare against the literal
    * "1", which equals ONE.
    */
   public final static String ONE                             = "1";
   public final static String ZERO                            = "0";
   public final static String TRUE                            = "True";    

   /**
    * Joins raw data key segments in TabHandlerBase, for example "roles.currentvalue0.id". It has
    * the same value as SEPARATOR.
    */
   public final static String SEP                             = ".";
   public final static String INDEX                           = "index";
                                                        
   public final static String CONFIG                          = "Config";
   /**
    * In update maps, these four are followed by a zero-based index: "remove0", "add1", and
    * "identify2" paired with "modify2". Indices are read until the first gap after 0.
    */
   public final static String ADD                             = "add";
   public final static String REMOVE                          = "remove";
   public final static String MODIFY                          = "modify";
   public final static String IDENTIFY                        = "identify";
   /**
    * Prefix for list items in keys produced by getRawData; the item index follows, as in
    * "currentvalue0".
    */
   public final static String CURRENTVALUE                    = "currentvalue";
   public final static String MULTIVALUESEP                   = "|";

   /**
    * Same string as CONFIG.
    */
   public final static String EVENTCONFIG                     = "Config";
   public final static String EVENT                           = "Event";
   public final static String NAME                            = "Name";
   public final static String TAG                             = "Tag";
   public final static String WORKFLOW                        = "Workflow";
   
   /**
    * Both values equal an object type name plus SEARCHSCREEN.
    */
   public static final String ORGSEARCHSCREEN                 = "OrgSearchScreen";
   public static final String GROUPSEARCHSCREEN               = "GroupSearchScreen";
   
   // Administrative Task Properties
   public static final String DEFAULTORG                      = "DefaultOrganization";
   
   // Workflow Properties
   public static final String PARTICIPANT_POLICY              = "pp";
   public static final String REQUEST_KEY                     = "requestKey";
   public static final String RESOLVER_NAME                   = "resolverName";
   public static final String RESOLVER_DATA                   = "rd";
   public static final String APPROVAL_TASK_NAME              = "aprovalTaskName";
   public static final String EMAIL_POLICY_NAME               = "emailPolicyName";

      
   /**
    * XML CDATA delimiters. Text placed between them must not contain "]]>", because that sequence
    * ends the section.
    */
   public static final String CDATA_START                     = "<![CDATA[";
   public static final String CDATA_END                       = "]]>";
   
   /** 
    *  Provisioning specific constants begin
    */
   
   /**
    * Suffix added to property name for roles and actions combined together
    */
   public static final String ROLEACTIONS                     = "roleactions"; //$NON-NLS-1$
   /**
    * roleactions param prefixed with string 'approve' 
    */
   public static final String APPROVE_ROLEACTIONS             = "approveactions";
   /**
    *  roleactions param prefixed with string 'reject'
    */
   public static final String REJECT_ROLEACTIONS              = "rejectactions"; 
   /**
    * Provisioning roles and actions resource name
    */
   public static final String PROV_ROLES_RESOURCE_NAME       = "ProvisioningRolesActions";
   /**
    * role/action time out value property
    */
   
   public static final String TIMEOUT_VALUE                   = "timeout";
   /**
    * role/action required time out value
    */
   public static final String TIMEOUT_REQUIRED                = "requiredTimeout";
   /**
    * role/action  approval mode property
    */
   public static final String APPROVAL_MODE                    = "aprovalMode";
   /**
    * role/action approval subset mode property
    */
   public static final String APPROVAL_SUBSET_MODE            = "aprovalSubsetMode";
   /**
    * role/action approval consultation property
    */
   public static final String APPROVAL_CONSULTATION           = "approvalConsultation";
   
   /**
    * Provisioning contants end 
    */
   
   
   public static final String UNIQUENAME="UniqueName";
   public static final String FRIENDLYNAME="FriendlyName";
}
