/*
 * Declares one environment as ImsApi returns it: its names and aliases, access domain, base URL,
 * version, job timeout, linked data, the user and provisioning directories, and accessors for its
 * providers. Generic access keyed by ObjectType goes through getManagedObjectProvider,
 * getAttributeDetails, getExtendedAttributeProvider and the administerable and ownable checks.
 * Typed getters cover the fixed providers. Both the setters and modifyObject declare
 * SmApiException.
 */
package com.talbevel.llsdk6.imsapi;

import java.net.URL;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.plugin.PluginManager;
import com.talbevel.llsdk6.imsapi.policy.ApprovalPolicy;
import com.talbevel.llsdk6.imsapi.provider.AccessRoleProvider;
import com.talbevel.llsdk6.imsapi.provider.AccessTaskProvider;
import com.talbevel.llsdk6.imsapi.provider.AdminRoleProvider;
import com.talbevel.llsdk6.imsapi.provider.AdminTaskProvider;
import com.talbevel.llsdk6.imsapi.provider.ApprovalPolicyProvider;
import com.talbevel.llsdk6.imsapi.provider.BusinessPolicySetProvider;
import com.talbevel.llsdk6.imsapi.provider.CertificationPolicyProvider;
import com.talbevel.llsdk6.imsapi.provider.EnvironmentSettingsProvider;
import com.talbevel.llsdk6.imsapi.provider.ExtendedAttributeProvider;
import com.talbevel.llsdk6.imsapi.provider.ManagedObjectProvider;
import com.talbevel.llsdk6.imsapi.provider.PasswordPolicyProvider;
import com.talbevel.llsdk6.imsapi.provider.ProvisioningRoleProvider;
import com.talbevel.llsdk6.imsapi.provider.ScreenDefinitionProvider;
import com.talbevel.llsdk6.imsapi.provider.ScreenProvider;
import com.talbevel.llsdk6.imsapi.provider.SecurityProvider;
import com.talbevel.llsdk6.imsapi.provider.SynchronizationProvider;
import com.talbevel.llsdk6.imsapi.provider.TabDefinitionProvider;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.utility.VersionInfo;
import com.talbevel.sdk.apiutil.SmApiException;

/**
 * An identity manager environment: its directories, settings, providers and public alias.
 */
public interface ImsEnvironment {

    String getUniqueName();

    String getFriendlyName();

    String getAlias();

    String getPublicAlias();

    String getAccessDomain();

    URL getBaseURL();

    /**
     * Unlike their getters, setBaseURL and setEnvironmentVersion declare SmApiException, so a
     * rejected value is reported through that exception. The version is set as a String but read
     * back as a VersionInfo.
     */
    void setBaseURL(URL baseURL) throws SmApiException;

    VersionInfo getVersion();

    void setEnvironmentVersion(String version) throws SmApiException;

    int getJobTimeout();

    void modifyObject() throws SmApiException;

    /**
     * Reading takes a name, but writing takes only the dictionary. The PropertyDict itself must
     * therefore carry whatever identifies it when it is stored.
     */
    PropertyDict getLinkedDataDict(String name) throws SmApiException;

    void setLinkedDataDict(PropertyDict dict) throws SmApiException;

    /**
     * Two separate directories. The provisioning one is typed as ImsDirectory here even though a
     * ProvisioningDirectory subtype exists, so callers that need that type must cast.
     */
    ImsDirectory getImsDirectory() throws SmApiException;

    ImsDirectory getProvisioningDirectory() throws SmApiException;

    Organization getRootOrganization() throws SmApiException;

    User getPublicUser() throws SmApiException;

    /**
     * Raw Enumeration of the attributes to load, so the element type is not checked at compile
     * time.
     */
    User getPublicUser(Enumeration attributes) throws SmApiException;

    PluginManager getPluginManager();

    List<ApprovalPolicy> getEventWorkflowApprovalPolicies(String eventName) throws SmApiException;

    /** The attribute details (AttributeDetails) of the objects of the type. */
    Vector getAttributeDetails(ObjectType type) throws SmApiException;

    /**
     * Neither check declares an exception. They pair with the Administerable and Ownable
     * interfaces for objects of the given type.
     */
    boolean isAdministerable(ObjectType type);

    boolean isOwnable(ObjectType type);

    /** The provider of the objects of the type, null when the environment has none. */
    ManagedObjectProvider<? extends ManagedObject> getManagedObjectProvider(ObjectType type) throws SmApiException;

    /**
     * Keyed by both the object type and the attribute name, so each extended attribute can have
     * its own provider.
     */
    ExtendedAttributeProvider getExtendedAttributeProvider(ObjectType type, String attributeName) throws SmApiException;

    EnvironmentSettingsProvider getEnvironmentSettingsProvider();

    AccessRoleProvider getAccessRoleProvider();

    AccessTaskProvider getAccessTaskProvider();

    AdminRoleProvider getAdminRoleProvider();

    AdminTaskProvider getAdminTaskProvider();

    /**
     * Not every provider getter declares SmApiException. The approval policy, business policy set,
     * provisioning role, screen, screen definition, synchronization and tab definition getters do.
     * The settings, access role and task, admin role and task, certification policy, password
     * policy and security getters do not.
     */
    ApprovalPolicyProvider getApprovalPolicyProvider() throws SmApiException;

    BusinessPolicySetProvider getBusinessPolicySetProvider() throws SmApiException;

    CertificationPolicyProvider getCertificationPolicyProvider();

    PasswordPolicyProvider getPasswordPolicyProvider();

    ProvisioningRoleProvider getProvisioningRoleProvider() throws SmApiException;

    ScreenProvider getScreenProvider() throws SmApiException;

    ScreenDefinitionProvider getScreenDefinitionProvider() throws SmApiException;

    SecurityProvider getSecurityProvider();

    SynchronizationProvider getSynchronizationProvider() throws SmApiException;

    TabDefinitionProvider getTabDefinitionProvider() throws SmApiException;
}
