/*
 * Keeps a named pair of counts, primary and secondary, that are meant to stay non-negative. The
 * subtract methods check before decrementing, so at zero they throw and leave the count unchanged.
 */
package com.talbevel.ims.util;

import java.io.Serializable;

public final class EventCounter implements Serializable
{
	static final long serialVersionUID = 2522636572365873535L;
	public static String TOTAL_COUNTER="Total";
	public static String PENDING_COUNTER="Pending";
	public static String INCOMPLETE_COUNTER="Incomplete";
	public static String INVALID_COUNTER="Invalid";
	public static String CANCELLED_COUNTER="Cancelled";
	public static String REJECTED_COUNTER="Rejected";
	
	private static String err = "The Counter is less than 0";
	
	private String _name;
	private int _primary = 0;	
	private int _secondary = 0;
	
	public EventCounter(String name)
	{
		_name = name;
	}
	
	public String getName()
	{
		return _name;
	}
	
	public int getPrimary()
	{
		return _primary;
	}
	
	public int getSecondary()
	{
		return _secondary;
	}

	public void addPrimary()
	{
		_primary ++;
	}
	
	public void addSecondary()
	{
		_secondary ++;
	}

	public void subtractPrimary()
	{
		if(_primary == 0)
			throw new RuntimeException(err);
		
		_primary--;		
	}
	
	public void subtractSecondary()
	{
		if(_secondary == 0)
			throw new RuntimeException(err);
		
		_secondary--;
	}	

	public String toString()
	{
		return "EventCounter " + _name + ": [" + _primary + "]primaries, [" + _secondary + "]secondaries events";
	}
	
	/**
	 * The delta is applied before the check, so a failing update leaves the negative value stored:
	 * a primary of 2 updated by -3 becomes -1 and then throws.
	 */
	public void updatePrimary(int delta)
	{
		_primary += delta;
		
		if(_primary < 0)
			throw new RuntimeException(err);
	}
	
	public void updateSecondary(int delta)
	{
		_secondary += delta;
		
		if(_secondary < 0)
			throw new RuntimeException(err);	
	}
}
