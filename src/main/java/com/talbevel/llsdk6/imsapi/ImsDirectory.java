/*
 * Declares a directory's identity (unique and friendly name, version), its capability flags, its
 * connection, the providers of its users, groups and organizations, and binary attribute access.
 * ImsApi and ImsEnvironment both hand out this type. Only the directory provider, root
 * organization, definition lookup and the two binary attribute calls declare SmApiException; the
 * other getters declare no checked failure.
 */
package com.talbevel.llsdk6.imsapi;

import com.talbevel.llsdk6.imsapi.directory.DirectoryConnection;
import com.talbevel.llsdk6.imsapi.directory.DirectoryProvider;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.llsdk6.imsapi.metadata.ImsManagedObjectDefinition;
import com.talbevel.llsdk6.imsapi.provider.GroupProvider;
import com.talbevel.llsdk6.imsapi.provider.OrganizationProvider;
import com.talbevel.llsdk6.imsapi.provider.UserProvider;
import com.talbevel.llsdk6.imsapi.type.AdminGroupType;
import com.talbevel.llsdk6.imsapi.type.GroupType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.utility.VersionInfo;
import com.talbevel.sdk.apiutil.SmApiException;

/**
 * A user directory that identity manager environments store their users, groups and
 * organizations in.
 */
public interface ImsDirectory {

    String getUniqueName();

    String getFriendlyName();

    VersionInfo getVersion();

    boolean doesSupportOrganizations();

    boolean doesSupportGroups();

    GroupType getGroupType();

    AdminGroupType getAdminGroupType();

    DirectoryConnection getDirectoryConnection();

    DirectoryProvider getDirectoryProvider() throws SmApiException;

    UserProvider getUserProvider();

    GroupProvider getGroupProvider();

    OrganizationProvider getOrganizationProvider();

    Organization getRootOrganization() throws SmApiException;

    ImsManagedObjectDefinition findManagedObjectDefinition(ObjectType type) throws SmApiException;

    /**
     * Reads and writes an attribute as raw bytes. The object is named by its unique name, and the
     * same name and attribute pair addresses the value for both the getter and setBinaryAttribute.
     */
    byte[] getBinaryAttribute(String uniqueName, String attributeName) throws SmApiException;

    void setBinaryAttribute(String uniqueName, String attributeName, byte[] content) throws SmApiException;
}
