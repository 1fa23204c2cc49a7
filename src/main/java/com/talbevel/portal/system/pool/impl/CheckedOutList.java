/*
 * Collects pooled objects handed out while the list is active, then returns each one to its own
 * pool on release, newest first.
 */
package com.talbevel.portal.system.pool.impl;

import com.talbevel.portal.system.pool.IObjectPool;
import com.talbevel.portal.system.pool.IPooledObject;

/**
 * Encapsulates a checked-out list to release to the pool upon release
 */
public class CheckedOutList {
	
	public static final int LEN_INIT = 256;
	public static final int LEN_INC = 256;
	
	protected int m_len = 0;
	protected IPooledObject[] m_list = null;
	protected boolean m_isActive = false;
	
	// constructor
	
	public CheckedOutList () {
		
		m_list = new IPooledObject[LEN_INIT];
	}
	
	// methods
	
	public void add (IPooledObject o) {
		
		// An add while the list is inactive is dropped, so activate must come before the
		// check-outs that should be tracked.
		if (m_isActive) {
			if (m_len >= m_list.length) {
				// Grows by LEN_INC slots when full; for example, the 257th add copies the 256
				// entries into a 512-slot array.
				IPooledObject [] temp = new IPooledObject[m_len + LEN_INC];
				System.arraycopy (m_list, 0, temp, 0, m_len);
				m_list = temp;
			}
			m_list [m_len++] = o;
		}
	}
	
	public void release () {
		if (m_list != null) {
			while (m_len > 0) {
				IPooledObject o = m_list[--m_len];
				// Each slot is cleared as it is popped, so the array keeps no references after
				// release, and null entries are skipped.
				m_list[m_len] = null; 
				if (o != null) {
					IObjectPool pool = o.getPool ();
					o.release ();
					// release does not deactivate the list, so the same list goes on tracking
					// later check-outs.
					if (pool != null)
						pool.checkIn (o);
				}
			}
		}
	}
	
	public boolean isActive () {
		return m_isActive;
	}
	
	public void activate () {
		m_isActive = true;
	}
	
	public void deactivate () {
		m_isActive = false;
	}
}
