/*
 * Wraps one managed task as an attribute collection so that audit code can compare its current and
 * original attribute values by name. Current values come from the task's getters in
 * getTaskAttributeNew, and original values come from the task's stored original attributes in
 * getTaskAttributeOld. Both render every value as a string, and hasAttributeChanged compares the
 * two. The names an instance accepts live in two static vectors, one for admin tasks and one for
 * access tasks, which the constructor fills; containsAttribute and enumerateAttributes read them,
 * so an adapter must be constructed before either is used. Setters, commit calls and multi-value
 * calls do nothing or return null.
 */
package com.talbevel.ims.audit;

import com.talbevel.llsdk6.imsapi.abstractinterface.AttributeCollection;
import com.talbevel.llsdk6.imsapi.abstractinterface.ExtendedAttribute;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.exception.AttributeNotPresentException;
import com.talbevel.llsdk6.imsapi.managedobject.AccessTask;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.managedobject.Task;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.PermissionType;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Read-only view over the wrapped task: each mutator here has an empty body, so changes made
 * through this class never reach the task.
 */
public class TaskAuditAdapter implements AttributeCollection
{
	//--- Object attribute names ---
	public static final String MO_ATTR_NAME = "name";
	/**
	 * Keys that callers pass to the attribute methods. Each maps to a task getter for the current
	 * value and to a stored key for the original value, and the two can differ: name reads
	 * getFriendlyName now and friendlyName originally, and tag reads the tasktag attribute both
	 * ways.
	 */
	public static final String MO_ATTR_DESCRIPTION = "description";
	public static final String MO_ATTR_CATEGORY = "category";
	public static final String MO_ATTR_APPLICATION = "application";
	public static final String MO_ATTR_AUDITABLE = "auditable";
	public static final String MO_ATTR_PROVISIONABLE = "provisionable";
	public static final String MO_ATTR_EXTERNAL = "external";
	public static final String MO_ATTR_URL = "url";
	public static final String MO_ATTR_WEBSERVICE = "webservice";
	public static final String MO_ATTR_WORKFLOW = "workflow";
	public static final String MO_ATTR_WORKFLOWID = "workflowid";
	public static final String MO_ATTR_ACTION = "action";
	public static final String MO_ATTR_PRIMARY_OBJECT = "primary_object";
	public static final String MO_ATTR_TAG = "tag";
	public static final String MO_ATTR_PUBLIC = "public";
	public static final String MO_ATTR_HIDDEN = "hidden";
	public static final String MO_ATTR_RESERVED1 = "reserved1";
	public static final String MO_ATTR_RESERVED2 = "reserved2";
	public static final String MO_ATTR_RESERVED3 = "reserved3";
	public static final String MO_ATTR_RESERVED4 = "reserved4";
	public static final String MO_ATTR_RESERVED5 = "reserved5";
	public static final String MO_ATTR_RESERVED6 = "reserved6";
	public static final String MO_ATTR_RESERVED7 = "reserved7";
	public static final String MO_ATTR_RESERVED8 = "reserved8";
	public static final String MO_ATTR_RESERVED9 = "reserved9";
	public static final String MO_ATTR_RESERVED10 = "reserved10";
	public static final String MO_ATTR_PRIORITY = "priority";
	public static final String MO_ATTR_CATEGORY2 = "category2";
	public static final String MO_ATTR_CATEGORY3 = "category3";
	public static final String MO_ATTR_TASKORDER = "taskorder";
	public static final String MO_ATTR_CATEGORYORDER = "categoryorder";
	public static final String MO_ATTR_CATEGORY2ORDER = "category2order";
	public static final String MO_ATTR_CATEGORY3ORDER = "category3order";
	public static final String MO_ATTR_AUTOMATICEXECUTION = "automaticexecution";


	/**
	 * Set once by the constructor; whether it is an AdminTask or an AccessTask decides which
	 * static name list the lookups consult.
	 */
	private Task task;
	/**
	 * Shared by every instance; it stays null until the first adapter over an AdminTask is built
	 * and is never rebuilt after that.
	 */
	private static Vector attributeNamesAdmin = null;
	/**
	 * Shared by every instance; it stays null until the first adapter over an AccessTask is built
	 * and is never rebuilt after that.
	 */
	private static Vector attributeNamesAccess = null;

