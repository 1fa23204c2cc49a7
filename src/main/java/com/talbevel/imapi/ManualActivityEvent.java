package com.talbevel.imapi;

/**
 * Does not extend IMEvent. It carries two separate IDs: one from setOriginalEventId, and a
 * collaboration/service-specific one from setGeneratingEventId. Keep them apart. setTitleType has
 * no matching getter here.
 */
public interface ManualActivityEvent
{
	/**
	 * Returns a flag indicating whether or not this event allows its operation to 
	 * be reattempted.
	 */
	public boolean isSupportsRetry();
	
	/**
	 * Sets a flag indicating whether or not this event should reattempt its failed operation.
	 * @param b
	 */
	public void setRetry(boolean b);
	
	/**
	 * Sets the identifier of the original event which generated this event.
	 * @param id
	 */
	public void setOriginalEventId(String id);
	
	/**
	 * Gets the identifier of the original event which generated this event.
	 */
	public String getOriginalEventId();
	
	/**
	 * Gets the identifier of the original event.  This is collaboration/service-specific
	 */
	public String getGeneratingEventId();
	
	/**
	 * Sets the identifier of the original event.  This is collaboration/service-specific
	 */
	public void setGeneratingEventId(String id);
	
	/**
	 *Returns the name of the external endpoint in a human-readable form
	 */
	public String getEndpointName();
	
	/**
	 *Returns the type of the external endpoint in a human-readable form 
	 */
	public String getEndpointType();
	
	/**
	 * Sets a title type which is targeted by the event.  This value is optional.
	 * @param s
	 */
	public void setTitleType(String s);
	
	/**
	 * Gets a description of the failed operation which required manual intervention.  This is collaboration/
	 * service-specific 
	 */
	public String getFailedOperation();
}
