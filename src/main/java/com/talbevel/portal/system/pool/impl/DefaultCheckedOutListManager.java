/*
 * Maps each key to its own CheckedOutList in a HashMap. A list is created only by activate, so
 * add, release and deactivate do nothing for a key without one, and isActive reports false for it.
 * Lists are never removed from the map.
 */
package com.talbevel.portal.system.pool.impl;

import com.talbevel.portal.system.pool.ICheckedOutListManager;
import com.talbevel.portal.system.pool.IPooledObject;

import java.util.HashMap;
import java.util.Map;

public class DefaultCheckedOutListManager implements ICheckedOutListManager {

	protected Map m_lists = null;
	
	public DefaultCheckedOutListManager () {
		// LEN_INIT serves here only as the map's initial capacity, not as a limit on the number of
		// keys.
		this (CheckedOutList.LEN_INIT);
	}
	
	public DefaultCheckedOutListManager (int maxLists) {
		
		m_lists = new HashMap (maxLists);
	}
	
	/*============== ICheckedOutListManager implementation ==================== */
	
	public void add (Object key, IPooledObject o) {
		
		CheckedOutList list = getList (key);
		if (list != null)
			list.add (o);
	}
	
	public void release (Object key) {
		
		CheckedOutList list = getList (key);
		if (list != null)
			list.release ();
	}
	
	public boolean isActive (Object key) {
		
		boolean isActive = false;
		CheckedOutList list = getList (key);
		if (list != null)
			isActive = list.isActive ();
		return isActive;
	}
	
	public void activate (Object key) {
		
		CheckedOutList list = getList (key);
		// An existing list is reused, so objects already in it and its active flag carry over to
		// the next activation.
		if (list == null)
			list = createList (key);
		list.activate ();
	}
	
	public void deactivate (Object key) {
		
		CheckedOutList list = getList (key);
		if (list != null)
			list.deactivate ();
	}
	
	/*============== protected methods ==================== */
	
	protected CheckedOutList getList (Object key) {
		
		return (CheckedOutList) m_lists.get (key);
	}
	
	protected CheckedOutList createList (Object key) {
		
		CheckedOutList list = new CheckedOutList ();
		m_lists.put (key, list);
		return list;
	}
}
