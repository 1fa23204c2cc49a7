/*
 * Holds the description of one participant request: its key, display name, description, timeout
 * and capability flags. The name and description are passed through a Localizer when read, and the
 * name falls back to the raw key when none is set. Equality and hashing use only the key, name,
 * description and timeout values, plus the timeout flag in equals.
 */
package com.talbevel.portal.service.workflow.core;

import com.talbevel.idmutils.Localizer;

import java.io.Serializable;

public class ParticipantRequest implements Serializable {
	
	private static final long serialVersionUID = 7933445911226292968L;
	
	private String requestKey = null;
	private String requestName = null;
	private String requestDescription = null;
	private int requestTimeout = 0;
	/**
	 * This one field is read and written by two accessor pairs,
	 * isRequestRequiresTimeout/setRequestRequiresTimeout and timeoutRequired/setTimeoutRequired.
	 */
	private boolean requestRequiresTimeout = false;
	/**
	 * This flag and the three below take no part in equals or hashCode, so requests differing only
	 * here compare equal.
	 */
	private boolean canAskConsultation = false;
	private boolean supportsApprovalMode = false;
	private boolean primaryActivity = false;
	private boolean isConsultant;

	public boolean isRequestRequiresTimeout() {
		return requestRequiresTimeout;
	}
	public void setRequestRequiresTimeout(boolean requestRequiresTimeout) {
		this.requestRequiresTimeout = requestRequiresTimeout;
	}
	public boolean isCanAskConsultation() {
		return canAskConsultation;
	}
	public void setCanAskConsultation(boolean canAskConsultation) {
		this.canAskConsultation = canAskConsultation;
	}
	public boolean isSupportsApprovalMode() {
		return supportsApprovalMode;
	}
	public void setSupportsApprovalMode(boolean supportsApprovalMode) {
		this.supportsApprovalMode = supportsApprovalMode;
	}

	public boolean isPrimaryActivity() {
		return primaryActivity;
	}
	public void setPrimaryActivity(boolean primaryActivity) {
		this.primaryActivity = primaryActivity;
	}


	



	
	/**
	 * Only the key is set here, so getRequestName returns the key until setRequestName is called.
	 */
	public ParticipantRequest(String requestKey) {	
		this.requestKey = requestKey;
	}

	/**
	 * The no-argument overload below calls this with Localizer.getInstance().
	 */
	public String getRequestDescription(Localizer localizer) {
		return localizer.getConditionallyLocalizedString(requestDescription);
	}

	public String getRequestDescription() {
		return getRequestDescription(Localizer.getInstance());
	}

	public void setRequestDescription(String requestDescription) {
		this.requestDescription = requestDescription;
	}


	public String getRequestKey() {
		return requestKey;
	}

	public void setRequestKey(String requestKey) {
		this.requestKey = requestKey;
	}
	
	/**
	 * With no name set, the key comes back unlocalized; for example, key "approvers" with a null
	 * name returns "approvers".
	 */
	public String getRequestName(Localizer localizer) {
		if(requestName != null) {
			return localizer.getConditionallyLocalizedString(requestName);
		}
		return requestKey;
		
	}

	public String getRequestName() {
		return getRequestName(Localizer.getInstance());
	}

	public void setRequestName(String requestName) {
		this.requestName = requestName;
	}

	public int getRequestTimeout() {
		return requestTimeout;
	}

	public void setRequestTimeout(int requestTimeout) {
		this.requestTimeout = requestTimeout;
	}
	public boolean timeoutRequired()
	{
		return this.requestRequiresTimeout;
	}
	public void setTimeoutRequired(boolean requestRequiresTimeout)
	{
		this.requestRequiresTimeout = requestRequiresTimeout;
	}
	
	public boolean isConsultant() {
		return isConsultant;
	}
	
	public void setConsultant(boolean consultant) {
		this.isConsultant = consultant;
	}

	/**
	 * Combines description, key, name and timeout with the usual multiply-by-31 step, with 0 for a
	 * null string. It leaves out requestRequiresTimeout, which equals checks, so equal objects
	 * still get equal hashes.
	 */
	@Override
	public int hashCode() {
		final int PRIME = 31;
		int result = 1;
		result = PRIME * result + ((requestDescription == null) ? 0 : requestDescription.hashCode());
		result = PRIME * result + ((requestKey == null) ? 0 : requestKey.hashCode());
		result = PRIME * result + ((requestName == null) ? 0 : requestName.hashCode());
		result = PRIME * result + requestTimeout;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same runtime class, so a subclass instance never equals a
		// ParticipantRequest.
		if (getClass() != obj.getClass())
			return false;
		final ParticipantRequest other = (ParticipantRequest) obj;
		if (requestDescription == null) {
			if (other.requestDescription != null)
				return false;
		} else if (!requestDescription.equals(other.requestDescription))
			return false;
		if (requestKey == null) {
			if (other.requestKey != null)
				return false;
		} else if (!requestKey.equals(other.requestKey))
			return false;
		if (requestName == null) {
			if (other.requestName != null)
				return false;
		} else if (!requestName.equals(other.requestName))
			return false;
		if (requestTimeout != other.requestTimeout)
			return false;
		if (requestRequiresTimeout != other.requestRequiresTimeout)
			return false;
		return true;
	}
	
	
}
