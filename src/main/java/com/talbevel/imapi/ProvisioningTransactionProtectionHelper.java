package com.talbevel.imapi;

import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.Localizer;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.OfflineEndpointTask;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.policy.ProvisioningPolicy;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import org.apache.log4j.Logger;

import java.util.Collection;
import java.util.Set;
import java.util.Vector;

/**
 * Defines helper functions that assist in performing a transaction protection around a provisioning workflow.
 *
 * This interface should be used by implementers of IMS Workflow PP Handlers or other
 * Provisioning APIs and Activities, such as Provisioning Connectors implementations,
 * that are involved with performing an operation in the repository that should be protected
 * against transaction failure in the event that an error is encountered in a later part of a workflow.
 *
 * Note: Provisioning connectors should not perform a transaction protection as they
 * can recover based on the return result from doConfigure.
 * EventHandlers should only perform one transaction protection per event as, once they
 * return from onEvent, it is assumed that they repository is committed at that point.
 *
 * As part of the audit logging the calling IMSEvent should have the attribute
 * IAttributeConstants.ATTR_TITLE_TYPE with one of the values from ITitleTypeConstants shown below:
 * <ul>
 *    	<li><b>CREATE_USER</b> - Used when logging create user activity</li>
 *     	<li><b>CREATE_USER_FAIL</b> - Used when logging create user activity that has failed</li>
 *     	<li><b>CREATE_USER_SUCCESS</b> - Used when logging a successful auto retry for create user activity</li>
 *     	<li><b>MODIFY_USER</b> - Used when logging modify user activity</li>
 *     	<li><b>MODIFY_USER_FAIL</b> - Used when logging modify user activity that has failed</li>
 *     	<li><b>MODIFY_USER_SUCCESS</b> - Used when logging a successful auto retry for modify user activity</li>
 * </ul>
 *
 */
public interface ProvisioningTransactionProtectionHelper
{
	public ManagedObject createAccountFromTemplate(String endPointName, String endPointType, ProvisioningPolicy pp, User dummyUser, ImsEnvironment ie) throws Exception;    

	/**
	 * Needs the endpoint name alongside the account; getEndpointNameForAccount can derive it from
	 * the account alone.
	 */
	public void deleteAccount(ManagedObject account, String endPointName) throws Exception;
    
    public String getEndpointNameForAccount(ManagedObject account) throws Exception;	
    
    public String getEndpointTypeForAccount(ManagedObject account) throws Exception;

    public Collection<ManagedObject> listAccounts(IMEvent evt, User user, Collection<ObjectType> types) throws Exception;	

	/**
	 * Returns true if the endpoint is marked as offline.
	 * It returns false if the endpoint is online and is managed.
	 * It returns true if the endpoint does not exist in the offline endpoint manage object.
	 *
	 * Note: The caller of this method will need to check that the endpoint is managed via a call to ObjectHelper.isManagedEndpoint()
	 * 
	 * @todo Potential performance improvement could be made by updating this method to take ObjectType instead of endPointType String.
	 * 
	 * @param endPointName The name of the endpoint to check (e.g., "LDAP on 10.10.10.60:389"
	 * @param ie The ImsEnvironment that can be used to access the CA IdentityMinder repository.
	 * @return True if the endpoint is marked as offline;false if the endpoint is online and managed,            
     */
	public boolean isEndpointOffline(String endPointName, ImsEnvironment ie);
    
	/**
	 * Pairs with resumeAccount; both take the real-time activity event that drives the change.
	 */
	public void suspendAccount(ManagedObject account, IMEvent rtActivityEvent) throws Exception;
	
    public void resumeAccount(ManagedObject account, IMEvent rtActivityEvent) throws Exception;
    
    public User getProvisioningUser(User user, IMEvent userEvent) throws Exception;        

	public void changePasswordOnAccount(ManagedObject account,
										IMEvent userEvent,
			                            boolean useStrongestPassword,
			                            boolean expirePassword) throws Exception;
    
