/*
 * Creates pool objects by reflection from the class named under pool.object.class, through its
 * no-argument constructor. destroy does nothing and isExpired always answers false, so a pool
 * never discards this manager's objects as expired.
 */
package com.talbevel.portal.system.pool.impl;

import com.talbevel.portal.system.pool.IPooledObjectManager;
import com.talbevel.rtl.util.Debug;
import com.talbevel.rtl.util.ObjectUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DefaultPooledObjectManager implements IPooledObjectManager {
	
	public static final String CLASS = "pool.object.class"; 

	protected Class m_class = null;
	
	public DefaultPooledObjectManager () {
		
	}
	
	/*================= IPooledObjectManager implementation ======================= */
	
	public void initialize (Map params) throws Exception {
		
		String className = (String) params.get (CLASS);
		// A missing key leaves m_class unchanged, which on a new manager is null, so every later
		// create returns null.
		if (className != null) 
			m_class = ObjectUtil.getClass (className);
	}
	
	public void uninitialize () {
		m_class = null;
	}
	
	public List create (int count) {
		
		List l = new ArrayList (count);
		for (int i = 0; i < count; i++)
			l.add (create ());
		return l;
	}
		
	public Object create () {
		
		Object o = null;
		if (m_class == null) {
			Debug.fatal ("failed to create object, class is null");
			return null;
		}
		try {
			o = m_class.newInstance ();
		} catch (Throwable t) {
			Debug.fatal ("failed to create " + m_class.getName (), t);
		}
		return o;
	}
	
	public void destroy (Object o) {
		
	}
	
	public boolean isExpired (Object o) {
		
		return false;
	}
}
