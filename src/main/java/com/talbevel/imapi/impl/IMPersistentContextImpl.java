package com.talbevel.imapi.impl;

import com.talbevel.imapi.IMPersistentContext;
import com.talbevel.ims.task.TaskSession;

import java.util.Hashtable;

public class IMPersistentContextImpl extends IMContextImpl implements IMPersistentContext {

	/**
	 * Hashtable accepts no null keys or values. setPersistentData with either null, or
	 * getPersistentData with a null key, throws NullPointerException.
	 */
	protected Hashtable persistentData = null;
	
	public IMPersistentContextImpl()
	{
		this.persistentData = new Hashtable();
	}
	
	/**
	 * Creates a new context for the specified TaskSession.
	 *
	 * @param taskSession The TaskSession object that contains the information being exposed.
	 */
	public IMPersistentContextImpl( TaskSession taskSession ) throws Exception {
		super( taskSession );
		this.persistentData = new Hashtable();
	}
	
	public Object getPersistentData( String key )
	{
		// A missing key returns null. Since null values cannot be stored, null always means
		// absent.
		if ( persistentData.containsKey( key ) ) {
			return persistentData.get( key );
		}
		return null;
	}

	public void setPersistentData( String key, Object value )
	{
		persistentData.put( key, value );
	}
	
}
