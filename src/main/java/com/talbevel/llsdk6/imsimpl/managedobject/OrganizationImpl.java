/*
 * Models a directory organization as a managed object whose members are found by listing the store
 * under its unique name. A member listing is handed to the directory provider for the requested
 * type, which loads the entries. Copies made through newInstance share this object's provider.
 * Deletion checks the direct contents for users, groups and organizations, refuses while any
 * remain, and only then hands off to the base class.
 */
package com.talbevel.llsdk6.imsimpl.managedobject;

import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.SearchDepthType;
import com.talbevel.llsdk6.imsimpl.directory.ImsDirectoryImpl;
import com.talbevel.llsdk6.imsimpl.provider.DirectoryProviderBase;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

/**
 * An organization of a directory: the users, groups and organizations whose unique names lie
 * under its own are its members.
 */
public class OrganizationImpl extends DSManagedObjectImpl implements Organization {

    private static final long serialVersionUID = 1L;

    public OrganizationImpl(ImsDirectoryImpl dir, ImsEnvironment env, String uniqueName, Map props, AttributeRightsCollection arc) {
        super(ObjectType.ORG, dir, env, uniqueName, props, arc);
    }

    public OrganizationImpl(Organization parent, ImsDirectoryImpl dir, ImsEnvironment env, Map props, AttributeRightsCollection arc) {
        super(parent, ObjectType.ORG, dir, env, props, arc);
    }

    protected DSManagedObjectImpl newInstance(String uniqueName, Organization org, Map props, AttributeRightsCollection arc) {
        // A non-null unique name binds the copy to that name; with null it is built under the
        // given parent organization instead.
        OrganizationImpl o = uniqueName != null ? new OrganizationImpl(_dsDir, _env, uniqueName, props, arc)
            : new OrganizationImpl(org, _dsDir, _env, props, arc);
        // The copy gets this object's provider, so it reads and writes through the same provider
        // as the original.
        o._provider = _provider;
        return o;
    }

    protected String getFriendlyNameAttribute() {
        return "%ORG_NAME%";
    }

    /** The members of the type directly in the organization (BASE) or anywhere below it (N). */
    public Vector getMembers(ObjectType type, SearchDepthType depth, Enumeration attributeNames) throws SmApiException {
        // Only depth N makes the store list recursively; any other depth, BASE included, lists
        // just the direct children.
        Vector<String> names = getStore().list(type, getUniqueName(), depth == SearchDepthType.N);
        // Users go to the user provider and groups to the group provider; every other type falls
        // to the organization provider. The cast throws ClassCastException if the chosen provider
        // is not a DirectoryProviderBase.
        DirectoryProviderBase p = (DirectoryProviderBase) (type == ObjectType.USER ? _dsDir.getUserProvider()
            : type == ObjectType.GROUP ? _dsDir.getGroupProvider() : _dsDir.getOrganizationProvider());
        return p.loadEntries(names, type, attributeNames, _env);
    }

    /** Removes the organization; one that still holds entries cannot be removed. */
    protected void deletePersistedObject() throws SmApiException {
        // Each type is checked for direct children only (recursive false). The first non-empty
        // type ends the loop with an exception, so nothing is deleted.
        for (ObjectType t : new ObjectType[] { ObjectType.USER, ObjectType.GROUP, ObjectType.ORG })
            if (!getStore().list(t, getUniqueName(), false).isEmpty())
                throw new SmApiException("The organization " + getUniqueName() + " is not empty");
        super.deletePersistedObject();
    }
}