	private static final String API_KEY = "";


	/*******************************************
	 * Builds the shared attribute name list for the task's type on first use.
	 */
	public TaskAuditAdapter( Task task ) {

		this.task = task;
		// One scratch list feeds whichever vector is built. The Vector constructor copies its
		// elements, so attrList can be discarded when the constructor returns.
		List attrList = new ArrayList();

		// The admin list holds 32 names. It omits application and provisionable, so
		// containsAttribute reports false for those two on an admin task even though the getters
		// can read them.
		if ( ( this.task instanceof AdminTask ) &&
				attributeNamesAdmin == null ) {
			attrList.add( MO_ATTR_NAME );
			attrList.add( MO_ATTR_DESCRIPTION );
			attrList.add( MO_ATTR_CATEGORY );
			attrList.add( MO_ATTR_ACTION );
			attrList.add( MO_ATTR_AUDITABLE );
			attrList.add( MO_ATTR_WORKFLOW );
			attrList.add( MO_ATTR_WORKFLOWID );
			attrList.add( MO_ATTR_EXTERNAL );
			attrList.add( MO_ATTR_URL );
			attrList.add( MO_ATTR_WEBSERVICE );
			attrList.add( MO_ATTR_PRIMARY_OBJECT );
			attrList.add( MO_ATTR_TAG );
			attrList.add( MO_ATTR_PUBLIC );
			attrList.add( MO_ATTR_HIDDEN );
			attrList.add( MO_ATTR_PRIORITY );
			attrList.add( MO_ATTR_CATEGORY2 );
			attrList.add( MO_ATTR_CATEGORY3 );
			attrList.add( MO_ATTR_TASKORDER );
			attrList.add( MO_ATTR_CATEGORYORDER );
			attrList.add( MO_ATTR_CATEGORY2ORDER );
			attrList.add( MO_ATTR_CATEGORY3ORDER );
			attrList.add( MO_ATTR_AUTOMATICEXECUTION );
			attrList.add( MO_ATTR_RESERVED1 );
			attrList.add( MO_ATTR_RESERVED2 );
			attrList.add( MO_ATTR_RESERVED3 );
			attrList.add( MO_ATTR_RESERVED4 );
			attrList.add( MO_ATTR_RESERVED5 );
			attrList.add( MO_ATTR_RESERVED6 );
			attrList.add( MO_ATTR_RESERVED7 );
			attrList.add( MO_ATTR_RESERVED8 );
			attrList.add( MO_ATTR_RESERVED9 );
			attrList.add( MO_ATTR_RESERVED10 );

			attributeNamesAdmin = new Vector( attrList );
		}
		// Access Task
		if ( ( this.task instanceof AccessTask ) &&
				attributeNamesAccess == null ) {
			// The access list holds 14 names: name, description, tag, application and the ten
			// reserved fields.
			attrList.add( MO_ATTR_NAME );
			attrList.add( MO_ATTR_DESCRIPTION );
			attrList.add( MO_ATTR_TAG );
			attrList.add( MO_ATTR_APPLICATION );
			attrList.add( MO_ATTR_RESERVED1 );
			attrList.add( MO_ATTR_RESERVED2 );
			attrList.add( MO_ATTR_RESERVED3 );
			attrList.add( MO_ATTR_RESERVED4 );
			attrList.add( MO_ATTR_RESERVED5 );
			attrList.add( MO_ATTR_RESERVED6 );
			attrList.add( MO_ATTR_RESERVED7 );
			attrList.add( MO_ATTR_RESERVED8 );
			attrList.add( MO_ATTR_RESERVED9 );
			attrList.add( MO_ATTR_RESERVED10 );

			attributeNamesAccess = new Vector( attrList );
		}
	}

	public void addAttributes( AttributeRightsCollection attrRequests ) throws SmApiException {
	}

	public void addValueToAttribute( String attributeName, Object attributeValue ) throws SmApiException {
	}

