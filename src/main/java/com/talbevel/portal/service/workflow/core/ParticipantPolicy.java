package com.talbevel.portal.service.workflow.core;

import com.talbevel.ims.util.UtilMethods;
import com.talbevel.portal.service.workflow.IWorkflowConstants;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Holds the policy informations for the participant resolver creation.
 *
 */
public class ParticipantPolicy implements Cloneable, Serializable
{
	private static final long serialVersionUID = 2994755212861992425L;

	private String requestKey;

	/**
	 * Sorted by resolver input name. After any constructor this is never null, and update()
	 * refills the same instance rather than replacing it.
	 */
	private SortedMap participantResolverInput;

	private String resolverName;

	private String approvalTaskName;

	private String emailPolicyName;

	private String approvalMode;

	private String approvalSubsetMode;
	
	private boolean requiresTimeout;
	
	private boolean requiresConsultation;

	/**
	 * -1 means no timeout. The readers set requiresTimeout from timeout != -1.
	 */
	private int timeout;
	
	
	public boolean isRequiresConsultation() {
		return requiresConsultation;
	}

	public void setRequiresConsultation(boolean requiressConsultation) {
		this.requiresConsultation = requiressConsultation;
	}

	/**
	 * 
	 * @return the subset strategy to use. this value applies only if approvalMode is set to "subset" {@link #getApprovalMode()}
	 * @see #APPROVAL_MODE_SUBSET_NUMBER
	 * @see #APPROVAL_MODE_SUBSET_PERCENT
	 */
	public String getApprovalSubsetMode() {
		return approvalSubsetMode;
	}

	/**
	 * sets the subset strategy to use. this value applies only if approvalMode is set to "subset" {@link #getApprovalMode()}
	 * @param approvalSubsetMode one of {@link #APPROVAL_MODE_SUBSET_NUMBER} and {@link #APPROVAL_MODE_SUBSET_PERCENT}
	 * @see #APPROVAL_MODE_SUBSET_NUMBER
	 * @see #APPROVAL_MODE_SUBSET_PERCENT
	 */
	public void setApprovalSubsetMode(String approvalSubsetMode) {
		this.approvalSubsetMode = approvalSubsetMode;
	}

	/**
	 * 
	 * @return the participant approval mode
	 * @see #APPROVAL_MODE_ALL
	 * @see #APPROVAL_MODE_ANY
	 * @see #APPROVAL_MODE_SUBSET
	 */
	public String getApprovalMode() {
		return approvalMode;
	}

	/**
	 * sets the approval mode
	 * @param approvalMode one of {@link #APPROVAL_MODE_ALL}, {@link #APPROVAL_MODE_ANY} and {@link #APPROVAL_MODE_SUBSET}
	 * @see #APPROVAL_MODE_ALL
	 * @see #APPROVAL_MODE_ANY
	 * @see #APPROVAL_MODE_SUBSET
	 */
	public void setApprovalMode(String approvalMode) {
		this.approvalMode = approvalMode;
	}

	/**
	 * Returns the live map, not a copy. A later update() clears and refills this same instance, so
	 * a held reference sees the new content.
	 */
	public SortedMap getResolverInput()
	{
		return participantResolverInput;
	}

	public String getParticipantResolver()
	{
		return resolverName;
	}
	
	public void setParticipantResolver(String participantResolver)
	{
		resolverName = participantResolver;
	}

	public String getEmailPolicyName()
	{
		return (this.emailPolicyName);
	}
	public void setEmailPolicyName(String emailPolicyName)
	{
		this.emailPolicyName = emailPolicyName;
	}
	
	public String getRequestKey()
	{
		return requestKey;
	}
	
	public String getApprovalTaskName()
	{
		return approvalTaskName;
	}
	
