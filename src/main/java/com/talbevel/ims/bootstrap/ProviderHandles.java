package com.talbevel.ims.bootstrap;

import com.talbevel.llsdk6.imsapi.provider.AccessRoleProvider;
import com.talbevel.llsdk6.imsapi.provider.AccessTaskProvider;
import com.talbevel.llsdk6.imsapi.provider.AdminRoleProvider;
import com.talbevel.llsdk6.imsapi.provider.AdminTaskProvider;
import com.talbevel.llsdk6.imsapi.provider.GroupProvider;
import com.talbevel.llsdk6.imsapi.provider.OptionListProvider;
import com.talbevel.llsdk6.imsapi.provider.OrganizationProvider;
import com.talbevel.llsdk6.imsapi.provider.SecurityProvider;
import com.talbevel.llsdk6.imsapi.provider.UserProvider;

/**
 * Groups the providers of one environment, identified by imsEnvOID. No argument is checked, so any
 * provider may be null.
 */
public class ProviderHandles {

	/**
	 * There is no setter, so this is fixed at construction unless a subclass assigns it.
	 */
	protected String imsEnvOID = null;
	
	private AccessRoleProvider accessRoleProvider;
	private AccessTaskProvider accessTaskProvider;
	private AdminRoleProvider adminRoleProvider;
	private AdminTaskProvider adminTaskProvider;
	private SecurityProvider securityProvider;
	
	private GroupProvider groupProvider = null;
	private OrganizationProvider orgProvider = null;
	private UserProvider userProvider = null;
	private OptionListProvider optionListProvider = null;
	
	/**
	 * Stores every argument exactly as given, including nulls.
	 */
	public ProviderHandles(String imsEnvOID,
			AccessRoleProvider accessRoleProvider,
			AccessTaskProvider accessTaskProvider,
			AdminRoleProvider adminRoleProvider,
			AdminTaskProvider adminTaskProvider,
			SecurityProvider securityProvider,
			GroupProvider groupProvider,
			OrganizationProvider orgProvider,
			UserProvider userProvider,
			OptionListProvider optionListProvider) {
		super();
		this.imsEnvOID = imsEnvOID;
		this.accessRoleProvider = accessRoleProvider;
		this.accessTaskProvider = accessTaskProvider;
		this.adminRoleProvider = adminRoleProvider;
		this.adminTaskProvider = adminTaskProvider;
		this.securityProvider = securityProvider;
		this.groupProvider = groupProvider;
		this.orgProvider = orgProvider;
		this.userProvider = userProvider;
		this.optionListProvider = optionListProvider;
	}
	/**
	 * @return Returns the accessRoleProvider.
	 */
	public AccessRoleProvider getAccessRoleProvider() {
		return accessRoleProvider;
	}
	/**
	 * @param accessRoleProvider The accessRoleProvider to set.
	 */
	public void setAccessRoleProvider(AccessRoleProvider accessRoleProvider) {
		// Each setter replaces one provider and leaves the others and the OID unchanged.
		this.accessRoleProvider = accessRoleProvider;
	}
	/**
	 * @return Returns the accessTaskProvider.
	 */
	public AccessTaskProvider getAccessTaskProvider() {
		return accessTaskProvider;
	}
	/**
	 * @param accessTaskProvider The accessTaskProvider to set.
	 */
	public void setAccessTaskProvider(AccessTaskProvider accessTaskProvider) {
		this.accessTaskProvider = accessTaskProvider;
	}
	/**
	 * @return Returns the adminRoleProvider.
	 */
	public AdminRoleProvider getAdminRoleProvider() {
		return adminRoleProvider;
	}
	/**
	 * @param adminRoleProvider The adminRoleProvider to set.
	 */
	public void setAdminRoleProvider(AdminRoleProvider adminRoleProvider) {
		this.adminRoleProvider = adminRoleProvider;
	}
	/**
	 * @return Returns the adminTaskProvider.
	 */
	public AdminTaskProvider getAdminTaskProvider() {
		return adminTaskProvider;
	}
	/**
	 * @param adminTaskProvider The adminTaskProvider to set.
	 */
	public void setAdminTaskProvider(AdminTaskProvider adminTaskProvider) {
		this.adminTaskProvider = adminTaskProvider;
	}
	/**
	 * @return Returns the securityProvider.
	 */
	public SecurityProvider getSecurityProvider() {
		return securityProvider;
	}
	/**
	 * @param securityProvider The securityProvider to set.
	 */
	public void setSecurityProvider(SecurityProvider securityProvider) {
		this.securityProvider = securityProvider;
	}
	
	/**
	 * @return Returns the groupProvider.
	 */
	public GroupProvider getGroupProvider() {
		return groupProvider;
	}
	/**
	 * @param groupProvider The groupProvider to set.
	 */
	public void setGroupProvider(GroupProvider groupProvider) {
		this.groupProvider = groupProvider;
	}
	/**
	 * @return Returns the orgProvider.
	 */
	public OrganizationProvider getOrgProvider() {
		return orgProvider;
	}
	/**
	 * @param orgProvider The orgProvider to set.
	 */
	public void setOrgProvider(OrganizationProvider orgProvider) {
		this.orgProvider = orgProvider;
	}
	/**
	 * @return Returns the userProvider.
	 */
	public UserProvider getUserProvider() {
		return userProvider;
	}
	/**
	 * @param userProvider The userProvider to set.
	 */
	public void setUserProvider(UserProvider userProvider) {
		this.userProvider = userProvider;
	}
	
	/**
	 * @return Returns the optionListProvider.
	 */
	public OptionListProvider getOptionListProvider() {
		return optionListProvider;
	}
	/**
	 * @param optionListProvider The optionListProvider to set.
	 */
	public void setOptionListProvider(OptionListProvider optionListProvider) {
		this.optionListProvider = optionListProvider;
	}
	/**
	 * @return Returns the imsEnvOID.
	 */
	public String getImsEnvOID() {
		return imsEnvOID;
	}
	
}