	/**
	 * Membership comes only from the static list for the task's type. A task that is neither type
	 * reports false for every name.
	 */
	public boolean containsAttribute( String name ) {
		if ( this.task instanceof AdminTask ) {
			return attributeNamesAdmin.contains( name );
		}
		if ( this.task instanceof AccessTask ) {
			return attributeNamesAccess.contains( name );
		}
		return false;
	}

	/**
	 * Every value here is a single string, so no attribute is treated as multi-valued.
	 */
	public boolean doesAttributeHaveMultipleValues( String attributeName ) throws SmApiException {
		return false;
	}


	/**
	 * Returns the shared static vector itself, so any change a caller makes to it is seen by every
	 * adapter of that task type. A task of neither type gives null.
	 */
	public Vector enumerateAttributes() {
		if ( this.task instanceof AdminTask ) {
			return attributeNamesAdmin;
		}
		if ( this.task instanceof AccessTask ) {
			return attributeNamesAccess;
		}

		return null;
	}

	/**
	 * Current value, read live from the task on each call.
	 */
	public String getAttribute( String attributeName ) throws SmApiException {
		return getTaskAttributeNew( attributeName );
	}

	public Vector getAttributeMultiValue( String attributeName ) throws SmApiException {
		return null;
	}

	/**
	 * Reports READWRITE for every name, including names that are not in either list.
	 */
	public PermissionType getAttributePermission( String attributeName ) throws SmApiException {
		return PermissionType.READWRITE;
	}

	public Hashtable getAttributes() {
		return null;
	}

	/**
	 * No commits are tracked, so the last committed value is just the current value.
	 */
	public String getLastCommittedAttribute( String attributeName ) throws SmApiException {
		return getAttribute( attributeName );
	}

	public Vector getLastCommittedAttributeMultiValue( String attributeName ) throws SmApiException {
		return getAttributeMultiValue( attributeName );
	}

	/**
	 * Original value, read from the task's stored original attributes rather than its getters.
	 */
	public String getOriginalAttribute( String attributeName ) throws SmApiException {
		return getTaskAttributeOld( attributeName );
	}

	public Vector getOriginalAttributeMultiValue( String attributeName ) throws SmApiException {
		return null;
	}

	/**
	 * Compares the original and current string forms of one attribute.
	 */
	public boolean hasAttributeChanged( String attributeName ) throws SmApiException {
		String oldValue = getOriginalAttribute( attributeName );
		String newValue = getAttribute( attributeName );

		// Both readers start from "" and only overwrite it with a getter's result, so a name that
		// neither reader recognises compares "" with "" and returns false here. The exception is
		// thrown only when both lookups actually return null.
		if ( ( oldValue == null ) && ( newValue == null ) )
			throw new AttributeNotPresentException( attributeName );

		// Worked example: auditable with original "false" and current "true" passes the first two
		// tests, then equals fails, so the method returns true. When oldValue is null the first
		// test decides the result before equals is reached.
		if ( ( ( oldValue == null ) && ( newValue != null ) ) ||
				( ( oldValue != null ) && ( newValue == null ) ) ||
				( oldValue.equals( newValue ) == false ) )
			return true;
		else
			return false;
	}// hasAttributeChanged


	/**
	 * No pending edits are held, so nothing is ever reported as uncommitted.
	 */
	public boolean isAttributeUncommitted( String attributeName ) throws SmApiException {
		return false;
	}

	public boolean isUncommitted() {
		return false;
	}

	/**
	 * There is nothing to write back, so null is returned. The overload below ignores extraProps
	 * and returns the same null.
	 */
	public Object modifyObject() throws SmApiException {
		return null;
	}

	public Object modifyObject( Hashtable extraProps ) throws SmApiException {
		return modifyObject();
	}

	public void removeAttributes( Vector attrNames ) {
		// no attributes to remove
	}

	public void setAttribute( String attributeName, Object attributeValue )
			throws SmApiException {
	}

	public void setAttributeMultiValue( String attributeName, Vector values )
			throws SmApiException {
	}

	public void setAttributes( Hashtable attributes ) {
	}

