/*
 * Creates and destroys pool objects, and decides whether an idle object has expired before it is
 * reused.
 */
package com.talbevel.portal.system.pool;

import java.util.List;
import java.util.Map;

public interface IPooledObjectManager {
	

	void initialize (Map params) throws Exception;
	void uninitialize ();
	
	List create (int count);
	Object create ();
	void destroy (Object o);
	boolean isExpired (Object o);

}
