package com.talbevel.ims.persistence;

/**
 * Instances of this class are thrown whenever a locked object is 
 * attempted to be modified, ie during a save operation. This exception
 * contains the previous locked information.
 */
public class LockedItemException extends java.lang.Exception
{

	private String m_previousLockInfo;
	
	/** Creates a new instance of LockedItemException */
	public LockedItemException(String previous)
	{
		super();
		m_previousLockInfo = previous;
	}
	
	/**
	 * The previous locked information.
	 * @return the locking information.
	 */	
	public String getPreviousLock()
	{
		return m_previousLockInfo;
	}
}
