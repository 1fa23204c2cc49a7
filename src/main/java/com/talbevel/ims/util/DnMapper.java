/*
 * Assigns integer IDs to strings through one process-wide instance: an ID is the string's position
 * in an append-only Vector, so IDs run 0, 1, 2 in order of first addition and never change.
 * addDnIfNotExisting looks a string up with a linear scan and appends only on a miss; getDn maps
 * an ID back.
 */
package com.talbevel.ims.util;

import java.util.Vector;

public class DnMapper 
{
	private Vector dnMap = new Vector(INITIAL_LENGTH, INCREMENT_SIZE);
	
	private static final int INITIAL_LENGTH = 1000;
	private static final int INCREMENT_SIZE = 1000;
	
	private static DnMapper mapper = null;

	private DnMapper()
	{
		
	}
	
	public static DnMapper getInstance()
	{
		if(mapper == null)
			mapper = new DnMapper();
		
		return mapper;
	}
	
	public String getDn(int id)
	{
		// Any out-of-range ID, including the -1 that getExposedID returns for a miss, yields null.
		if ((id < 0)||(id >= dnMap.size()))
		{
			return null;
		}
		else
		{
			return (String)dnMap.get(id);
		}
	}
	
	public int getExposedID(String dnValue)
	{
		int len = dnMap.size();
		
		for (int cnt = 0; cnt < len; cnt++)
		{
			String currValue = (String)dnMap.get(cnt);
			
			if (currValue.equals(dnValue))
				return cnt;
		}
		
		return -1;
	}
	private int addDnToMap(String dnValue)
	{
		synchronized(dnMap)
		{
			dnMap.addElement(dnValue);
		}

		return (dnMap.size()-1);
	}
	
	public int addDnIfNotExisting(String dnValue)
	{
		int expID = getExposedID(dnValue);
		
		return (expID == -1) ? addDnToMap(dnValue):expID;
	}
	
	public boolean containsDn(String dnValue)
	{
		return dnMap.contains(dnValue);
	}
}
