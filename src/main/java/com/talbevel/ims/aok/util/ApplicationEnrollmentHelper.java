/*
 * Enrolls or unenrolls a user in an application by rewriting the JSON array held in the
 * applications attribute of the user's A-OK account. Each public method returns at once unless the
 * console auth type is A-OK. Otherwise it opens a session through JCSJIAMSessionHelper, resolves
 * the endpoint and its Accounts container via AOKUtil, and finds the account by the user's
 * friendly name. It then edits the array, sets it back, and commits, resets and checks the last
 * commit status. Once the try is entered, the finally block closes the session, so no path leaves
 * it open.
 */
package com.talbevel.ims.aok.util;

import com.ca.commons.json.JSONArray;
import com.ca.commons.json.JSONObject;
import com.ca.commons.json.JSONValue;
import com.ca.iam.model.IAMAccount;
import com.ca.iam.model.IAMCommitStatus;
import com.ca.iam.model.IAMContainer;
import com.ca.iam.model.IAMEndPoint;
import com.ca.iam.model.IAMSession;
import com.talbevel.ims.util.StringUtil;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.exception.ImsRuntimeException;
import com.talbevel.llsdk6.imsapi.managedobject.User;

import org.apache.log4j.Logger;

/**
 * This class helps to enroll/unenroll Applications
 * 
 *
 */

public class ApplicationEnrollmentHelper {
	
/********************************************************************************
 * Variables
 ********************************************************************************/
	public static final Logger logger = Logger.getLogger("com.talbevel.ims.aok.ApplicationEnrollmentHelper");

