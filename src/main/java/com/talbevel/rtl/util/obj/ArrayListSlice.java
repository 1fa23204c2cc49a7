package com.talbevel.rtl.util.obj;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Implementation of ListSlice built on ArrayList.
 */
public class ArrayListSlice extends ArrayList implements ListSlice
{

	// Explicitly set the serial version UID
	private static final long serialVersionUID = 3469140255615356829L;

	/**
	 * Size of the whole source list, not of this slice; 0 until it is set.
	 */
	protected int m_total = 0;

	/**
	 * Opaque value handed back to the caller unchanged; this class never reads it.
	 */
	protected Object  m_cookie = null;

    /**
      Construct an empty ArrayList
     */
	public ArrayListSlice()
	{
		super();
	}

	/**
	 * Construct an ArrayListSlice with initialCapacity
	 * @param initialCapacity the capacity
	 */
	public ArrayListSlice(int initialCapacity)
	{
		super(initialCapacity);
	}

	/**
	 * Construct an ArrayListSlice with c
	 * @param c collection to add to the ArrayListSlice
	 */
	public ArrayListSlice(Collection c)
	{
		super(c);
	}

	/**
	 * Construct a slice from a list
	 * @param l		The list to slice up
	 * @param start	first element to copy
	 * @param length	number of objects to copy
	 */
	public ArrayListSlice(List l, int start, int length)
	{
		// Requires 0 <= start <= l.size() and length >= 0; a negative length makes the ArrayList
		// capacity constructor throw.
		super(length);
		
		// The end is clipped to the list size, so a short last page is allowed: with 25 elements,
		// start 20 and length 10, end becomes 25, the slice holds 5 and the total is 25.
		int end = start + length;
		if (end > l.size())
		{end = l.size();
		}
		addAll(l.subList(start,end));
		// The total always reflects the full source list, so callers can compute the page count
		// from any slice.
		setTotal(l.size());
	}

    /**
     * @see com.talbevel.rtl.util.obj.ListSlice#getTotal()
     */
	public int getTotal()
	{
		return m_total;
	}

    /**
     * @see com.talbevel.rtl.util.obj.ListSlice#setTotal(int)
     */
	public void setTotal(int total)
	{
		m_total = total;
	}

    /**
     * @see com.talbevel.rtl.util.obj.ListSlice#getCookie()
     */
	public Object getCookie()
	{
		return m_cookie;
	}

    /**
     * @see com.talbevel.rtl.util.obj.ListSlice#setCookie(java.lang.Object)
     */
	public void setCookie(Object cookie)
	{
		m_cookie = cookie;
	}

}
