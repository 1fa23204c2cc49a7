/*
 * Represents a work item as a managed object whose unique id is taken from the "id" entry of its
 * property map. Apart from construction, every method returns null or false, or does nothing. Its
 * copy, persistence, admin-policy and owner-policy operations therefore yield no objects or
 * policies. Every boolean query reports false.
 */
package com.talbevel.ims.managedobject.impl;

import com.talbevel.ims.managedobject.WorkItem;
import com.talbevel.llsdk6.imsapi.abstractinterface.Administerable;
import com.talbevel.llsdk6.imsapi.abstractinterface.Ownable;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.policy.AdminPolicy;
import com.talbevel.llsdk6.imsapi.policy.OwnerPolicy;
import com.talbevel.llsdk6.imsapi.policy.rule.MemberRule;
import com.talbevel.llsdk6.imsapi.policy.rule.ScopeRule;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsimpl.managedobject.ManagedObjectImpl;
import com.talbevel.sdk.apiutil.SmApiException;

import java.text.ParseException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class WorkItemImpl extends ManagedObjectImpl implements Administerable, Ownable, WorkItem {


	public WorkItemImpl(ObjectType type, String env_oid, String dir_oid,
		      Map properties, AttributeRightsCollection permissions) {
		    // The id is read from properties before the base constructor runs, using the same key
		    // as WorkItem.ID. properties must be non-null, and a non-String value under "id" makes
		    // the cast throw ClassCastException.
		    super(type, env_oid, dir_oid, (String) properties.get("id"), properties, permissions);    
	}
	@Override
	public String getFriendlyName() {
		// Returns null rather than a name, so any caller that shows this item's friendly name has
		// to handle null.
		return null;
	}

	@Override
	public Object duplicate() throws SmApiException {
		// No copy is made; callers get null back.
		return null;
	}

	@Override
	public Object createCopyAsNew() throws SmApiException {
		// Returns null, so no new copy is produced either.
		return null;
	}

	/**
	 * The three persistence hooks create, modify and delete nothing; the first two return null
	 * whatever extraProps holds.
	 */
	protected Object createPersistedObject(Hashtable extraProps)
			throws SmApiException {
		return null;
	}

	protected Object modifyPersistedObject(Hashtable extraProps)
			throws SmApiException {
		return null;
	}

	protected void deletePersistedObject() throws SmApiException {


	}

	/**
	 * Both createAdminPolicy overloads return null regardless of the rules or XML passed, and
	 * nothing is recorded for getAdminPolicies to return.
	 */
	@Override
	public AdminPolicy createAdminPolicy(MemberRule trigger, ScopeRule user,
			boolean assignable, boolean adminassignable) throws SmApiException {
		return null;
	}

	@Override
	public AdminPolicy createAdminPolicy(String MemberRuleXML,
			String UserScopeRuleXML, boolean assignable,
			boolean adminassignable, boolean validate) throws SmApiException,
			ParseException {
		return null;
	}

	@Override
	public Vector getAdministrators(AttributeRightsCollection attribs)
			throws SmApiException {
		return null;
	}

	@Override
	public Vector getAdminPolicies() throws SmApiException {
		return null;
	}

	@Override
	public void clearAdminPolicies() throws SmApiException {


	}

	/**
	 * Both assignability queries report false, and setAdminAssignable ignores its argument, so the
	 * value never changes.
	 */
	@Override
	public boolean isAssignable() {
		return false;
	}

	@Override
	public boolean isAdminAssignable() {
		return false;
	}

	@Override
	public void setAdminAssignable(boolean b) {


	}

	public boolean canBeAdminAssignable() {
		return false;
	}

	/**
	 * The owner-policy methods mirror the admin-policy ones: creation returns null, the getters
	 * return null and clearing does nothing.
	 */
	@Override
	public OwnerPolicy createOwnerPolicy(MemberRule trigger)
			throws SmApiException {
		return null;
	}

	@Override
	public OwnerPolicy createOwnerPolicy(String MemberRuleXML, boolean validate)
			throws SmApiException, ParseException {
		return null;
	}

	@Override
	public Vector getOwnerPolicies() throws SmApiException {
		return null;
	}

	@Override
	public void clearOwnerPolicies() throws SmApiException {


	}

	@Override
	public Vector getOwners(AttributeRightsCollection attribs)
			throws SmApiException {
		return null;
	}

	/**
	 * Reports the item as never enabled.
	 */
	public boolean isEnabled(){
		return false;
	}






}
