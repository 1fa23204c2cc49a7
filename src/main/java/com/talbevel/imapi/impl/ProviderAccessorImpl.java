package com.talbevel.imapi.impl;

import com.talbevel.imapi.ProviderAccessor;
import com.talbevel.ims.analytics.AnalyticsEngineProviderFactory;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.llsdk6.imsapi.analytics.provider.AnalyticsEngineProvider;
import com.talbevel.llsdk6.imsapi.provider.AccessControlProvider;
import com.talbevel.llsdk6.imsapi.provider.AccessRoleProvider;
import com.talbevel.llsdk6.imsapi.provider.AccessTaskProvider;
import com.talbevel.llsdk6.imsapi.provider.AdminRoleProvider;
import com.talbevel.llsdk6.imsapi.provider.AdminTaskProvider;
import com.talbevel.llsdk6.imsapi.provider.EnvironmentSettingsProvider;
import com.talbevel.llsdk6.imsapi.provider.GroupProvider;
import com.talbevel.llsdk6.imsapi.provider.ManagedObjectProvider;
import com.talbevel.llsdk6.imsapi.provider.OrganizationProvider;
import com.talbevel.llsdk6.imsapi.provider.ProvisioningPolicyProvider;
import com.talbevel.llsdk6.imsapi.provider.ProvisioningRoleProvider;
import com.talbevel.llsdk6.imsapi.provider.RelationshipProvider;
import com.talbevel.llsdk6.imsapi.provider.SecurityProvider;
import com.talbevel.llsdk6.imsapi.provider.SynchronizationProvider;
import com.talbevel.llsdk6.imsapi.provider.TabDefinitionProvider;
import com.talbevel.llsdk6.imsapi.provider.UserProvider;
import com.talbevel.llsdk6.imsapi.type.ObjectType;

/**
 * Every getter looks up its provider on each call using envUniqueName. Nothing is cached, so
 * providers reflect the environment at call time.
 */
public class ProviderAccessorImpl implements ProviderAccessor {


  private static final long             serialVersionUID = 3087490803748595266L;
  /**
   * Null when built with the no-arg constructor. The value is passed as is to every environment
   * lookup.
   */
  protected String envUniqueName = null;

  /**
   * Default no-arg constructor, envUniqueName will be null.
   */
  public ProviderAccessorImpl() {
  }
  
  
  /**
   * Constructor to specify an environment to link to.
   * 
   * @param envUniqueName name of environment
   */
  public ProviderAccessorImpl(String envUniqueName) {
    this.envUniqueName = envUniqueName;
  }


  /**
   * Returns the AccessRoleProvider for the current environment.
   *
   * @return AccessRoleProvider.
   * @throws Exception if an exception is thrown.
   */
  public AccessRoleProvider getAccessRoleProvider() throws Exception {
    // The direct accessor lookups below all key on envUniqueName.
    return InternalServiceAccessor.getAccessRoleProvider(envUniqueName);
  }

  /**
   * Returns the AccessTaskProvider for current environment.
   *
   * @return AccessTaskProvider.
   * @throws Exception if an exception is thrown.
   */
  public AccessTaskProvider getAccessTaskProvider() throws Exception {
    return InternalServiceAccessor.getAccessTaskProvider(envUniqueName);
  }

  /**
   * Returns the AdminRoleProvider for current environment.
   *
   * @return AdminRoleProvider.
   * @throws Exception if an exception is thrown.
   */
  public AdminRoleProvider getAdminRoleProvider() throws Exception {
    return InternalServiceAccessor.getAdminRoleProvider(envUniqueName);
  }

  /**
   * Returns the AdminTaskProvider for current environment.
   *
   * @return AdminTaskProvider.
   * @throws Exception if an exception is thrown.
   */
  public AdminTaskProvider getAdminTaskProvider() throws Exception {
    return InternalServiceAccessor.getAdminTaskProvider(envUniqueName);
  }

  /**
   * Returns the SecurityProvider for current environment.
   *
   * @return SecurityProvider.
   * @throws Exception if an exception is thrown.
   */
  public SecurityProvider getSecurityProvider() throws Exception {
    return InternalServiceAccessor.getSecurityProvider(envUniqueName);
  }