    /**
     * The operation, endpoint name and endpoint type are plain strings; getEndpointNameForAccount
     * and getEndpointTypeForAccount can supply the last two for an account.
     */
    public IMEvent getManualProvisioningActivityEvent(TaskSession transactionSession,
                                                      ManagedObject account,
                                                      User userAttrValues,
                                                      String operation,
                                                      String endpointName,
                                                      String endpointType) throws Exception;        

    /**
     * Like the other set*OnEvent methods, this returns an IMEvent. Keep using the returned event,
     * since the signature does not promise the argument itself is updated.
     */
    public IMEvent setOriginalOperationOnEvent(IMEvent event, String originalOperation) throws Exception;
    
    public IMEvent setFailedOperationOnEvent(IMEvent event, String failedOperation) throws Exception;

    /**
     * Read side of setFailedOperationOnEvent.
     */
    public String getFailedOperationOnEvent(IMEvent event) throws Exception;
    
    public IMEvent setFailureReasonOnEvent(IMEvent event, String failureReason) throws Exception;

    public IMEvent setPossibleSolutionOnEvent(IMEvent event, String possibleSolution) throws Exception;

    public IMEvent getProvisioningRetryEvent(IMEvent event, TaskSession tSession, User dummyUser) throws Exception;

    public IMEvent addFailedEvent(IMEvent event, IMEvent failedEvent) throws Exception;    

    /**
     * Event-based counterparts of getEndpointNameForAccount and getEndpointTypeForAccount, for
     * when only the event is at hand.
     */
    public String getEndpointNameForEvent(IMEvent event) throws Exception;    

    public String getEndpointTypeForEvent(IMEvent event) throws Exception;    

    public Set<String> getFailedEventIds(IMEvent event) throws Exception;
    
    public int getFailedEventCount(IMEvent event) throws Exception;

    /**
     * Pass an id obtained from getFailedEventIds.
     */
    public IMEvent getFailedEvent(IMEvent event, String failedEventId) throws Exception;

    public IMEvent setRetryFlagOnEvent(IMEvent event, boolean retry) throws Exception;    

    public boolean retryFailedEvent(IMEvent event) throws Exception;    

	public ManagedObject getEndpointForAccount(ManagedObject account) throws Exception;  
	
	public void endOfTaskDeleteOperations(IMEvent event) throws Exception;
	
	public IMEvent setSelfChangeFlagOnEvent(IMEvent event, boolean isSelfChange) throws Exception;
	
	/**
	 * Takes a raw Collection, so element types are not checked at compile time.
	 */
	public IMEvent setChangeAttrsCollectionOnEvent(IMEvent event, Collection changeAttrs) throws Exception;	
    	
	/**
	 * Per the interface contract, processedEvent should carry ATTR_TITLE_TYPE for audit logging.
	 */
	public int updateAccountAttributes(Logger log, 
									   IMSEvent processedEvent, 
									   User userAttrValues, 
									   IMEvent changeUserEvent, 
									   Collection<ManagedObject> accounts, 
									   Localizer localizer) throws Exception;

	public int updateAccountEnableDisableState(Logger log, 
												IMSEvent processedEvent, 
												User personalInformation, 
												IMEvent userEvent, 
												Collection<ManagedObject> accounts,
												Localizer localizer) throws Exception;
	
	/**
	 * Takes thirteen positional arguments, nine of them Strings, so a swapped pair still compiles;
	 * match the order exactly. The IMSEvent should carry ATTR_TITLE_TYPE for audit logging.
	 */
	public IMEvent processManualActivityEvent(IMSEvent event,
							    			  User user,
							    			  ManagedObject account,
							    			  IMEvent changeUserEvent,
							    			  String operation,
							    			  String endPointName,
							    			  String endPointType,
							    			  String failureReason,
							    			  String possibleSolution,
							    			  String originalOperation,
							    			  String failedOperation,
							    			  String accountName,
                                              String objectName) throws Exception;    
	
