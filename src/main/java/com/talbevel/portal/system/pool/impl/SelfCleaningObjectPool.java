package com.talbevel.portal.system.pool.impl;

import com.talbevel.portal.system.pool.IObjectPool;
import com.talbevel.portal.system.pool.IPooledObjectManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ObjectPool
 * 
 * this pool will make pooled objects always active by using an offline thread to create new
 * objects while holding checkedIn objects
 */

public class SelfCleaningObjectPool implements IObjectPool, Runnable {

	protected IPooledObjectManager m_pooledObjectManager;
	/**
	 * Defaults apply when a config value is missing or not numeric: 360 seconds, 10 initial, 100
	 * max.
	 */
	protected int m_cleanupPeriodSecs = 360;
	protected int m_initialSize = 10;
	protected int m_maxSize = 100;
	protected Object [] m_checkedInObjects = null;
	protected int m_checkedInNextFree = 0;
	protected Map m_checkedOutObjects = null;
	protected Thread m_thread = null;
	
	public SelfCleaningObjectPool () {
		
	}
	
	public void initialize (IPooledObjectManager pooledObjectManager, Map params) {
		
		m_pooledObjectManager = pooledObjectManager;
		try {
			m_cleanupPeriodSecs = Integer.parseInt ((String) params.get (CLEANUP_PERIOD));
		} catch (Exception e) {}
		try {
			m_initialSize = Integer.parseInt ((String) params.get (INITIAL_SIZE));
		} catch (Exception e) {}
		try {
			m_maxSize = Integer.parseInt ((String) params.get (MAX_SIZE));
		} catch (Exception e) {}
        m_checkedInObjects = new Object[m_maxSize];
        // The map is sized at twice the max, e.g. 200 for a max of 100.
        m_checkedOutObjects = new HashMap (m_maxSize << 1);
		List objects = m_pooledObjectManager.create (m_initialSize);
		for (int i = 0; i < objects.size (); i++) {
			Object object = objects.get(i);
			addToCheckedInArray (object);
		}
		// Starts the cleanup thread only after the initial objects are in the array.
		initializeThread ();
	}
	
	protected void initializeThread () {
		// A period of 0 or less disables cleanup, and no thread is started.
		if (m_cleanupPeriodSecs > 0) {
			m_thread = new Thread (this);
			// A daemon thread does not keep the JVM alive on its own.
			m_thread.setDaemon (true);
			m_thread.start ();
		}
	}
	
	public void uninitialize () {
		if (m_thread != null) {
			m_thread.interrupt ();
			m_thread = null;
		}
		finalize ();
	}
	
	/**
	 * Destroys only checked-in objects. Objects still checked out are not touched.
	 */
	public synchronized void finalize () {
		if (m_pooledObjectManager != null) {
			for (int i = 0; i < m_checkedInNextFree; i++) {
				Object object = m_checkedInObjects[i];
				m_pooledObjectManager.destroy (object);
			}
			m_checkedInNextFree = 0;
		}
	}
	
	public synchronized void checkIn (Object object) {
		
		addToCheckedInArray (object);
		// Checked-out objects are tracked by equals and hashCode, since each object is its own
		// key.
		m_checkedOutObjects.remove (object);
		// Wakes one thread blocked in checkOut.
		notify ();
	}
	
	public synchronized Object checkOut () {
		
		while (true) {
			// Checked-in objects are reused newest first.
			Object object = getFromCheckedInArray ();
			if (object != null) {
				m_checkedOutObjects.put (object, object);
				return object;
			}
			if (m_pooledObjectManager != null) {
				Object newObject = m_pooledObjectManager.create ();
				if (newObject != null) {
					m_checkedOutObjects.put (newObject, newObject);
					return newObject;
				}
				// Can't create object.
				// lets sit here and wait for a while
				try {
					// Blocks until a checkIn or cleanupPool notifies, then tries again.
					wait ();
				} catch (InterruptedException e) {
					Thread.currentThread ().interrupt ();
					return null;
				}
				continue; //lets try again
			} 
			// no manager: wait for an object to be checked in
			try {
				wait ();
			} catch (InterruptedException e) {
				Thread.currentThread ().interrupt ();
				return null;
			}
		}
	}
	
	// Support functions
	// maintain an array of currently checked-in objects
    //
    // Note that you need to protect against multithreaded access to this array - by
    // synchronizing methods that access these arrays.

	protected final void addToCheckedInArray (Object object) {
        
        // are we full up?
        int len = m_checkedInObjects.length;
        // m_maxSize is only the starting capacity. The array doubles as needed, e.g. 100 to 200.
        if (m_checkedInNextFree >= len) { // yep, we need to expand
            Object [] tempArray = new Object[len * 2];
            System.arraycopy (m_checkedInObjects, 0, tempArray, 0, len);
            m_checkedInObjects = tempArray;
        }
        // now add the object
        m_checkedInObjects[m_checkedInNextFree++] = object;
    }
    
	/**
	 * Returns null when nothing is checked in.
	 */
	protected final Object getFromCheckedInArray () {

		if (m_checkedInNextFree == 0)
			return null;
		return m_checkedInObjects[--m_checkedInNextFree];
    }	


	public int checkInCount () { return m_checkedInNextFree; }
	public int checkOutCount () { return m_checkedOutObjects.size (); }
    

	/*
	 * =========== Runnable implementation ====================== 
	 */
	// @see java.lang.Runnable#run()
	public void run () {
		try {
			while (true) {
				// The period is in seconds, so 360 sleeps 360000 ms. An interrupt ends the loop
				// and the thread.
				Thread.sleep (m_cleanupPeriodSecs * 1000);
				cleanupPool ();
			}
		} catch (InterruptedException e) {
			// interrupted: the cleanup thread ends
		}
	}

	/**
	 * Rebuilds the array with unexpired objects in their original order, so it never shrinks below
	 * its current length.
	 */
	protected synchronized void cleanupPool () {
		Object [] tempArray = new Object[m_checkedInObjects.length];
		int tempNextFree = 0;
		for (int i = 0; i < m_checkedInNextFree; i++) {
			Object object = m_checkedInObjects[i];
			if (m_pooledObjectManager.isExpired (object))
				m_pooledObjectManager.destroy (object);
			else
				tempArray [tempNextFree++] = object;
		}
		m_checkedInObjects = tempArray;
		m_checkedInNextFree = tempNextFree;
		// Adds m_initialSize new objects every period, whatever is already pooled, e.g. 10 every
		// 360 seconds.
		List objects = m_pooledObjectManager.create (m_initialSize);
		if (objects == null)
			return;
		for (int i = 0; i < objects.size (); i++) {
			Object object = objects.get (i);
			addToCheckedInArray (object);
		}
		// Wakes all waiting checkOut calls, since several new objects may be available.
		notifyAll ();
	}

}
