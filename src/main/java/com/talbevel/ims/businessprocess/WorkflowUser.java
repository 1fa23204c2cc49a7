package com.talbevel.ims.businessprocess;

import com.talbevel.ims.TheContainer;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.I18N;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.metadata.AttributeRight;
import com.talbevel.llsdk6.imsapi.type.PermissionType;
import com.talbevel.sdk.apiutil.SmApiException;

import java.io.Serializable;

//=======================================
/**
 * A Workflow User encapsulates the environment of a user, the unique name
 * of the user, the friendly version of his name and his workflow name.
 */
public class WorkflowUser implements Serializable
	{
	/**
	 * Default serial version ID.
	 */
	private static final long serialVersionUID = -7954639326188616723L;

	/** Environment OID<BR> */
	protected String _environmentOid;

	/** uniqueName of user (DN)<BR> */
	protected String _userUniqueName;

	/** friendly name of user (Name)<BR> */
	protected String _userName;

	/** WorkFlow name of user (when workflow is enabled) */
	protected String _userWFName;

	/**
	 * Creates a workflow user from the given values.
	 * @param environmentOid   The environment OID of the user
	 * @param userUniqueName   The unique name of the user
	 * @param userFriendlyName The friendly name of the user
	 * @param userWFName       The user name as recognized by Workflow
	 */
	public WorkflowUser(
		String environmentOid,
		String userUniqueName,
		String userFriendlyName,
		String userWFName)
		{
		// Values are stored as given without checks. Any of them may be null, which equals and
		// hashCode handle.
		_environmentOid = environmentOid;
		_userUniqueName = userUniqueName;
		_userName = userFriendlyName;
		_userWFName = userWFName;
		}

	/**
	 *Wraps information about the specified LL User. <BR> 
	 * 
	 * It acquires the unique name (_userUniqueName) and 
	 * the "friendly" name (_userName) from the LL user object.<BR>
	 * 
	 * Then it calls 
	 *  <code> I18N.getWFUserID() </code> on it and saves it to _userWFName<BR> 
	 * 
	 * @param ApiUserObj The user in the environment
	 */
	public WorkflowUser(User ApiUserObj)
		{
		// Get the environment oid of the user.
		try
			{
			// If this lookup fails, _environmentOid stays null and only a warning is logged. The
			// workflow ID below is then computed with a null environment.
			_environmentOid = ApiUserObj.getImsEnvironment().getUniqueName();
			}
		catch (SmApiException sae)
			{
			TheContainer.logWarningMessage("Couldn't fetch a user's enviornment in WorkflowUsr()");
			}

		// first add the userid to the attrRights collection
		AttributeRightsCollection arc = new AttributeRightsCollection();
		AttributeRight attrRight = null;

		// add in the USER_DN special wellknown

		attrRight = new AttributeRight("%USER_ID%", PermissionType.READONLY);
		// Read-only %USER_ID% and %USER_DN% attributes are requested on the user object. If adding
		// them fails, the failure is only logged at debug level and construction continues.
		arc.addEntry(attrRight);

		attrRight = new AttributeRight("%USER_DN%", PermissionType.READONLY);
		arc.addEntry(attrRight);

		try
			{
			// add the attr rights collection to the user
			ApiUserObj.addAttributes(arc);
			}
		catch (SmApiException sae)
			{
			TheContainer.logDebugThrowable(sae);
			}

		// Save the unique name & friendly name.
		this._userUniqueName = ApiUserObj.getUniqueName();
		// The RDN serves as the friendly name, and the workflow ID is derived from it rather than
		// from the unique DN.
		this._userName = ApiUserObj.getRDN();
		//
		// Compute the Workflow UID<br> using the helper method in I18N
		// 
		this._userWFName = I18N.getWFUserID(_userName, _environmentOid);

		}

	/**
	 * Construct a user from a task session. The User object in the session
	 * will only be populated for authenticated pages.
	 * 
	 * @param ts TaskSession object from which to construct the user
	 * @throws Exception if the task session is null
	 */
	public WorkflowUser(TaskSession ts) throws Exception
		{
		if (ts == null)
			{
			throw new Exception("Can't construct WorkflowUser with null task session");
			}

		// For public tasks only the environment is set; the unique, friendly and workflow names
		// stay null.
		_environmentOid = ts.getIMSEnvironment();

		// for authenticated tasks, the user from the task session is the administrator
		if (!ts.getTask().isPublic())
			{
			// On authenticated tasks the administrator in the session context is the user this
			// object stands for.
			User administrator = ts.getTSContext().getAdministrator();
			_userUniqueName = administrator.getUniqueName();
			_userName = administrator.getRDN();
			_userWFName = I18N.getWFUserID(_userName, _environmentOid);
			}

		}

	/**
	 * @return a user's name in unique (DN) format
	 */
	public String getUserUniqueName()
		{
		return _userUniqueName;
		}

	/**
	 * @param userUniqueName in unique (DN) format
	 */
	public void setUserUniqueName(String userUniqueName)
		{
		// All fields feed hashCode and equals. Changing one while the object is a key in a hash
		// map or set makes that entry unreachable.
		_userUniqueName = userUniqueName;
		}

	/**
	 * @return a user's friendly name
	 */
	public String getUserFriendlyName()
		{
		return _userName;
		}

	/**
	 * @param userFriendlyName in friendly name format
	 */
	public void setUserFriendlyName(String userFriendlyName)
		{
		_userName = userFriendlyName;
		}

	/**
	 * @return a user's Workflow friendly name
	 */
	public String getUserWFName()
		{
		return _userWFName;
		}

	/**
	 * @param userWFName set the workflow name
	 */
	public void setUserWFName(String userWFName)
		{
		this._userWFName = userWFName;
		}

	/**
	 * @return a user's environment OID
	 */
	public String getEnvironmentOid()
		{
		return _environmentOid;
		}

	/**
	 * @param environmentOid set the environment OID.
	 */
	public void setEnvironmentOid(String environmentOid)
		{
		_environmentOid = environmentOid;
		}

	/**
	 * @return hashcode for this object
	 */
	public int hashCode()
		{
		// Uses the same four fields as equals, so equal users hash equally. A null field
		// contributes 0, e.g. all fields null gives 31^4 = 923521.
		final int PRIME = 31;
		int result = 1;
		result = PRIME * result + ((_environmentOid == null) ? 0 : _environmentOid.hashCode());
		result = PRIME * result + ((_userName == null) ? 0 : _userName.hashCode());
		result = PRIME * result + ((_userUniqueName == null) ? 0 : _userUniqueName.hashCode());
		result = PRIME * result + ((_userWFName == null) ? 0 : _userWFName.hashCode());
		return result;
		}

	/**
	 * @param obj the object to compare
	 * @return true if the objects are equal, otherwise false.
	 */
	public boolean equals(Object obj)
		{
		// Compares exact classes, so a subclass instance never equals a WorkflowUser. Fields are
		// compared one by one, and null matches only null.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final WorkflowUser other = (WorkflowUser) obj;
		if (_environmentOid == null)
			{
			if (other._environmentOid != null)
				return false;
			}
		else if (!_environmentOid.equals(other._environmentOid))
			return false;
		if (_userName == null)
			{
			if (other._userName != null)
				return false;
			}
		else if (!_userName.equals(other._userName))
			return false;
		if (_userUniqueName == null)
			{
			if (other._userUniqueName != null)
				return false;
			}
		else if (!_userUniqueName.equals(other._userUniqueName))
			return false;
		if (_userWFName == null)
			{
			if (other._userWFName != null)
				return false;
			}
		else if (!_userWFName.equals(other._userWFName))
			return false;
		// We have a match
		return true;
		}
	}