	public void updateAttributeSet(
			AttributeRightsCollection attrRequests )
					throws SmApiException {
		// no attributes in set to update
	}

	/**
	 * Maps an attribute key to the wrapped task's current getter and returns the result as a
	 * string, with a boolean flag becoming "true" or "false".
	 */
	private String getTaskAttributeNew( String attrName ) {
		// Stays "" for an unknown key, and also when a getter throws, because the assignment never
		// happens in that case.
		String retVal = "";
		try {
			if ( attrName.equals( MO_ATTR_NAME ) ) {
				retVal = task.getFriendlyName();
			} else if ( attrName.equals( MO_ATTR_DESCRIPTION ) ) {
				retVal = task.getAttribute( "description" );
			} else if ( attrName.equals( MO_ATTR_TAG ) ) {
				retVal = task.getAttribute( "tasktag" );
			} else if ( attrName.equals( MO_ATTR_RESERVED1 ) ) {
				retVal = task.getReservedField( Task.FieldId.RESERVED1 );
			} else if ( attrName.equals( MO_ATTR_RESERVED2 ) ) {
				retVal = task.getReservedField( Task.FieldId.RESERVED2 );
			} else if ( attrName.equals( MO_ATTR_RESERVED3 ) ) {
				retVal = task.getReservedField( Task.FieldId.RESERVED3 );
			} else if ( attrName.equals( MO_ATTR_RESERVED4 ) ) {
				retVal = task.getReservedField( Task.FieldId.RESERVED4 );
			} else if ( attrName.equals( MO_ATTR_RESERVED5 ) ) {
				retVal = task.getReservedField( Task.FieldId.RESERVED5 );
			} else if ( attrName.equals( MO_ATTR_RESERVED6 ) ) {
				retVal = task.getReservedField( Task.FieldId.RESERVED6 );
			} else if ( attrName.equals( MO_ATTR_RESERVED7 ) ) {
				retVal = task.getReservedField( Task.FieldId.RESERVED7 );
			} else if ( attrName.equals( MO_ATTR_RESERVED8 ) ) {
				retVal = task.getReservedField( Task.FieldId.RESERVED8 );
			} else if ( attrName.equals( MO_ATTR_RESERVED9 ) ) {
				retVal = task.getReservedField( Task.FieldId.RESERVED9 );
			} else if ( attrName.equals( MO_ATTR_RESERVED10 ) ) {
				retVal = task.getReservedField( Task.FieldId.RESERVED10 );
			} else if ( attrName.equals( MO_ATTR_CATEGORY ) ) {
				retVal = task.getTaskCategory();
			} else if ( attrName.equals( MO_ATTR_APPLICATION ) ) {
				retVal = task.getApplication();
			} else if ( attrName.equals( MO_ATTR_URL ) ) {
				retVal = task.getURL();
			} else if ( attrName.equals( MO_ATTR_ACTION ) ) {
				// The action and the primary object are reported by their enums' friendly names,
				// not by numeric codes.
				retVal = task.getActionType().getFriendlyName();
			} else if ( attrName.equals( MO_ATTR_PRIMARY_OBJECT ) ) {
				retVal = task.getPrimaryObjectType().getFriendlyName();
			} else if ( attrName.equals( MO_ATTR_AUDITABLE ) ) {
				// Each boolean flag is boxed and turned into "true" or "false", so these keys
				// never yield "".
				Boolean boolObj = new Boolean( task.isAuditable() );
				retVal = boolObj.toString();
			} else if ( attrName.equals( MO_ATTR_WORKFLOWID ) ) {
				retVal = task.getWorkflowProcess();
			} else if ( attrName.equals( MO_ATTR_WORKFLOW ) ) {
				Boolean boolObj = new Boolean( task.isWorkflowTask() );
				retVal = boolObj.toString();
			} else if ( attrName.equals( MO_ATTR_EXTERNAL ) ) {
				Boolean boolObj = new Boolean( task.isExternal() );
				retVal = boolObj.toString();
			} else if ( attrName.equals( MO_ATTR_WEBSERVICE ) ) {
				Boolean boolObj = new Boolean( task.isWebserviceTask() );
				retVal = boolObj.toString();
			} else if ( attrName.equals( MO_ATTR_PUBLIC ) ) {
				Boolean boolObj = new Boolean( task.isPublic() );
				retVal = boolObj.toString();
			} else if ( attrName.equals( MO_ATTR_HIDDEN ) ) {
				Boolean boolObj = new Boolean( task.isHidden() );
				retVal = boolObj.toString();
			} else if ( attrName.equals( MO_ATTR_PROVISIONABLE ) ) {
				Boolean boolObj = new Boolean( task.isProvisionable() );
				retVal = boolObj.toString();
			}
		} catch ( Exception e ) {}
		// Whatever exception a getter raised has already been discarded, so callers cannot tell a
		// failed read from an empty value.
		return retVal;
	}

