/*
 * Keeps one checked-out list per key; each list can be activated, filled, released or deactivated.
 */
package com.talbevel.portal.system.pool;

public interface ICheckedOutListManager {

	void add (Object key, IPooledObject o);
	void release (Object key);
	boolean isActive (Object key);
	void activate (Object key);
	void deactivate (Object key);
}
