package com.talbevel.portal.system.pool.impl;

import com.talbevel.portal.system.pool.IPooledObject;

/**
 * An Object pool used to track Objects used during a thread's execution.
 * The objects are returned to the pool when the thread's checked-out list is released.
 */
public class TemporaryObjectPool extends LightweightObjectPool {
	
	private int checkinTempCalls = 0;
	private int checkoutTempCalls = 0;
	
	
	
	/* (non-Javadoc)
	 * @see com.talbevel.portal.system.pool.impl.LightweightObjectPool#checkIn(java.lang.Object)
	 */
	public void checkIn(Object o) {
		super.checkIn(o);
		synchronized (this) {
			checkinTempCalls++;
		}
	}

	/* (non-Javadoc)
	 * @see com.talbevel.portal.system.pool.impl.LightweightObjectPool#checkOut()
	 */
	public Object checkOut() {
		// The manager must produce IPooledObject instances, or this cast throws.
		IPooledObject o = (IPooledObject) super.checkOut();
		// Tracked only if the current thread's list is active. Otherwise the caller must check the
		// object in.
		ThreadCheckedOutList.add (o);
		synchronized (this) {
			checkoutTempCalls++;
		}
		return o;
	}
	
	public synchronized int getCheckinTempCalls() {
		return checkinTempCalls;
	}

	public synchronized int getCheckoutTempCalls() {
		return checkoutTempCalls;
	}
	
}