	/**
	 * Reads the value the task held before it was edited, using the task's own stored keys, and
	 * formats it to match getTaskAttributeNew so the two can be compared as strings.
	 */
	private String getTaskAttributeOld( String attrName ) {
		String retVal = "";
		try {
			if ( attrName.equals( MO_ATTR_NAME ) ) {
				retVal = task.getOriginalAttribute( "friendlyName" );
			} else if ( attrName.equals( MO_ATTR_DESCRIPTION ) ) {
				retVal = task.getOriginalAttribute( "description" );
			} else if ( attrName.equals( MO_ATTR_TAG ) ) {
				retVal = task.getOriginalAttribute( "tasktag" );
			} else if ( attrName.equals( MO_ATTR_RESERVED1 ) ) {
				// The reserved fields are looked up under the string form of each FieldId
				// constant.
				retVal = task.getOriginalAttribute( "" + Task.FieldId.RESERVED1.toString() );
			} else if ( attrName.equals( MO_ATTR_RESERVED2 ) ) {
				retVal = task.getOriginalAttribute( "" + Task.FieldId.RESERVED2.toString() );
			} else if ( attrName.equals( MO_ATTR_RESERVED3 ) ) {
				retVal = task.getOriginalAttribute( "" + Task.FieldId.RESERVED3.toString() );
			} else if ( attrName.equals( MO_ATTR_RESERVED4 ) ) {
				retVal = task.getOriginalAttribute( "" + Task.FieldId.RESERVED4.toString() );
			} else if ( attrName.equals( MO_ATTR_RESERVED5 ) ) {
				retVal = task.getOriginalAttribute( "" + Task.FieldId.RESERVED5.toString() );
			} else if ( attrName.equals( MO_ATTR_RESERVED6 ) ) {
				retVal = task.getOriginalAttribute( "" + Task.FieldId.RESERVED6.toString() );
			} else if ( attrName.equals( MO_ATTR_RESERVED7 ) ) {
				retVal = task.getOriginalAttribute( "" + Task.FieldId.RESERVED7.toString() );
			} else if ( attrName.equals( MO_ATTR_RESERVED8 ) ) {
				retVal = task.getOriginalAttribute( "" + Task.FieldId.RESERVED8.toString() );
			} else if ( attrName.equals( MO_ATTR_RESERVED9 ) ) {
				retVal = task.getOriginalAttribute( "" + Task.FieldId.RESERVED9.toString() );
			} else if ( attrName.equals( MO_ATTR_RESERVED10 ) ) {
				retVal = task.getOriginalAttribute( "" + Task.FieldId.RESERVED10.toString() );
			} else if ( attrName.equals( MO_ATTR_CATEGORY ) ) {
				// The category is stored under groupingCategory, not under the category key.
				retVal = task.getOriginalAttribute( "groupingCategory" );
			} else if ( attrName.equals( MO_ATTR_APPLICATION ) ) {
				retVal = task.getOriginalAttribute( "application" );
			} else if ( attrName.equals( MO_ATTR_URL ) ) {
				retVal = task.getOriginalAttribute( "url" );
			} else if ( attrName.equals( MO_ATTR_ACTION ) ) {
				// The stored action is an integer code. It is parsed, mapped back to ActionType
				// and shown by friendly name. A missing or non-numeric value raises
				// NumberFormatException, which the catch below turns into "".
				retVal = ActionType.unmarshall( Integer.parseInt( task.getOriginalAttribute( "actiontype" ) ) ).getFriendlyName();
			} else if ( attrName.equals( MO_ATTR_PRIMARY_OBJECT ) ) {
				retVal = ObjectType.unmarshall( Integer.parseInt( task.getOriginalAttribute( "managedObjectType" ) ) ).getFriendlyName();
			} else if ( attrName.equals( MO_ATTR_AUDITABLE ) ) {
				// Boolean.valueOf gives true only for "true" in any letter case. Null or any other
				// text gives "false", so a missing original flag reads as "false".
				retVal = Boolean.valueOf( task.getOriginalAttribute( "auditable" ) ).toString();
			} else if ( attrName.equals( MO_ATTR_WORKFLOWID ) ) {
				retVal = task.getOriginalAttribute( "workflowID" );
			} else if ( attrName.equals( MO_ATTR_WORKFLOW ) ) {
				retVal = Boolean.valueOf( task.getOriginalAttribute( "workflowable" ) ).toString();
			} else if ( attrName.equals( MO_ATTR_EXTERNAL ) ) {
				retVal = Boolean.valueOf( task.getOriginalAttribute( "isexternal" ) ).toString();
			} else if ( attrName.equals( MO_ATTR_WEBSERVICE ) ) {
				retVal = Boolean.valueOf( task.getOriginalAttribute( "webservice" ) ).toString();
			} else if ( attrName.equals( MO_ATTR_PUBLIC ) ) {
				retVal = Boolean.valueOf( task.getOriginalAttribute( "ispublic" ) ).toString();
			} else if ( attrName.equals( MO_ATTR_HIDDEN ) ) {
				retVal = Boolean.valueOf( task.getOriginalAttribute( "hidden" ) ).toString();
			} else if ( attrName.equals( MO_ATTR_PROVISIONABLE ) ) {
				retVal = Boolean.valueOf( task.getOriginalAttribute( "provisionable" ) ).toString();
			}
		} catch ( Exception e ) {}
		// Returns "" for an unknown key or when any lookup or parse above failed.
		return retVal;
	}


