/*
 * Builds work-item managed objects for one environment and directory. The constructor keeps the
 * unique names of the given environment and directory, plus the object type.
 * createManagedObject(Map, AttributeRightsCollection) passes those three values, a copy of the
 * caller's properties and the requested rights to WorkItemImpl.
 */
package com.talbevel.ims.managedobjectprovider.impl;

import com.talbevel.ims.managedobject.impl.WorkItemImpl;
import com.talbevel.ims.managedobjectprovider.WorkItemProvider;
import com.talbevel.llsdk6.imsapi.ImsDirectory;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.metadata.ImsManagedObjectDefinition;
import com.talbevel.llsdk6.imsapi.policy.rule.ScopeRule;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.GenericAttributeFilter;
import com.talbevel.llsdk6.imsapi.provider.BaseManagedObjectProvider;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.ScopePurpose;
import com.talbevel.llsdk6.imsapi.utility.TSContext;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class WorkItemProviderImpl extends BaseManagedObjectProvider
    implements WorkItemProvider {
    private ObjectType ot = null;
	private String _env = null;
	private String _dir = null;
	private ObjectType _objectType = null;

	// constructor
    public WorkItemProviderImpl(ObjectType type, ImsEnvironment env, ImsDirectory dir, ImsManagedObjectDefinition ims_mo_def) 
	{
		// Only the unique names are kept, not the environment and directory objects; env and dir
		// must be non-null, or the constructor throws NullPointerException.
		_env = env.getUniqueName();
		_dir = dir.getUniqueName();
		_objectType = type;
    }

    public ManagedObject createManagedObject( Map props, AttributeRightsCollection arc ) throws SmApiException
	{
		// The Hashtable copy constructor takes a shallow copy, so later changes to the caller's
		// map do not reach the new object. Hashtable rejects null keys and values, so a props
		// entry holding null makes this call throw NullPointerException.
		return new WorkItemImpl(_objectType, _env, _dir, new Hashtable(props), arc);
	}

    public ManagedObject createManagedObject( ManagedObject parent, Map props, AttributeRightsCollection arc ) throws SmApiException
	{
		return null;
	}

	public ManagedObject getManagedObject(String oid, AttributeRightsCollection requestedAttrs) throws SmApiException
	{
		return null;
	}

    public ManagedObject findManagedObject( String oid, AttributeRightsCollection purpose ) throws SmApiException
	{
		return null;
	}

    public Vector findManagedObjects( ScopeRule scope, AttributeRightsCollection arc ) throws SmApiException
	{
		return null;
	}

    public ImsManagedObjectDefinition getManagedObjectDefinition() throws SmApiException
	{
		return null;
	}

    public Vector findManagedObjectsInScope( TSContext context, ScopeRule scoperule, AttributeRightsCollection arc ) throws SmApiException
	{
		return null;
	}

    public Vector findManagedObjectsInScope( TSContext ctx, ScopePurpose purpose,
                                             GenericAttributeFilter filter, AttributeRightsCollection requested_attrs) throws SmApiException
	{
		return null;
	}

}
