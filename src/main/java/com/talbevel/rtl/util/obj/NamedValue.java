package com.talbevel.rtl.util.obj;

/**
 * A name with its value. Ordered by name; the text form is the name followed by the value.
 */
public class NamedValue implements Comparable {

  private final String m_name;
  private final Object m_value;

  public NamedValue(String name, Object value)
  {
    m_name = name;
    m_value = value;
  } // NamedValue

  public String getName()
  {
    return m_name;
  } // getName

  public Object getValue()
  {
    return m_value;
  } // getValue

  public int compareTo(Object other)
  {
    return String.valueOf(m_name).compareTo(String.valueOf(((NamedValue) other).m_name));
  } // compareTo

  public String toString()
  {
    return m_name + m_value;
  } // toString

} // NamedValue
