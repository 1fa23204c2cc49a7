/*
 * Pool contract: call initialize with a manager and string parameters read under the keys below,
 * then check objects out and in.
 */
package com.talbevel.portal.system.pool;

import java.util.Map;

public interface IObjectPool {
	public static final String CLEANUP_PERIOD = "pool.cleanup.period";
	public static final String MAX_SIZE = "pool.size.max";
	public static final String INITIAL_SIZE = "pool.size.init";
	
	void initialize (IPooledObjectManager manager, Map params);
	void uninitialize ();
	void checkIn (Object o);
	Object checkOut ();
}
