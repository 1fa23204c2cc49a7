/*
 * Keeps name/value pairs in two stores. An ArrayList of NamedValue keeps insertion order for
 * toString and sort, and a HashMap maps each name to its value. Both stores are created lazily and
 * dropped together by clear, so an instance stays usable after clearing. Every add overload passes
 * its pair to add(NamedValue), which writes to both stores.
 */
package com.talbevel.rtl.util.obj;

import com.talbevel.rtl.util.Debug;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public class NamedValueList {

  private ArrayList m_arrayList = null;
  private HashMap m_hashMap = null;

  /**
   * @see java.lang.Object#Object()
   */
  public NamedValueList()
  {
    super();
  } // NamedValueList()

  /**
   * Presizes both stores to count; the no-arg constructor leaves them null until the first add.
   */
  public NamedValueList(int count)
  {
    m_arrayList = new ArrayList(count);
    m_hashMap = new HashMap(count);
  } // NamedValueList

  /**
   * @see java.lang.Object#finalize()
   */
  protected void finalize() throws Throwable
  {
    clear();
    super.finalize();
  } // finalize()

  /**
   * Nulls both fields after emptying them, so the next add recreates fresh stores through the lazy
   * getters.
   */
  public void clear()
  {
    if (m_arrayList != null)
    {
      m_arrayList.clear();
      m_arrayList = null;
    }
    if (m_hashMap != null)
    {
      m_hashMap.clear();
      m_hashMap = null;
    }
  } // clear()

  private ArrayList getArrayList()
  {
    if (m_arrayList == null)
    {
      m_arrayList = new ArrayList();
    }
    return m_arrayList;
  } // getArrayList()

  private HashMap getHashMap()
  {
    if (m_hashMap == null)
    {
      m_hashMap = new HashMap();
    }
    return m_hashMap;
  } // getHashMap()

  public void add(String name, Object value)
  {
    add(new NamedValue(name, value));
  } // add(String, Object)

  /**
   * Boxes the primitive so it can be held as the pair's value; the int, boolean and double
   * overloads do the same.
   */
  public void add(String name, long value)
  {
    add(new NamedValue(name,new Long(value)));
  } // add(String, long)

  public void add(String name, int value)
  {
    add(new NamedValue(name,new Integer(value)));
  } // add(String, int)

  public void add(String name, boolean value)
  {
    add(new NamedValue(name,new Boolean(value)));
  } // add(String, boolean)

  public void add(String name, double value)
  {
    add(new NamedValue(name,new Double(value)));
  } // add(String, double)

  /**
   * A repeated name adds a second list entry but replaces the map's value, so the list can hold
   * more pairs than the map has keys.
   */
  public void add(NamedValue namedValue)
  {
    getArrayList().add(namedValue);
    getHashMap().put(namedValue.getName(),namedValue.getValue());
  } // add(NamedValue)

  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    NamedValue namedValue = null;
    for (Iterator iterator = getArrayList().iterator(); iterator.hasNext(); )
    {
      namedValue = (NamedValue) iterator.next();
      buffer.append(namedValue);
      // Adds the separator only between items, so there is no trailing line break and the result
      // is empty when nothing was added.
      if (iterator.hasNext())
      {
        buffer.append(Debug.lineSeparator);
      } // if
    } // for
    return buffer.toString();
  } // toString()

  /**
   * Stores the label with a leading tab and space and a trailing ": ", so name "size" becomes "\t
   * size: ".
   */
  public void tabAdd(String name, Object value)
  {
    add(("\t " + name + ": "), value);
  } // tabAdd(String, Object)

  public void tabAdd(String name, boolean value)
  {
    add(("\t " + name + ": "), value);
  } // tabAdd(String, boolean)

  public void tabAdd(String name, long value)
  {
    add(("\t " + name + ": "), value);
  } // tabAdd(String, long)

  public void tabAdd(String name, int value)
  {
    add(("\t " + name + ": "), value);
  } // tabAdd(String, int)

  public void tabAdd(String name, double value)
  {
    add(("\t " + name + ": "), value);
  } // tabAdd(String, double)

  public void tabsAdd(String name, Object value)
  {
    add(("\t\t " + name + ": "), value);
  } // tabsAdd(String, Object)

  public void tabsAdd(String name, String itemName, Collection collection)
  {
    tabsAdd(name, Debug.toString(itemName, collection));
  } // tabsAdd(String, String, Collection)

  /**
   * Reorders only the list, by NamedValue's natural ordering; the map is left as it is.
   */
  public void sort()
  {
    Collections.sort(getArrayList());
  } // sort

} // NamedValueList
