/*
 * Edits one user's role assignments in an eTrustAdminDirectory through its JIAM session, commits
 * the change, and turns JIAM failures into event status details and messages. The constructor
 * loads up to 1000 role handles from the root domain. setUser then loads the user's own role
 * handles, and addRole and removeRole look names up in the loaded list and write the changed set
 * back to the user. commit syncs, commits and closes the session. Role edits and getUserRoles need
 * setUser first. For any other directory type, every public instance method does nothing and
 * returns empty results.
 */
package com.talbevel.ims.util;

import com.ca.iam.model.IAMDomain;
import com.ca.iam.model.IAMException;
import com.ca.iam.model.IAMHandle;
import com.ca.iam.model.IAMSession;
import com.ca.iam.model.IAMUser;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.llsdk6.imsapi.ImsDirectory;
import com.talbevel.llsdk6.imsapi.eTrustAdminDirectory;
import com.talbevel.llsdk6.imsapi.exception.JIAMOperationException;
import com.talbevel.llsdk6.imsimpl.settings.ProvisioningDefinitionImpl;
import com.talbevel.sdk.apiutil.SmApiException;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

public class ProvRolesHelper {

	private IAMSession iamsession = null;
	private IAMDomain iamdomain = null;
	private IAMUser iamuser = null;
	/**
	 * Root-domain role handles, capped at 1000, used both for name lookup and by getGlobalRoles.
	 */
	private List globalRoleHandles = null;
	/**
	 * The user's current role set, edited in place and handed back to the user as its roleHandles
	 * property; an empty HashSet when the user is not found.
	 */
	private Collection userRoleHandles = null; 
	/**
	 * Set only by the constructor, for directories that are not eTrustAdminDirectory; every public
	 * instance method checks it first.
	 */
	private boolean skip = false;

	public static final Logger _log = Logger.getLogger("im.provisioning");

	/**
	 * This constructor will be used to start a new provisioning transaction
	 */
		
	public ProvRolesHelper(ImsDirectory imsDirectory) throws IAMException, IOException, SmApiException {
		if (!(imsDirectory instanceof eTrustAdminDirectory)) {
			skip = true;
			return;
		}
		eTrustAdminDirectory dir = (eTrustAdminDirectory) imsDirectory;
		iamsession = dir.getJIAMSession();
		iamdomain = iamsession.getRootDomain();
		globalRoleHandles = iamdomain.listRoleHandles(null, 1000L).asList();
	}
	
	public void setUser(String user) throws IAMException{
			if (skip) return;
			iamuser = iamdomain.getUser(user);
			// When the user is missing, roles can still be changed in the local set, but nothing
			// is written back and commit returns an empty Vector.
			userRoleHandles = iamuser != null ? (Collection) iamuser.property("roleHandles") : new HashSet(); 
	}
	
	public void removeRole(String removeRole) throws IAMException{
		if (skip) return;
		// A name missing from the global list resolves to null, and the set changes only if it
		// holds the resolved handle, so removing an unassigned role does nothing.
		IAMHandle roleHandle = findRoleHandle(removeRole);
		// make sure the role is actually assigned to the specified user
		if (userRoleHandles.contains(roleHandle)) {
			userRoleHandles.remove(roleHandle);
			if (iamuser != null) iamuser.setProperty("roleHandles", userRoleHandles);
		}
	}
	
	public void addRole(String addRole) throws IAMException{
		if (skip) return;
		IAMHandle roleHandle = findRoleHandle(addRole);
		// Unlike removeRole, an unknown name is an error here; a role already assigned is left
		// alone without rewriting the property.
		if (roleHandle == null) throw new IAMException("no such role " + addRole);
		if (!userRoleHandles.contains(roleHandle)) {
			userRoleHandles.add(roleHandle);			
			if (iamuser != null) iamuser.setProperty("roleHandles", userRoleHandles);
		}
	}
	
	public Vector commit(String opID) throws JIAMOperationException {
		if (skip || iamuser == null) return new Vector();
		
		try {
			//always sync accounts with policies and roles.
			iamuser.syncAccountsWithPolicies();
			iamuser.syncWithRoles();

			// The first commit's result is replaced by the second; only the second is returned.
			Vector retval = ProvisioningDefinitionImpl.executeJIAMCommit(iamsession, opID);
			
			// commit a second time with account sync enabled
			iamuser.setSyncAccounts(true);

			retval = ProvisioningDefinitionImpl.executeJIAMCommit(iamsession, opID);
			
			// The session is closed only after both commits succeed; an IAMException skips the
			// close and is rethrown wrapped in JIAMOperationException.
			iamsession.close();
			return retval;	
		} catch (IAMException e) {
			throw new JIAMOperationException(e);
		}
	}
	
