/*
 * A pooled object that records its pool and is released before check-in.
 */
package com.talbevel.portal.system.pool;

public interface IPooledObject {

	void release ();
	IObjectPool getPool ();
	void setPool (IObjectPool pool);
}
