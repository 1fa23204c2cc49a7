package com.talbevel.llsdk6.imsapi.metadata;

import com.talbevel.llsdk6.imsapi.provider.GroupProvider;
import com.talbevel.llsdk6.imsapi.provider.OrganizationProvider;
import com.talbevel.llsdk6.imsapi.provider.UserProvider;

/**
 * Base of attribute validators that look values up in the directory. Whoever runs a validator
 * first gives it the providers of the directory.
 */
public abstract class AttributeValidator implements IAttributeValidator {

    /**
     * The providers of the directory that a validator looks values up in.
     */
    public static class DirectoryProviders {
        private final UserProvider userProvider;
        private final GroupProvider groupProvider;
        private final OrganizationProvider organizationProvider;

        public DirectoryProviders(UserProvider userProvider, GroupProvider groupProvider,
                OrganizationProvider organizationProvider) {
            this.userProvider = userProvider;
            this.groupProvider = groupProvider;
            this.organizationProvider = organizationProvider;
        }

        public UserProvider getUserProvider() {
            return userProvider;
        }

        public GroupProvider getGroupProvider() {
            return groupProvider;
        }

        public OrganizationProvider getOrganizationProvider() {
            return organizationProvider;
        }
    }

    private DirectoryProviders directoryProviders;

    public void setDirectoryProviders(DirectoryProviders directoryProviders) {
        this.directoryProviders = directoryProviders;
    }

    public DirectoryProviders getDirectoryProviders() {
        return directoryProviders;
    }
}