	/**
	 * Same as the overload above with doRetryEventNeeded added, which makes the retry choice
	 * explicit for the caller.
	 */
	public IMEvent processManualActivityEvent(IMSEvent event,
											  User user,
											  ManagedObject account,
											  IMEvent changeUserEvent,
											  String operation,
											  String endPointName,
											  String endPointType,
											  String failureReason,
											  String possibleSolution,
											  String originalOperation,
											  String failedOperation,
											  String accountName,
											  String objectName,
											  boolean doRetryEventNeeded) throws Exception;
	
    /**
     * Unlike processManualActivityEvent, this takes no changeUserEvent and no original or failed
     * operation. The IMSEvent should still carry ATTR_TITLE_TYPE.
     */
    public IMEvent processNonManagedManualActivityEvent(IMSEvent event,
									    				User user,
									    				ManagedObject account,
									    				String operation,
									    				String endPointName,
									    				String endPointType,
									    				String failureReason,
									    				String possibleSolution) throws Exception;

    public void enqueueRetryEvent(Logger log, IMSEvent event) throws Exception;

    public boolean isRetryEventNeeded(String envId) throws Exception;

    public boolean isNonManagedEndpoint(ObjectType objType, ImsEnvironment ie) throws Exception;

    /**
     * Return true if the provided accountName already exists for the provided user.
     * @param event
     * @param user
     * @param accountName
     * @return
     * @throws Exception 
     */
    public boolean isAccountAlreadyExists(IMEvent event, User user, String accountName) throws Exception;
    
    /**
     * Gets the Title Type (e.g., 'Create Account Success') for the provided event
     * in the format that is encoded as part of the Audit Event message.
     * 
     * @param event
     * @return The Title Type for the audit event (e.g., 'CREATE_USER').
     * @throws Exception
     */
    public String getTitleType(IMEvent event) throws Exception;
    
	/**
	 * Neither deleteManagedObject overload declares a checked exception, so a failure can reach
	 * the caller only as an unchecked exception.
	 */
	public void deleteManagedObject(String id, String idPartialName, TaskSession session);
    
	public void deleteManagedObject(TaskSession session);

    /**
     * Marks an endpoint as offline or online (marking online, effectively deletes the endpoint).
     * @param endPointName The name of the endpoint (e.g., "LDAP on 10.10.10.60:389").
     * @param username The account's username if provided.  Will be something like "unknown (LDAP on 10.10.10.60:389)" 
     *                 if the username is not known.
     * @param ie The ImsEnvironment used to open the CIM repository.
     * @param isOffline Set to true to mark endPointName as offline;false to mark endPointName as online (deletes endpoint).            
     */	    
    public void markEndPointOffline(String endPointName, 
    		                        String username, 
    		                        ImsEnvironment ie,
    		                        boolean isOffline,
    		                        TaskSession session) throws Exception;
    
    /**
     * Creates (marks) an endpoint as offline.
     * @param endPointName The name of the endpoint (e.g., "LDAP on 10.10.10.60:389").
     * @param endPointType The type of endpoint (e.g., Directory, Database, Group, Resource)
     * @param accountName The account's username if provided.  Will be something like "unknown (LDAP on 10.10.10.60:389)" 
     *                 if the username is not known.
     *  @param accountType The type of account (e.g., user, Investor_Profile_Group, Investor_Profile)            
     */	    
    public void createManagedObject(String durationStr,
            						String durationConfidence,	    								
            						TaskSession session,
            						String endPointName,
            						String endPointType,
            						String accountName,
            						String accountType);
    
    
	/**
	 * There are three findManagedObject overloads. The two-argument ones differ only in parameter
	 * order: (String, TaskSession) returns one OfflineEndpointTask, while (TaskSession, String)
	 * returns a Vector.
	 */
	public OfflineEndpointTask findManagedObject(String attr,
	        									 String name,
                          						 String phrase,
                          						 TaskSession session) throws Exception;
    
	public OfflineEndpointTask findManagedObject(String name,
            									 TaskSession session) throws Exception;
	
	/**
	 * Swapping the two arguments selects the single-result overload instead.
	 */
	public Vector<OfflineEndpointTask> findManagedObject(TaskSession session, String name) throws Exception;
}
