/*
 * Declares read access to an environment's settings, grouped by area into definition objects.
 * These cover audit, email, user-defined properties, org selector, provisioning, task persistence,
 * theme, user console, web service, workflow and workflow delegation. Raw Vectors list the task
 * handler, event listener, participant resolver, notification rule and logical attribute handler
 * definitions. Only two methods write: createLAHDefinition creates a logical attribute handler
 * definition, and setDefinition stores properties under a definition name. Every method can throw
 * SmApiException.
 */
package com.talbevel.llsdk6.imsapi.provider;

import com.talbevel.llsdk6.imsapi.metadata.AuditDefinition;
import com.talbevel.llsdk6.imsapi.metadata.AuthModulePropertiesDefinition;
import com.talbevel.llsdk6.imsapi.metadata.EmailDefinition;
import com.talbevel.llsdk6.imsapi.metadata.EnvironmentUserDefinedPropertiesDefinition;
import com.talbevel.llsdk6.imsapi.metadata.LogicalAttributeHandlerDefinition;
import com.talbevel.llsdk6.imsapi.metadata.OrgSelectorDefinition;
import com.talbevel.llsdk6.imsapi.metadata.ProvisioningDefinition;
import com.talbevel.llsdk6.imsapi.metadata.TaskPersistenceDefinition;
import com.talbevel.llsdk6.imsapi.metadata.ThemeDefinition;
import com.talbevel.llsdk6.imsapi.metadata.UserConsoleDefinition;
import com.talbevel.llsdk6.imsapi.metadata.WebServiceDefinition;
import com.talbevel.llsdk6.imsapi.metadata.WorkflowDefinition;
import com.talbevel.llsdk6.imsapi.metadata.WorkflowDelegationDefinition;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.sdk.apiutil.SmApiException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Provides the settings of an environment.
 */
public interface EnvironmentSettingsProvider {

    /**
     * Each getter in this group takes no arguments and returns one definition object for its area.
     */
    public AuditDefinition getAuditDefinition() throws SmApiException;

    public EmailDefinition getEmailDefinition() throws SmApiException;

    public EnvironmentUserDefinedPropertiesDefinition getEnvironmentUserDefinedPropertiesDefinition() throws SmApiException;

    public OrgSelectorDefinition getOrgSelectorDefinition() throws SmApiException;

    public ProvisioningDefinition getProvisioningDefinition() throws SmApiException;

    public TaskPersistenceDefinition getTaskPersistenceDefinition() throws SmApiException;

    public ThemeDefinition getThemeDefinition() throws SmApiException;

    public UserConsoleDefinition getUserConsoleDefinition() throws SmApiException;

    public WebServiceDefinition getWebServiceDefinition() throws SmApiException;

    public WorkflowDefinition getWorkflowDefinition() throws SmApiException;

    public WorkflowDelegationDefinition getWorkflowDelegationDefinition() throws SmApiException;

    /**
     * The list getters return raw Vectors, so callers must cast the elements themselves.
     */
    public Vector getTaskHandlerDefinitions() throws SmApiException;

    public Vector getEventListenerDefinitions() throws SmApiException;

    public Vector getParticipantResolverDefinitions() throws SmApiException;

    public Vector getNotificationRuleDefinitions() throws SmApiException;

    public Vector getLogicalAttributeHandlerDefinitions() throws SmApiException;

    /**
     * Looks up a single logical attribute handler definition by name, as an alternative to
     * scanning the full list.
     */
    public LogicalAttributeHandlerDefinition getLogicalAttributeHandlerDefinition(String name) throws SmApiException;

    /**
     * Takes the handler's name, friendly name, class name and object type, a Vector of logical
     * attributes, and two Hashtables, one for physical attributes and one for user properties.
     */
    public LogicalAttributeHandlerDefinition createLAHDefinition(String name, String friendlyName, String className, ObjectType objectType,
            Vector logicalAttributes, Hashtable physicalAttributes, Hashtable userProperties) throws SmApiException;

    /**
     * Keyed by a module code rather than a name.
     */
    public AuthModulePropertiesDefinition getAuthModulePropertiesDefinition(String moduleCode) throws SmApiException;

    /**
     * Stores the properties of the named settings definition.
     */
    public void setDefinition(String name, Properties properties) throws SmApiException;
}