	public Vector getGlobalRoles() {
		if (skip) return new Vector();
				
		Vector v = new Vector();
		for (Iterator iter = globalRoleHandles.iterator(); iter.hasNext();) {
			IAMHandle roleHandle = (IAMHandle) iter.next();
			v.add(roleHandle.getBaseName());
		}
		return v;
	}
	
	/**
	 * Lists the set loaded by setUser together with any edits made since.
	 */
	public Vector getUserRoles() {
		if (skip) return new Vector();
		
		Vector v = new Vector();
		for (Iterator iter = userRoleHandles.iterator(); iter.hasNext();) {
			IAMHandle roleHandle = (IAMHandle) iter.next();
			v.add(roleHandle.getBaseName());
		}  
		
		return v;
	}

	public void setPasswordAndSyncWithAccounts(String password) {
		if (skip) return;		
	}

	
	/**
	 * Linear search by exact, case-sensitive base name; the first match wins, and null means no
	 * such role.
	 */
	private IAMHandle findRoleHandle(String roleName) {
		for (Iterator iter = globalRoleHandles.iterator(); iter.hasNext();) {
			IAMHandle roleHandle = (IAMHandle) iter.next();
			if (roleHandle.getBaseName().equals(roleName)) {
				return roleHandle;
			}
		}
		return null;
	}
	
	/**
	 * Always ends by throwing EventExecuteStateException. For a JIAMOperationException the
	 * operation details are attached to the event and become the thrown message, each followed by
	 * a comma, so details "a" and "b" give "a,b,". Otherwise, or when there are no details, the
	 * exception message is used, falling back to toString when it is empty. A failure while
	 * attaching details is only logged.
	 */
	public static void processJIAMException(IMSEvent evt, Exception e) throws EventExecuteStateException{

		// if it is a JIAMOperationException Object, the error messages could be
		// retrieved directly from the Exception Object
		Vector<String> jiamMessages = null;
		try {
			if (e instanceof JIAMOperationException) {
				jiamMessages = ((JIAMOperationException) e).getOperationDetails();
				EventHelper.addStatusDetailForEvent(evt, jiamMessages);
			}
		} catch (Exception ex) {
			_log.error("Error adding status details:" + ex.getMessage());
		}

		StringBuffer message = new StringBuffer();
		String exceptionMessage = e.getMessage();
		if (StringUtil.isEmpty(exceptionMessage)) {
			exceptionMessage = e.toString();
		}

		if (jiamMessages != null && jiamMessages.size()>0) {
			for (int i = 0; i < jiamMessages.size(); i++) {
				message.append(jiamMessages.get(i)).append(',');
			}
		} else {
			message.append(exceptionMessage);
		}

		_log.error(exceptionMessage);
		throw new EventExecuteStateException(evt, message.toString());
	}
	

	/**
	 * Attaches details to the event the same way as processJIAMException but does not throw; it
	 * logs and returns the exception's own message, or toString when that is empty, rather than
	 * the joined details.
	 */
	public static String reportJIAMException(IMSEvent evt, Exception e){
		// if it is a JIAMOperationException Object, the error messages could be
		// retrieved directly from the Exception Object
		Vector jiamMessages = new Vector();
		try {
			if (e instanceof JIAMOperationException) {
				jiamMessages = ((JIAMOperationException) e).getOperationDetails();
				EventHelper.addStatusDetailForEvent(evt, jiamMessages);
			}
		} catch (Exception ex) {
			_log.error("Error adding status details:" + ex.getMessage());
		}

		StringBuffer message = new StringBuffer();
		String exceptionMessage = e.getMessage();
		if (StringUtil.isEmpty(exceptionMessage)) {
			exceptionMessage = e.toString();
		}

		if (!jiamMessages.isEmpty()) {
			for (int i = 0; i < jiamMessages.size(); i++) {
				message.append(jiamMessages.get(i)).append(',');
			}
		} else {
			message.append(exceptionMessage);
		}

		_log.error(exceptionMessage);
		return exceptionMessage;
	
	}
	
	/**
	 * Passes either the operation details or, when there are none or the exception is another
	 * type, a one-element list holding getMessage to formatJIAMMsgDetails with a null first
	 * argument; the formatted text is logged and returned.
	 */
	public static String extractJIAMException(Exception e){
		String exceptionMessage = null;
		Vector jiamMessages = new Vector();
		if (e instanceof JIAMOperationException && ((JIAMOperationException)e).getOperationDetails().size() > 0) {
			jiamMessages = ((JIAMOperationException)e).getOperationDetails();
			exceptionMessage=ProvisioningDefinitionImpl.formatJIAMMsgDetails(null, jiamMessages);
		} else {
			jiamMessages.add(e.getMessage());
			exceptionMessage=ProvisioningDefinitionImpl.formatJIAMMsgDetails(null, jiamMessages);
		}
		_log.error(exceptionMessage);
		return exceptionMessage;
	}
}
