/*
 * Fixed-capacity stack of idle objects. checkOut pops the top entry, or asks the manager to create
 * one when the stack is empty. checkIn pushes an object back until the array is full and drops
 * anything beyond that. m_checkedOut counts the objects that are out and m_highWaterMark records
 * its peak; the call counters feed toString and dumpStats through the static allPools registry.
 * initialize must run before checkOut, because checkOut locks on the array that initialize
 * allocates.
 */
package com.talbevel.portal.system.pool.impl;

import com.talbevel.portal.system.pool.IObjectPool;
import com.talbevel.portal.system.pool.IPooledObject;
import com.talbevel.portal.system.pool.IPooledObjectManager;
import com.talbevel.rtl.util.Debug;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// Object pool that does not run a thread to replenish the contents of the pool.

public class LightweightObjectPool implements IObjectPool {
	
	public static final String NAME = "pool.name";
	
	protected IPooledObjectManager m_manager = null;
	protected String m_name = null;
	/**
	 * Stays at 100 whenever MAX_SIZE is missing or not a number, because parseInt(null) also fails
	 * and the exception is ignored.
	 */
	protected int m_maxSize = 100;
	protected int m_initialSize = 0;
	protected int m_len = 0;
	protected Object [] m_pool = null;
	protected int m_highWaterMark = 0;
	protected int m_checkedOut = 0;
	
	
	
	private int createCalls = 0;
	private int checkoutCalls = 0;
	private int checkinCalls = 0;
	
	private boolean m_defaultManager = true;

	public static List allPools = new ArrayList();
	
	public LightweightObjectPool () {
		
	}
	
	public void initialize (IPooledObjectManager manager, Map config) {
		
		// instanceof also matches subclasses, and for such managers checkOut skips the isExpired
		// call.
		m_defaultManager = manager instanceof DefaultPooledObjectManager;
		m_manager = manager;
		m_name = (String) config.get (NAME);
		try {
			m_maxSize = Integer.parseInt ((String) config.get (MAX_SIZE));
		} catch (Exception e) {
		}
		try {
			m_initialSize = Integer.parseInt ((String) config.get (INITIAL_SIZE));
		} catch (Exception e) {
		}
		m_pool = new Object[m_maxSize];
		List objects = m_manager.create (m_initialSize);
		Object object = null;
		for (int i = 0; i < objects.size (); i++) {
			object = objects.get (i);
			m_pool[i] = object;
			m_len++;
			// Setting the pool lets CheckedOutList.release return the object to this pool later.
			if (object instanceof IPooledObject)
				((IPooledObject) object).setPool (this);
		}		
		allPools.add (this);
	}
	
	public void uninitialize () {
		if (m_pool != null) {
			for (int i = 0; i < m_len; i++) {
				m_manager.destroy (m_pool[i]);
				m_pool[i] = null;
			}
		}
		m_len = 0;
		m_pool = null;
		m_highWaterMark = 0;
		m_checkedOut = 0;
		m_initialSize = 0;
		m_maxSize = 100;
		m_name = null;
		m_manager = null;
		// Removal from the static registry keeps dumpStats from reporting a pool with no array.
		allPools.remove (this);
	}
	
	public void checkIn (Object o) {
		synchronized (this) { checkinCalls++; }
		if (o != null && m_pool != null) {
			synchronized (m_pool) {
				// When the stack is already full the object is simply not kept, yet the count of
				// objects out still drops below.
				if (m_len < m_maxSize) {
					m_pool[m_len++] = o;
				}
				m_checkedOut--;
			}
		}
	} 
	
	public Object checkOut () {
		synchronized (this) { checkoutCalls++; }
		Object o = null;
		synchronized (m_pool) {
			// Pops past null slots. If the stack runs empty, o is null and the manager is asked to
			// create a new object.
			while (m_len > 0 && (o = m_pool[--m_len]) == null)
				;
			// The object is counted as out before it is known that one exists, and the
			// failed-create branch below undoes this. For example, 3 out with a peak of 3 becomes
			// 4 out with a peak of 4.
			if (m_highWaterMark < ++m_checkedOut)
				m_highWaterMark = m_checkedOut;
		}
		if (!m_defaultManager) {
			// An expired object is destroyed and then replaced through the create branch below, so
			// the caller still gets a fresh object.
			if (m_manager.isExpired (o)) {
				m_manager.destroy (o);
				o = null;
			}
		}
		if (o == null) {
			synchronized (this) { createCalls++; }
			// A result that is not an IPooledObject is returned without a link back to this pool.
			if ((o = m_manager.create ()) instanceof IPooledObject)
				((IPooledObject) o).setPool (this);
			else if (o == null)
				synchronized (m_pool) { m_checkedOut--; }
		}
		return o;
	}

	//@see java.lang.Object#finalize()
	public void finalize() throws Throwable
	{
		// Destroys the idle objects and removes the pool from allPools if that has not already
		// happened.
		uninitialize();
		super.finalize();
	}
	
	public String toString () {
		StringBuffer buf = new StringBuffer (0x100);
		buf.append ("\nPool:").append (m_name);
		if (m_pool == null) {
			buf.append (" (uninitialized)\n");
			return buf.toString ();
		}
		// m_pool.length is the configured maximum size, so this reads "idle of capacity".
		buf.append ("\nPooled objects: ").append (m_len).append (" of ").append (m_pool.length);
		buf.append ("\n\tObjects out of pool: ").append (m_checkedOut).append (" (");
		buf.append (m_highWaterMark).append (" max)\n");
		buf.append ("Created ").append (createCalls).append ("instances\n");
		buf.append ("Calls: checkin:").append (checkinCalls).append (" checkout:").append (checkoutCalls).append ("\n\n");
		return buf.toString ();
	}
	
	public static void dumpStats () {
		StringBuffer buf = new StringBuffer (0x1000);
		IObjectPool po = null;
		for (int i = 0; i < allPools.size (); i++) {
			po = (IObjectPool) allPools.get (i);
			buf.append (po.toString ());
		}
		// All pools are written in one debug message, in the order they were initialized.
		Debug.debug (buf.toString ());
	}

	/**
	 * Returns the checkinCalls.
	 * @return int
	 */
	public int getCheckinCalls() {
		return checkinCalls;
	}

	/**
	 * Returns the checkoutCalls.
	 * @return int
	 */
	public int getCheckoutCalls() {
		return checkoutCalls;
	}

	/**
	 * Returns the createCalls.
	 * @return int
	 */
	public int getCreateCalls() {
		return createCalls;
	}

	/**
	 * Returns the m_len.
	 * @return int
	 */
	public int getLen() {
		return m_len;
	}

	/**
	 * Returns the m_checkedOut.
	 * @return int
	 */
	public int getCheckedOut() {
		return m_checkedOut;
	}

	/**
	 * Returns the m_highWaterMark.
	 * @return int
	 */
	public int getHighWaterMark() {
		return m_highWaterMark;
	}

	/**
	 * Returns the capacity of the pool array.
	 * @return int
	 */
	public int getMax() {
		return m_pool.length;
	}

	/**
	 * Returns the m_name.
	 * @return String
	 */
	public String getName() {
		return m_name;
	}

}