	/**
	 * The Map view is inert: it holds no entries, isEmpty reports true, and its other getters
	 * return null, false or 0.
	 * Attribute values are reached only through the named-attribute methods.
	 */
	public int size() {
		return 0;
	}

	public void clear() {

	}

	public boolean isEmpty() {
		return true;
	}

	public boolean containsKey( Object key ) {
		return false;
	}

	public boolean containsValue( Object value ) {
		return false;
	}

	public Collection values() {
		return null;
	}

	public void putAll( Map t ) {

	}

	public Set entrySet() {
		return null;
	}

	public Set keySet() {
		return null;
	}

	public Object get( Object key ) {
		return null;
	}

	public Object remove( Object key ) {
		return null;
	}

	public Object put( Object key, Object value ) {
		return null;
	}

	/**
	 * Originals are read from the task on every call, so there is no local copy to promote and
	 * this does nothing.
	 */
	public void makeCurrentValueOriginal( String attributeName )
			throws SmApiException {
	}

	public Object getValue( String attributeName )
			throws SmApiException {
		// The value is the same string that getAttribute returns, typed as Object.
		return getAttribute( attributeName );
	}

	public Object getLastCommittedValue( String attributeName )
			throws SmApiException {
		return getLastCommittedAttribute( attributeName );
	}

	public Object getOriginalValue( String attributeName )
			throws SmApiException {
		// The value is the same string that getOriginalAttribute returns, typed as Object.
		return getOriginalAttribute( attributeName );
	}

	/**
	 * Does nothing, like setAttribute; the task is not changed.
	 */
	public void setValue( String attributeName, Object value )
			throws SmApiException {
	}

	/**
	 * Every name is reported as missing, because the adapter keeps no extended attributes.
	 */
	public ExtendedAttribute getExtendedAttribute( String attributeName ) throws SmApiException {
		throw new AttributeNotPresentException( attributeName );
	}

}// class TaskAuditAdapter
