/*
 * Keeps the construction-time properties table, as passed, for subclasses to read.
 */
package com.talbevel.ims.adapters;

import com.talbevel.imapi.Listener;

import java.util.Hashtable;

public class IMSListenerAdapter implements Listener {

	protected Hashtable properties;

	public IMSListenerAdapter(Hashtable properties){
		this.properties = properties;
	}

}
