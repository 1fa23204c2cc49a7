package com.talbevel.imapi;

import com.talbevel.llsdk6.imsapi.ImsEnvironment;

import java.util.List;

/**
 * Defines an interface that a plugin can implement to return a list of workflow email policies to be added
 * into the email notification task. This interface should be used carefully and not overused,
 * as usage of this interface may break the user interface into multiple pages.
 *
 */
public interface WorkflowEmailPluginInterface 
{
    /**
     * Key identifying the workflow email policy plugin.
     */    
    public static final String PLUGIN_KEY = "WorkflowEmailPolicyPlugin";

    /**
     * Returns a list of Workflow email policy names for notification.
     * These names should be presented in the "Many-To-Many" list.
     * @param ie ImsEnvironment object
     * @param objectType Object type
     * @return List of Workflow email policy names for notification
     */
    public List<String> getWorkflowEmailPolicyNames(ImsEnvironment ie, String objectType);
    
    /**
     * Returns a list of Workflow email policy names for notification.
     * These names should be presented in the "Many-To-Many" list.
     * @param ie ImsEnvironment object
     * @param objectType Object type
     * @param includeInactive true: if the inactive email policies should be dispalyed as well
     * @return List of Workflow email policy names for notification
     */
    public List<String> getWorkflowEmailPolicyNames(ImsEnvironment ie, String objectType, boolean includeInactive);
    
    /**
     *  @param ctx WorkflowContext object
     *  @param list List of recipients
     *  @param parsedSubject String presenting email subject
     *  @param parsedBody String presenting email body
     *  @return If message has been sent successfully
     */
    public boolean sendWorkflowEmail(WorkflowContext ctx, List list, String parsedSubject, String parsedBody);
}
