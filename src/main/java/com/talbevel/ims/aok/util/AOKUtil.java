package com.talbevel.ims.aok.util;

import com.ca.iam.model.FilterSearchIterator;
import com.ca.iam.model.IAMAccount;
import com.ca.iam.model.IAMContainer;
import com.ca.iam.model.IAMEndPoint;
import com.ca.iam.model.IAMException;
import com.ca.iam.model.IAMSession;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.exception.ImsRuntimeException;
import com.talbevel.llsdk6.imsapi.metadata.UserConsoleDefinition;

public class AOKUtil {
	
	public static boolean isAOKEnabled(ImsEnvironment env) throws Exception{
		// Exact, case-sensitive match against "A-OK"; any other auth type disables AOK processing.
		return getUserConsoleDefinition(env).getAuthType().equals(AOKConstants.AOK_AUTH);
	}
	
	public static UserConsoleDefinition getUserConsoleDefinition(ImsEnvironment env) throws Exception{
		return env.getEnvironmentSettingsProvider().getUserConsoleDefinition();
	}
	
	/************************************************************************************
	 * Method Name: 			getAOKEndpointName
	 * Description: 				Get AOK Endpoint Name
	 ***********************************************************************************/
	
	public static String getAOKEndpointName(ImsEnvironment env) {
		// Alias "hr" gives "hr-AOK Endpoint"; getEndpointName builds the same value.
		return env.getAlias() + AOKConstants.AOK_ENDPOINT_SUFFIX;
	}
	
	/************************************************************************************
	 * Method Name: 			getEndpointName
	 * Description: 				Get Endpoint Name
	 ***********************************************************************************/
	
	public static String getEndpointName(ImsEnvironment env) {
		return env.getAlias() + AOKConstants.AOK_ENDPOINT_SUFFIX;
	}
	
	/************************************************************************************
	 * Method Name: 			getEndpoint
	 * Description: 				Get Endpoint
	 ***********************************************************************************/
	public static IAMEndPoint getEndpoint(ImsEnvironment env, IAMSession session) throws IAMException{
		// The endpoint is looked up by that name in the "Aok2" namespace of the root domain.
		return session.getRootDomain().getNamespace(AOKConstants.AOK_ENDPOINT_TYPE).getEndPoint(getEndpointName(env));
	}
	
	/************************************************************************************
	 * Method Name: 			getAccount
	 * Input:					jiamContainer - JCS IAMContainer instance representing Accounts container in AOK Endpoint
	 * 									accountName - name of IM User
	 * 									attr2Return - list of user attributes requested
	 * 									waitForOTP - set to false to perform standard search for user; otherwise, the search also requires otpCreate=true
	 * 									returns IAMAccount; throws ImsRuntimeException if one is not found.
	 *
	 * Description: 				Gets the AOK Account for the given User 
	 ***********************************************************************************/
	public static IAMAccount getAccount(IAMContainer jiamContainer, String accountName, 
			String[] attr2Return, boolean waitForOTP) throws Exception {
		
		
		// Without waitForOTP a name "jdoe" gives "(name=jdoe)". With it the filter is
		// "(&(name=jdoe)(otpCreate=true))". Filter special characters in the name are escaped.
		StringBuilder filter = new StringBuilder();
		
		if ( waitForOTP )
			filter.append("(&");

		filter.append('(');
		filter.append(AOKConstants.ACCOUNT_NAME_ATTR);
		filter.append('=');
		filter.append(escapeFilterValue(accountName));
		filter.append(')');
		
		if ( waitForOTP ) {
			
			filter.append('(');
			filter.append(AOKConstants.ACCOUNT_OTP_CREATE_ATTR);
			filter.append("=true))");			
		}		
		
		FilterSearchIterator<? extends IAMAccount> searchResults = 
		(FilterSearchIterator<? extends IAMAccount>)jiamContainer.listAccounts(
				filter.toString(), attr2Return, 0L);
		// This method never returns null. No match throws, and if several accounts match only the
		// first is returned.
		if ( ! searchResults.hasNext())
			throw new ImsRuntimeException("AOKConnectorListener.precessAOKAccount: Failed to retrieve AOK account for user " + accountName);
		else
			return (IAMAccount)searchResults.next();
	}
	
	private static String escapeFilterValue(String value) {
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\': sb.append("\\5c"); break;
			case '*': sb.append("\\2a"); break;
			case '(': sb.append("\\28"); break;
			case ')': sb.append("\\29"); break;
			case '\0': sb.append("\\00"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	
}
