/*
 * Turns a managed object into rows for a work item display. Each row is a two-element array
 * holding a "page..." localization key and the object's value. getObjectAttrs picks the row
 * builder by type: Role, User and Group by instanceof, accounts and endpoint capabilities by exact
 * class name, and anything else gets a single friendly-name row.
 */
package com.talbevel.ims.util;

import com.talbevel.llsdk6.imsapi.managedobject.Group;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.Role;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.ArrayList;

public class WorkflowApprovalScreenHelper
{
	/**
	 * These are compared against getClass().getName() exactly, so subclasses of these classes do
	 * not match.
	 */
	public static final String AccountImpl = "com.ca.identitymanager.provisioning.managedobject.impl.AccountImpl";
	public static final String EndpointCapabilityImpl = "com.ca.identitymanager.provisioning.managedobject.impl.EndpointCapabilityImpl";
	Localizer l10n = null;
	
	/**
	 * Method to prepare object for the displaying screen
	 * 
	 * @param managedObject CA Identity Manager object
	 * @return ArrayList of String[2], where String[2][0] means key, String[2][N] means value, 
	 *         if key starts with "page", key is localization key
	 */	
	public ArrayList<String[]> getObjectAttrs(ManagedObject managedObject){
		// A null object gives an empty list. An SmApiException also leaves the list empty, because
		// returnValues is only reassigned on success; the stack trace is printed.
		ArrayList<String[]> returnValues = new ArrayList<String[]>();
		
		if(managedObject!=null){
			try{
				// The instanceof checks run before the class-name checks, so a Role, User or Group
				// never reaches the account or endpoint builders.
				if(managedObject instanceof Role){
					returnValues = getRoleAttributes((Role)managedObject);
					
				}else if(managedObject instanceof User){
					returnValues = getUserAttributes((User)managedObject);
					
				}else if(managedObject instanceof Group){
					returnValues = getGroupAttributes((Group)managedObject);
					
				}else if(managedObject.getClass().getName().equals(AccountImpl)){
					returnValues = getAccountAttributes(managedObject);
					
				}else if(managedObject.getClass().getName().equals(EndpointCapabilityImpl)){
					returnValues = getEndpointCapabilityAttributes(managedObject);
				}else{
					returnValues = getGenericAttributes(managedObject);
				}
					
			}catch(SmApiException e){
				e.printStackTrace();
			}
		}
		return returnValues;
	}
	
	private ArrayList<String[]> getRoleAttributes(Role role){
		ArrayList<String[]> returnValues = new ArrayList<String[]>();
		
		returnValues.add(new String[]{"page.workitem.roles.labelRoleName", role.getFriendlyName()});
		returnValues.add(new String[]{"page.workitem.roles.labelRoleDescription", role.getRoleDescription()});
		
		return returnValues;
	}
	
	private ArrayList<String[]> getUserAttributes(User user) throws SmApiException{
		ArrayList<String[]> returnValues = new ArrayList<String[]>();
		
		returnValues.add(new String[]{"page.workitem.users.labelUserID", user.getFriendlyName()});
		
		// The optional rows are added only when the attribute is present, so a user yields one to
		// three rows.
		if(user.containsAttribute("%FULL_NAME%")){
			returnValues.add(new String[]{"page.workitem.users.labelUserName", user.getAttribute("%FULL_NAME%")});
		}
		
		if(user.containsAttribute("%ORG_MEMBERSHIP_NAME%")){
			returnValues.add(new String[]{"page.workitem.users.labelUserOrgName", user.getAttribute("%ORG_MEMBERSHIP_NAME%")});
		}
		
		return returnValues;
	}
	
	private ArrayList<String[]> getGroupAttributes(Group group) throws SmApiException{
		ArrayList<String[]> returnValues = new ArrayList<String[]>();
		
		returnValues.add(new String[]{"page.workitem.groups.labelGroupName", group.getFriendlyName()});
		
		// Groups likewise yield one to three rows, depending on which of the two optional
		// attributes exist.
		if(group.containsAttribute("%GROUP_DESCR%")){
			returnValues.add(new String[]{"page.workitem.groups.labelGroupDescription", group.getAttribute("%GROUP_DESCR%")});
		}
		
		if(group.containsAttribute("%ORG_MEMBERSHIP_NAME%")){
			returnValues.add(new String[]{"page.workitem.groups.labelGroupOrgName", group.getAttribute("%ORG_MEMBERSHIP_NAME%")});
		}

		return returnValues;
	}
	
	private ArrayList<String[]> getGenericAttributes(ManagedObject managedObject) throws SmApiException{
		ArrayList<String[]> returnValues = new ArrayList<String[]>();
		
		// Generic, account and endpoint capability rows all use the groups page prefix, with
		// different label names.
		returnValues.add(new String[]{"page.workitem.groups.labelGenericName", managedObject.getFriendlyName()});
		
		return returnValues;
	}

	private ArrayList<String[]> getAccountAttributes(ManagedObject managedObject) throws SmApiException{
		ArrayList<String[]> returnValues = new ArrayList<String[]>();
		
		returnValues.add(new String[]{"page.workitem.groups.labelAccountName", managedObject.getFriendlyName()});
		
		return returnValues;
	}

	private ArrayList<String[]> getEndpointCapabilityAttributes(ManagedObject managedObject) throws SmApiException{
		ArrayList<String[]> returnValues = new ArrayList<String[]>();
		
		returnValues.add(new String[]{"page.workitem.groups.labelEndpointCapabilityName", managedObject.getFriendlyName()});
		
		return returnValues;
	}

}