	/************************************************************************************
	 * Method Name: 			enrollment
	 * Description: 				Enroll user in given applications
	 ***********************************************************************************/
	  public static void enrollment(User user, String application, String userFederationID)  throws Exception{
		  
		// Returns before any session is opened, so there is nothing to close.
		if (!AOKUtil.isAOKEnabled(user.getImsEnvironment()))
				return;
			
			
			IAMSession session=null;
			try{
				
				ImsEnvironment ime = user.getImsEnvironment();
				// If no initializer plugin is found this is null, and closeJIAMSession in the
				// finally block skips a null session.
				session = JCSJIAMSessionHelper.getJIAMSession(ime);
				IAMEndPoint imsAOKEndPoint =AOKUtil.getEndpoint(ime,session);
				IAMContainer imsAOKEndPointUserContainer = 
					   imsAOKEndPoint.getChildContainer(AOKConstants.ACCOUNT_CONTAINER_NAME, AOKConstants.ACCOUNT_CONTAINER_TYPE);
				
				// Fetches only the applications attribute. getAccount throws ImsRuntimeException
				// when no account matches, and the catch below logs and rewraps it.
				IAMAccount oldAOKAcc = AOKUtil.getAccount(imsAOKEndPointUserContainer, user.getFriendlyName(), new String[]{AOKConstants.ACCOUNT_APPLICATIONS_ATTR}, false);
				
				if(oldAOKAcc == null ){
					throw new ImsRuntimeException("ApplicationEnrollmentHelper.enrollment: Cannot find AOK user " + user.getFriendlyName());
				}
				
				String oldApp=oldAOKAcc.getPropertyAsString(AOKConstants.ACCOUNT_APPLICATIONS_ATTR);
				// An account whose attribute is empty is left as is: no first entry is created,
				// and the method returns without committing.
				if (StringUtil.isEmpty(oldApp)) {
					logger.warn("ApplicationEnrollmentHelper.enrollment: User " + user.getFriendlyName() + " is not enrolled in the given application " + application);
					return;
				}
				
				
				// The stored string is parsed as an array such as
				// [{"appid":"crm","appstatus":"102"}].
				JSONArray applicationsArr=new JSONArray(JSONValue.jsonParse(oldApp).arrayValue());
				int nums=applicationsArr.size();
				
				
				JSONObject appObj=null;
				int index=-1;
				// The loop has no break, so when several entries share the appid, the last one
				// wins and only that one is updated.
				for(int i=0;i<nums;i++){
					JSONObject obj=(JSONObject)applicationsArr.get(i).getValue();
					String app=obj.get(AOKConstants.ACCOUNT_APP_ID_ATTR).stringValue("");
					if(application.equals(app)) {
						appObj=obj;
						index=i;
					}
				}
				
				// The three fields below are set on either a new or a found entry, so an excluded
				// entry is made active again with status 1 and its login and federation IDs
				// overwritten.
				if(appObj==null){
					appObj=new JSONObject();
				}
				appObj.put(AOKConstants.ACCOUNT_APP_LOGIN_ID_ATTR, JSONValue.jsonString(user.getFriendlyName()));
				appObj.put(AOKConstants.ACCOUNT_APP_FED_ID_ATTR, JSONValue.jsonString(userFederationID));
				appObj.put(AOKConstants.ACCOUNT_APP_STATUS_ATTR, JSONValue.jsonString(AOKConstants.ACCOUNT_APP_ACTIVE_STATUS));
				
				// Only a new entry gets the appid and is appended. A found entry keeps its slot:
				// for [A,B] with application B, index is 1 and slot 1 is replaced.
				if(index==-1){
					appObj.put(AOKConstants.ACCOUNT_APP_ID_ATTR, JSONValue.jsonString(application));
					applicationsArr.add(JSONValue.jsonObject(appObj));
				}else{
					applicationsArr.set(index, JSONValue.jsonObject(appObj)) ;
				}
									
				oldAOKAcc.setPropertyAsString(AOKConstants.ACCOUNT_APPLICATIONS_ATTR, applicationsArr.toString());
				session.commit();
				session.reset();
				
				// A null status, or any code other than 667, makes the method throw.
				IAMCommitStatus status = session.getLastCommitStatus();
				if (status != null) {
					
					int statusCode = status.getStatus();
					// 667: commit successful, 671: commit cancelled
					if (statusCode == 667)  { 
						logger.debug("ApplicationEnrollmentHelper.enrollment: User " + user.getFriendlyName() + " is enrolled successfully in the given application " + application);
					}else if(statusCode == 671){
						throw new ImsRuntimeException("ApplicationEnrollmentHelper.enrollment: Enrollment in application " + application 
								+ " is cancelled for user " + user.getFriendlyName());
					}else{
						throw new ImsRuntimeException("ApplicationEnrollmentHelper.enrollment: Failed to enroll user " + user.getFriendlyName() + " in application " + application);
					}
				} else {
					throw new ImsRuntimeException("ApplicationEnrollmentHelper.enrollment: Enrollment in application " + application 
							+ " commitment has not yet been performed for user " + user.getFriendlyName());
				}
			}catch(Exception e){
				// Every exception, including the ImsRuntimeExceptions thrown above, is logged
				// without its stack trace and wrapped in a new ImsRuntimeException.
				logger.error("ApplicationEnrollmentHelper.enrollment: Failed to enroll user " + user.getFriendlyName() + " in application " + application);
				throw new ImsRuntimeException(e);
			}finally {
				
				JCSJIAMSessionHelper.closeJIAMSession(session);
			}

	 }
	  