	public boolean requiresTimeout()
	{
		return requiresTimeout;
	}
	public int getTimeout()
	{
		return timeout;
	}
	public void setApprovalTaskName(String approvalTaskName)
	{
		this.approvalTaskName = approvalTaskName;
	}
	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}
	
	
	/**
	 * Instantiate a ParticipantPolicy with a requestKey, a participant resolver, a task approval name and a resolver input parameter for the resolver.
	 * 
	 * The default values of the parameter are :<br/>
	 * <b>ApprovalMode : ANY</b><br/>
	 * <b>ApprovalSubsetMode : null</b><br>
	 * <b>Timeout : -1</b><br/>
	 * <b>RequiresConsultation : false</b><br/>
	 * @param requestKey 
	 * 		The requestKey of the related participant request
	 * @param resolverName
	 * 		The participant resolver
	 * @param approvalTaskName
	 * 		The name of the task after which human approval is requested
	 * @param resolverInput
	 * 		The resolver input parameters map (name, value)
	 */
	public ParticipantPolicy (String requestKey, String resolverName, String approvalTaskName, Map resolverInput)
	{
		this(requestKey, resolverName, approvalTaskName, resolverInput, false, false, -1);
	}

	/**
	 * 
	 * Instantiate a ParticipantPolicy with a requestKey, a participant resolver, a task approval name, a resolver input parameter for the resolver, and timeout related parameters.
	 * 
	 * The default values of the parameter are :<br/>
	 * <b>ApprovalMode : ANY</b><br/>
	 * <b>ApprovalSubsetMode : null</b><br>
	 * @param requestKey 
	 * 		The requestKey of the related participant request
	 * @param resolverName
	 * 		The participant resolver
	 * @param approvalTaskName
	 * 		The name of the task after which human approval is requested
	 * @param resolverInput
	 * 		The resolver input parameters map (name, value)
	 * @param requiresTimeout
	 * 	Whether the timeout fields should be taken into consideration
	 * @param requiresConsultation
	 * 	Whether the consultant framework may be called upon if the participant policy is not satisfied
	 * @param timeout
	 * 	If {@link #requiresTimeout} is true, the delay after which the participantPolicy should be marked as invalid
	 */
	public ParticipantPolicy (String requestKey, String resolverName, String approvalTaskName, Map resolverInput, boolean requiresTimeout, boolean requiresConsultation, int timeout)
	{
		this(requestKey, resolverName, approvalTaskName, APPROVAL_MODE_ANY, null, null, resolverInput, requiresTimeout, requiresConsultation, timeout);
	}
	
	/**
	 * 
	 * @param requestKey 
	 * 		The requestKey of the related participant request
	 * @param resolverName
	 * 		The participant resolver
	 * @param approvalTaskName
	 * 		The name of the task after which human approval is requested
	 * @param approvalMode
	 * @param approvalSubsetMode
	 * @param emailPolicyName
	 * @param resolverInput
	 * 		The resolver input parameters map (name, value)
	 * @param requiresTimeout
	 * 	Whether the timeout fields should be taken into consideration
	 * @param requiresConsultation
	 * 	Whether the consultant framework may be called upon if the participant policy is not satisfied
	 * @param timeout
	 * 	If {@link #requiresTimeout} is true, the delay after which the participantPolicy should be marked as invalid
	 */
	public ParticipantPolicy (String requestKey, String resolverName, String approvalTaskName, String approvalMode, String approvalSubsetMode, String emailPolicyName, Map resolverInput, boolean requiresTimeout, boolean requiresConsultation, int timeout)
	{
		this.requestKey = requestKey;
		update(resolverName, approvalTaskName, approvalMode, approvalSubsetMode, emailPolicyName, resolverInput, requiresTimeout, requiresConsultation, timeout);
	}
	
	/**
	 * A name made only of whitespace counts as unset.
	 */
	public boolean isResolverSet()
	{
		if (resolverName != null && resolverName.trim().length() > 0)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * The new policy starts with a null map, so update() copies the input into a fresh TreeMap.
	 * The clone and the original do not share the map itself, though they share its values.
	 */
	public Object clone()
	{
		return new ParticipantPolicy(requestKey, resolverName, approvalTaskName, approvalMode, approvalSubsetMode, emailPolicyName, participantResolverInput, requiresTimeout, requiresConsultation, timeout);
	}
	
	public boolean valid()
	{
		// The request key "consultant" needs no resolver name. Every other key needs a non-empty
		// one.
		if (!UtilMethods.empty(requestKey) &&
				("consultant".equals(getRequestKey())
						|| !UtilMethods.empty(resolverName)) &&
				!UtilMethods.empty(approvalTaskName) &&
				 participantResolverInput != null)
		{
			return true;
		}
		return false;
	}

	/**
	 * reads a participant policy from a map produces by an event instance.
	 * Key names are transformed using the following pattern:
	 * [eventName].pp.[requestKey].[element]
	 * where element can be either :
	 * <ul>
	 * <li>{@code resolverName}</li>
	 * <li>{@code aprovalTaskName}</li>
	 * <li>{@code aprovalMode}</li>
	 * <li>{@code aprovalSubsetMode}</li>
	 * <li>{@code approvalConsultation}</li>
	 * <li>{@code timeout}</li>
	 * <li>{@code emailPolicyName}</li>
	 * <li>{@code rd.[resolverInputName]}</li>
	 * </ul>
	 * @param eventName the name of the event (ita management function)
	 * @param requestKey the request key of the participant policy
	 * @param eventProperties the map of properties
	 * @return the {@link ParticipantPolicy} read from the properties
	 */
	public static ParticipantPolicy readEventParticipantPolicy(String eventName, String requestKey, Map eventProperties) {
		return readParticipantPolicy(eventName, requestKey, eventProperties);
	}

	/**
	 * reads a participant policy from a task configuration
	 * @param requestKey the request key of the participant request that should belong to the policy
	 * @param taskProperties
	 * 	the configuration of the task 
	 * @return the {@link ParticipantPolicy}
	 */
	public static ParticipantPolicy readTaskParticipantPolicy(String requestKey, Map taskProperties) {
		return readParticipantPolicy("WORKFLOW_PROCESS", requestKey, taskProperties);
	}

	private static ParticipantPolicy readParticipantPolicy(String prefix,
			String requestKey, Map eventProperties) {
		// Example: prefix "WORKFLOW_PROCESS" and request key "approvers" give
		// "WORKFLOW_PROCESS.pp.approvers.". The element names below, including the "aprov"
		// spelling, must match the keys the writers produce.
		prefix += "." + "pp" + "." + requestKey + ".";
		
		String resolverName = (String) eventProperties.get(prefix + "resolverName");
		// A missing resolver name is accepted only for the consultant request.
		if (!"consultant".equals(requestKey)) {
			//resolver name is required only for real participants requests
			if (UtilMethods.empty(resolverName)) {
				return null;
			}
		}
		String approvalTaskName = (String) eventProperties.get(prefix + "aprovalTaskName");
		// Without an approval task name there is no policy, and null is returned.
		if (UtilMethods.empty(approvalTaskName))
			return null;
		String approvalMode = (String) eventProperties.get(prefix + "aprovalMode");
		if (UtilMethods.empty(approvalMode))
			approvalMode = ParticipantPolicy.APPROVAL_MODE_ANY;
		String approvalSubsetMode = (String) eventProperties.get(prefix + "aprovalSubsetMode");
		// True only for "true" in any case. A missing key gives false.
		boolean requiresConsultation = (new Boolean((String)eventProperties.get(prefix + "approvalConsultation"))).booleanValue();
		String emailPolicyName = (String)eventProperties.get(prefix + "emailPolicyName");
		// Absent timeout gives -1 (no timeout). An unparsable value falls back to 60. Example:
		// "30" gives 30, "abc" gives 60, and "-1" gives -1, which again means no timeout.
		int timeout = -1;
		String timeoutStr = (String) eventProperties.get(prefix + "timeout");
		if (!UtilMethods.empty(timeoutStr)) {
			timeout = IWorkflowConstants.USERDATA_PARTICIPANT_TIMEOUT_DEFAULT;
			try {
				timeout = Integer.parseInt(timeoutStr);
			} catch (NumberFormatException e) {
			}
		}
		
		TreeMap resolverInputs = new TreeMap();
		// Input keys look like "WORKFLOW_PROCESS.pp.approvers.rd.group". The input name is
		// everything after the prefix, here "group", so dots elsewhere do not move it.
		prefix += "rd" + ".";

		Iterator keys = eventProperties.keySet().iterator();
		while(keys.hasNext()) {
			String key = (String) keys.next();
			if(key.startsWith(prefix)) {
				String rdKey = key.substring(prefix.length());
				resolverInputs.put(rdKey, eventProperties.get(key));
			}
		}

		return new ParticipantPolicy(requestKey, resolverName, approvalTaskName, approvalMode, approvalSubsetMode, emailPolicyName, resolverInputs, timeout != -1, requiresConsultation, timeout);
	}

	/**
	 * updates the participant policy with the given policy related information
	 * Additionally sets the following properties:
	 * <ul>
	 * <li>approvalMode: {@link #APPROVAL_MODE_ANY}</li>
	 * <li>approvalSubMode: null</li>
	 * <li>requiresConsultation: false</li>
	 * <li>requiresTimeout: false</li>
	 * <li>timeout: -1</li>
	 * </ul>
	 * @param resolverName the name of the participant resolver
	 * @param approvalTaskName the name of the task after which human approval should be requested
	 * @param resolverInput a map of resolver input parameters name => value
	 */
	public void  update(String resolverName, String approvalTaskName, Map resolverInput) {
		// Resets approval mode, subset mode, email policy, consultation and timeout to their
		// defaults, as listed above.
		update(resolverName, approvalTaskName, APPROVAL_MODE_ANY, null, null, resolverInput, false, false, -1);
	}

	/**
	 * updates the participant policy with the given policy related information
	 * @param resolverName the name of the participant resolver
	 * @param approvalTaskName the name of the task after which human approval should be requested
	 * @param approvalMode the approval mode, one of {@link #APPROVAL_MODE_ALL}, {@link #APPROVAL_MODE_ANY} and {@link #APPROVAL_MODE_SUBSET}
	 * @param approvalSubsetMode the subset mode if approvalMode is {@link #APPROVAL_MODE_SUBSET}
	 * @param emailPolicyName the name of the email policy to use for notifications (can be null)
	 * @param resolverInput a map of resolver input parameters name => value
	 * @param requiresTimeout whether the policy has a timeout
	 * @param requiresConsultation whether the policy needs to be updated by the consultant in case of fail
	 * @param timeout the timeout value
	 */
	public void update(String resolverName, String approvalTaskName, String approvalMode, String approvalSubsetMode, String emailPolicyName, Map resolverInput, boolean requiresTimeout, boolean requiresConsultation, int timeout) {
		this.resolverName = resolverName;
		this.approvalTaskName = approvalTaskName;
		this.approvalMode = approvalMode;
		this.approvalSubsetMode = approvalSubsetMode;
		this.emailPolicyName = emailPolicyName;
		this.requiresTimeout = requiresTimeout;
		this.timeout = timeout;
		this.requiresConsultation = requiresConsultation;
		// The map instance is kept and refilled, never swapped, so references from
		// getResolverInput() stay current.
		if (resolverInput != null)
		{
			// Passing the current map back leaves it untouched. Clearing it first and then copying
			// from it would empty it.
			if (resolverInput != participantResolverInput)
			{
				if (participantResolverInput != null)
				{
					// Clearing before putAll drops names that are absent from the new input.
					participantResolverInput.clear();
					participantResolverInput.putAll(resolverInput);
				}
				else
				{
					participantResolverInput = new TreeMap(resolverInput);
				}
			}
		}
		else
		{
			// A null input empties the map but never makes the field null.
			if (participantResolverInput != null)
			{
				participantResolverInput.clear();
			}
			else
			{
				participantResolverInput = new TreeMap();
			}
		}
	}
	
	public static final String PARTICIPANT_POLICY = "ParticipantPolicy";
	public static final String RESOLVER_INPUT_VALUE = "value";
	public static final String RESOLVER_INPUT_NAME = "name";
	public static final String PARTICIPANT_RESOLVER_INPUT = "ParticipantResolverInput";
	public static final String APPROVAL_TASK_TAG = "ApprovalTaskTag"; 
	public static final String APPROVAL_TIMEOUT = "ApprovalTimeout";
	public static final String APPROVAL_CONSULTATION = "ApprovalConsultation";
	public static final String PARTICIPANT_RESOLVER_NAME = "ParticipantResolverName";
	public static final String PARTICIPANT_REQUEST_KEY = "ParticipantRequestKey";
	public static final String EMAIL_POLICY_NAME = "EmailPolicyName";
	public static final String APPROVAL_MODE = "ApprovalMode";
	public static final String APPROVAL_SUBSET_MODE = "ApprovalSubsetMode";
	/**
	 * approval is given once all the participants have approved
	 */
	public static final String APPROVAL_MODE_ALL = "all";
	/**
	 * correspond to the default approval mode : approval is given if any of the participants has approved
	 */
	public static final String APPROVAL_MODE_ANY = "any";
	/**
	 * approval resides in the number of participant for which the approval is to be reached before marking the workflow as approved
	 */
	public static final String APPROVAL_MODE_SUBSET = "subset";
	
	/**
	 * approval APPROVAL_MODE_SUBSET will be expressed as a number of participants
	 */
	public static final String APPROVAL_MODE_SUBSET_NUMBER = "subset_number";
	
	/**
	 * approval APPROVAL_MODE_SUBSET will be expressed as a percentage of participants
	 */
	public static final String APPROVAL_MODE_SUBSET_PERCENT = "subset_percent";
	
	/**
	 * Example: "WORKFLOW_PROCESS.pp.approvers.rd.group" gives true. The key needs at least three
	 * dot-separated parts with "pp" second, and a null key throws NullPointerException.
	 */
	public static boolean isParticipantPolicyRelated(String linkedDataKey) {
		String[] keySplit = linkedDataKey.split("\\.");
		return (keySplit.length > 2 && keySplit[1].equals("pp"));
	}
	
	/**
	 * Writes request key, resolver name, task name and, if set, the email policy, all under the
	 * prefix. Approval mode, subset mode, timeout and consultation are not written here.
	 */
	public void getRawData(String prefix, Map rawData) {
		rawData.put(prefix + PARTICIPANT_REQUEST_KEY, getRequestKey());
		rawData.put(prefix + PARTICIPANT_RESOLVER_NAME, getParticipantResolver());
		rawData.put(prefix + APPROVAL_TASK_TAG, getApprovalTaskName());
		if (!UtilMethods.empty(emailPolicyName))
			rawData.put(prefix + EMAIL_POLICY_NAME, getEmailPolicyName());

		String resolverInputRawDataPrefix = prefix + PARTICIPANT_RESOLVER_INPUT;

		// Indexes start at 0 in input name order. Example: prefix "p." gives
		// "p.ParticipantResolverInput0.name" and "p.ParticipantResolverInput0.value".
		int resolverInputIndex = 0;
		Iterator entries = getResolverInput().entrySet().iterator();
		while (entries.hasNext())
		{
			Map.Entry entry = (Map.Entry)entries.next();
			rawData.put(resolverInputRawDataPrefix + resolverInputIndex + "." + RESOLVER_INPUT_NAME, entry.getKey());
			rawData.put(resolverInputRawDataPrefix + resolverInputIndex + "." + RESOLVER_INPUT_VALUE, entry.getValue());
			resolverInputIndex++;
		}
	}
	
	/**
	 * Reads keys without a prefix. Each key starting with "ParticipantResolverInput" must map to a
	 * Map holding "name" and "value" entries.
	 */
	public static ParticipantPolicy createFromRawData(Map rawData)
	{
		String requestKey = (String)rawData.get(PARTICIPANT_REQUEST_KEY);
		String participantResolverName = (String)rawData.get(PARTICIPANT_RESOLVER_NAME);
		String approvalTaskName = (String)rawData.get(APPROVAL_TASK_TAG);
		String emailPolicyName = (String)rawData.get(EMAIL_POLICY_NAME);
		String approvalMode = (String)rawData.get(APPROVAL_MODE);
		String approvalSubsetMode = (String)rawData.get(APPROVAL_SUBSET_MODE);
		String timeoutStr = (String)rawData.get(APPROVAL_TIMEOUT);
		// True only for "true" in any case. A missing key gives false.
		boolean consultation = new Boolean((String)rawData.get(APPROVAL_CONSULTATION));
		
		int timeout = convertTimeout(timeoutStr);
		if (UtilMethods.empty(approvalMode))
			approvalMode = ParticipantPolicy.APPROVAL_MODE_ANY;
		Map resolverMap = new TreeMap();
		Iterator keys = rawData.keySet().iterator();
		while (keys.hasNext())
		{
			String resolverInputKey = (String)keys.next();
			if (resolverInputKey.startsWith(PARTICIPANT_RESOLVER_INPUT))
			{
				Map resolverInput = (Map)rawData.get(resolverInputKey);
				// The names go into a TreeMap with natural ordering, so a null name throws
				// NullPointerException.
				resolverMap.put(resolverInput.get(RESOLVER_INPUT_NAME), resolverInput.get(RESOLVER_INPUT_VALUE));
			}
		}

		return new ParticipantPolicy(requestKey, participantResolverName, approvalTaskName, approvalMode, approvalSubsetMode, emailPolicyName, resolverMap, timeout == -1 ? false : true , consultation, timeout);
	}

	/**
	 * Null or empty input gives -1. An unparsable value gives 60. Anything else is the parsed
	 * number, negatives included.
	 */
	public static int convertTimeout(String timeoutStr) {
		int timeout = -1;
		if (!UtilMethods.empty(timeoutStr)) {
			timeout = IWorkflowConstants.USERDATA_PARTICIPANT_TIMEOUT_DEFAULT;
			try {
				timeout = Integer.parseInt(timeoutStr);
			} catch (NumberFormatException e) {
			}
		}
		return timeout;
	}

	public void setRequiresTimeout(String timeoutRequiredStr){

		// Only "true" in any case sets the flag. The timeout value is left unchanged.
		this.requiresTimeout = Boolean.parseBoolean(timeoutRequiredStr);
		
	}
}
