/*
 * Static front to one shared list manager keyed by the calling thread, so each thread activates,
 * fills, releases and deactivates only its own checked-out list.
 */
package com.talbevel.portal.system.pool.impl;

import com.talbevel.portal.system.pool.ICheckedOutListManager;
import com.talbevel.portal.system.pool.IPooledObject;

public class ThreadCheckedOutList {

	protected static ICheckedOutListManager s_manager = new DefaultCheckedOutListManager ();
	
	// static methods
	
	public static void add (IPooledObject o) {
		
		// Keying by Thread means a list collects only check-outs made on the thread that activated
		// it.
		s_manager.add (Thread.currentThread (), o);
	}
	
	public static void release () {
		
		s_manager.release (Thread.currentThread ());
	}
	
	public static boolean isActive () {
		
		return s_manager.isActive (Thread.currentThread ());
	}
	
	public static void activate () {
		
		s_manager.activate (Thread.currentThread ());
	}
	
	public static void deactivate () {
		
		s_manager.deactivate (Thread.currentThread ());
	}
}