		/************************************************************************************
		 * Method Name: 			unenrollment
		 * Description: 				Unenroll user in given applications
		 ***********************************************************************************/
	  public static void unenrollment(User user, String application)  throws Exception{
			
			if (!AOKUtil.isAOKEnabled(user.getImsEnvironment()))
				return;
			
			logger.debug("ApplicationEnrollmentHelper.unenrollment: Unenroll user " + user.getFriendlyName() + " from application " + application);
			
			IAMSession session=null;
			try{
				ImsEnvironment ime = user.getImsEnvironment();
				session = JCSJIAMSessionHelper.getJIAMSession(ime);
				IAMEndPoint imsAOKEndPoint =AOKUtil.getEndpoint(ime,session);
				IAMContainer imsAOKEndPointUserContainer = 
					   imsAOKEndPoint.getChildContainer(AOKConstants.ACCOUNT_CONTAINER_NAME, AOKConstants.ACCOUNT_CONTAINER_TYPE);
				
				IAMAccount jiamAOKAccount = AOKUtil.getAccount(imsAOKEndPointUserContainer, user.getFriendlyName(), new String[]{AOKConstants.ACCOUNT_APPLICATIONS_ATTR}, false);
				
				// Unlike enrollment, a null account is only logged. A missing account still throws
				// inside getAccount, and the ImsRuntimeException catch passes that on unchanged.
				if(jiamAOKAccount == null ){
					logger.warn("ApplicationEnrollmentHelper.unenrollment: Cannot find AOK user " + user.getFriendlyName());
					return;
				}
				
								
				String apps=jiamAOKAccount.getPropertyAsString(AOKConstants.ACCOUNT_APPLICATIONS_ATTR);
				if (StringUtil.isEmpty(apps)) {
					logger.warn("ApplicationEnrollmentHelper.unenrollment: User " + user.getFriendlyName() + " is not enrolled in the given application " + application);
					return;
				}
				
				JSONArray applicationsArr=new JSONArray(JSONValue.jsonParse(apps).arrayValue());
				int index=-1;
				// Stops at the first entry with a matching appid. An entry that is already
				// excluded ends the method without a commit. Otherwise only its status changes to
				// 102, and the entry stays in the array rather than being removed.
				for(int i=0;i<applicationsArr.size();i++){
					
					JSONObject obj=(JSONObject)applicationsArr.get(i).getValue();
					String app=obj.get(AOKConstants.ACCOUNT_APP_ID_ATTR).stringValue("");
					if(application.equals(app)){
						String oldStatus=obj.get(AOKConstants.ACCOUNT_APP_STATUS_ATTR).stringValue("");
						if(AOKConstants.ACCOUNT_APP_EXCLUDE_STATUS.equals(oldStatus)){
							logger.warn("ApplicationEnrollmentHelper.unenrollment: User " + user.getFriendlyName() + " is not enrolled in the given application " + application);
							return;
						}else{
							obj.put(AOKConstants.ACCOUNT_APP_STATUS_ATTR, JSONValue.jsonString(AOKConstants.ACCOUNT_APP_EXCLUDE_STATUS));
							applicationsArr.set(i, JSONValue.jsonObject(obj));
							index=i;
							break;
						}
					}
				}
				
				//user has not enrolled in the given app
				if(index==-1){
					logger.warn("ApplicationEnrollmentHelper.unenrollment: User " + user.getFriendlyName() + " is not enrolled in the given application " + application);
					return;
				}
				
				
				// Reached only when an entry was changed, so unknown or already excluded
				// applications never cause a commit.
				jiamAOKAccount.setPropertyAsString(AOKConstants.ACCOUNT_APPLICATIONS_ATTR, applicationsArr.toString());
				session.commit();
				session.reset();
				
				IAMCommitStatus status = session.getLastCommitStatus();
				if (status != null) {
					
					int statusCode = status.getStatus();
					// 667: commit successful, 671: commit cancelled
					if (statusCode == 667)  { 
						logger.debug("ApplicationEnrollmentHelper.unenrollment: User " + user.getFriendlyName() + " is unenrolled successfully from the given application " + application);
					}else if(statusCode == 671){
						throw new ImsRuntimeException("ApplicationEnrollmentHelper.unenrollment: Unenrollment from application " + application
								+ " is cancelled for user " + user.getFriendlyName());
					}else{
						throw new ImsRuntimeException("ApplicationEnrollmentHelper.unenrollment: Failed to unenroll user " 
								+ user.getFriendlyName() + " from application " + application);
					}
				} else {
					throw new ImsRuntimeException("ApplicationEnrollmentHelper.unenrollment:unenrollment commitment has not yet been performed for user " + user.getFriendlyName());
				}				
			}catch(ImsRuntimeException is){
				throw is;
			}catch(Exception e){
				logger.error("ApplicationEnrollmentHelper.unenrollment: Failed to unenroll user " 
						+ user.getFriendlyName() + " from application " + application, e);
				throw new ImsRuntimeException(e);
			} finally {
				JCSJIAMSessionHelper.closeJIAMSession(session);
			}
			
			
		}
}
