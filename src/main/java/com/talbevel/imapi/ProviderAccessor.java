package com.talbevel.imapi;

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

import java.io.Serializable;

/**
 * Interface for classes that provide a mechanism to access the providers for the API. Classes
 * extending IMContext will get this anyway, but if other context classes extend ProviderAccessor, subclasses
 * of those will automatically get the providers without duplicating the methods of IMContext. All objects extending
 * ProviderAccessor should take care to reset provider references on deserialization, else they will be in
 * an invalid state.
 */
public interface ProviderAccessor extends Serializable
{

   /**
    * Every getter declares Exception, so obtaining a provider can fail and callers must handle it.
    * Because the interface is Serializable, implementations must re-establish their provider
    * references after deserialization, or they are left invalid.
    */
   public AccessRoleProvider getAccessRoleProvider() throws Exception;
   public AccessTaskProvider getAccessTaskProvider() throws Exception;
   public AdminRoleProvider getAdminRoleProvider() throws Exception;
   public AdminTaskProvider getAdminTaskProvider() throws Exception;
   public SecurityProvider getSecurityProvider() throws Exception;
   public GroupProvider getGroupProvider() throws Exception;
   public OrganizationProvider getOrganizationProvider() throws Exception;
   public UserProvider getUserProvider() throws Exception;
   public TabDefinitionProvider getTabDefinitionProvider() throws Exception;
   public AccessControlProvider getAccessControlProvider() throws Exception;
   public EnvironmentSettingsProvider getEnvironmentSettingsProvider() throws Exception;
   public ProvisioningPolicyProvider getProvisioningPolicyProvider() throws Exception;
   public ProvisioningRoleProvider getProvisioningRoleProvider() throws Exception;
   public SynchronizationProvider getSynchronizationProvider() throws Exception;
   /**
    * This is the only getter that takes an argument. The provider returned depends on the
    * ObjectType passed.
    */
   public ManagedObjectProvider getManagedObjectProvider(ObjectType type) throws Exception;
   public RelationshipProvider getRelationshipProvider() throws Exception;
   public AnalyticsEngineProvider getAnalyticsEngineProvider() throws Exception;

}