  /**
   * Returns the GroupProvider for current environment.
   *
   * @return GroupProvider.
   * @throws Exception if an exception is thrown.
   */
  public GroupProvider getGroupProvider() throws Exception {
    return InternalServiceAccessor.getGroupProvider(envUniqueName);
  }

  /**
   * Returns the OrganizationProvider for current environment.
   *
   * @return OrganizationProvider.
   * @throws Exception if an exception is thrown.
   */
  public OrganizationProvider getOrganizationProvider() throws Exception {
    // The organization provider comes from getOrgProvider, whose name differs from the public
    // getter.
    return InternalServiceAccessor.getOrgProvider(envUniqueName);
  }

  /**
   * Returns the UserProvider for current environment.
   *
   * @return UserProvider.
   * @throws Exception if an exception is thrown.
   */
  public UserProvider getUserProvider() throws Exception {
    return InternalServiceAccessor.getUserProvider(envUniqueName);
  }

  /**
   * Returns the TabDefinitionProvider for current environment.
   *
   * @return TabDefinitionProvider.
   * @throws Exception if an exception is thrown.
   */
  public TabDefinitionProvider getTabDefinitionProvider() throws Exception {
    return InternalServiceAccessor.getTabDefinitionProvider(envUniqueName);
  }

  /**
   * Returns the AccessControlProvider.
   *
   * @return AccessControlProvider.
   * @throws Exception if an exception is thrown.
   */
  public AccessControlProvider getAccessControlProvider() throws Exception {
    // This is the only lookup here that takes no environment name.
    return InternalServiceAccessor.getAccessControlProvider();
  }
 
  /**
   * Returns the EnvironmentSettingsProvider for current environment.
   *
   * @return EnvironmentSettingsProvider.
   * @throws Exception if an exception is thrown.
   */
  public EnvironmentSettingsProvider getEnvironmentSettingsProvider() throws Exception {
    // From here on, providers come from the resolved environment object rather than from a direct
    // accessor method.
    return InternalServiceAccessor.getImsEnvironment(envUniqueName).getEnvironmentSettingsProvider();
  }

  /**
   * Returns the ProvisioningPolicyProvider for current environment.
   *
   * @return ProvisioningPolicyProvider.
   * @throws Exception if an exception is thrown.
   */
  public ProvisioningPolicyProvider getProvisioningPolicyProvider() throws Exception {
    // The provisioning policy provider is the managed object provider for type "ACCOUNT TEMPLATE",
    // cast. A provider of another class would throw ClassCastException.
    return (ProvisioningPolicyProvider) InternalServiceAccessor.getImsEnvironment(envUniqueName).getManagedObjectProvider(ObjectType.fromString("ACCOUNT TEMPLATE"));
  }
  
  /**
   * Returns the ProvisioningRoleProvider for current environment.
   *
   * @return ProvisioningRoleProvider.
   * @throws Exception if an exception is thrown.
   */
  public ProvisioningRoleProvider getProvisioningRoleProvider() throws Exception {
    return InternalServiceAccessor.getImsEnvironment(envUniqueName).getProvisioningRoleProvider();
  }
  /**
   * Returns the SynchronizationProvider for current environment.
   *
   * @return SynchronizationProvider.
   * @throws Exception if an exception is thrown.
   */
  public SynchronizationProvider getSynchronizationProvider() throws Exception {
    return InternalServiceAccessor.getImsEnvironment(envUniqueName).getSynchronizationProvider();
  }

  /**
   * Return the ManagedObjectProvider for current environment based on ObjectType
   *
   * @return ManagedObjectProvider.
   * @throws Exception if an exception is thrown.
   */
  public ManagedObjectProvider getManagedObjectProvider(ObjectType type) throws Exception {
    // The type is passed unchanged to the environment.
    return InternalServiceAccessor.getImsEnvironment(envUniqueName).getManagedObjectProvider(type);   
  }
  

  @Override
  public RelationshipProvider getRelationshipProvider() throws Exception {
    // Always returns null, so callers must handle a null provider.
    return null;
  }    
    
  @Override
  public AnalyticsEngineProvider getAnalyticsEngineProvider() throws Exception {
    // The factory builds the analytics provider from the environment on each call.
    return AnalyticsEngineProviderFactory.getProvider(InternalServiceAccessor.getImsEnvironment(envUniqueName));
  }

}
