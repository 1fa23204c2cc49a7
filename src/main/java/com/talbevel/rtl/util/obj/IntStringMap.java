package com.talbevel.rtl.util.obj;

import java.util.HashMap;

/**
 * The class IntStringMap implements a simple map object for Integer
 * as keys and String as values.
 */
public class IntStringMap 
{

  private HashMap m_map = null;

  /**
   * @see java.lang.Object#Object()
   */
  public IntStringMap()
  {
    super();
  } // IntStringMap()

  public IntStringMap(int count)
  {
    m_map = new HashMap(count);
  } // IntStringMap(int)

  public void clear()
  {
    if (m_map != null)
    {
      m_map.clear();
      m_map = null;
    }
  } // clear()

  /**
   * The map is created on first use and dropped by clear(), so the object can be reused after
   * clearing.
   */
  private HashMap getMap()
  {
    if (m_map == null)
    {
      m_map = new HashMap();
    }
    return m_map;
  } // getMap()

  public void add(int iValue, String sValue)
  {
    // The int key is boxed; lookups by the same int match through Integer equality.
    getMap().put(new Integer(iValue), sValue);
  } // add(int, String)

  public String get(int iValue)
  {
    return (String)getMap().get(new Integer(iValue));
  } // get(int)

  public String get(int iValue, String defaultValue)
  {
    // The default is returned both for a missing key and for a key stored with a null value.
    String sValue = get(iValue);
    if (sValue == null)
    {
      sValue = defaultValue;
    }
    return sValue;
  } // get(int, String)

} // IntStringMap
