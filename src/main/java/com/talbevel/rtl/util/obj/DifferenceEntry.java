package com.talbevel.rtl.util.obj;

import java.io.Serializable;

/**
 * The class DifferenceEntry represents a single entry into a DifferenceMap.
 * <br>
 */
public class DifferenceEntry implements Serializable {

  // Explicitly set the serial version UID
  private static final long serialVersionUID = 3657114710224211203L;

  /**
   * Hash used when no name is set; it is also the hash of every unnamed entry.
   */
  private static final int DEFAULT_HASH_CODE = 0;
  /**
   * Returned by toString while the name is null.
   */
  private static final String DEFAULT_NOT_INITIALIZED = "< diffEntry: error not initialized >";

  private String m_Name = null;
  private Object m_OldValue = null;
  private Object m_NewValue = null;

  /**
   * Constructs a DifferenceEntry.
   * <p>
   */
  public DifferenceEntry()
  {
    super();
    /* deliberately empty */
  } // DifferenceEntry()

  /**
   * Constructs a DifferenceEntry.
   * <p>
   * @param name - a <CODE>String</CODE> containing the property name.
   * @param oldValue - an <CODE>Object</CODE> representing the old value
   * of the property. 
   * @param newValue - an <CODE>Object</CODE> representing the new value
   * of the property. 
   */
  public DifferenceEntry(
    String name,
    Object oldValue,
    Object newValue)
  {
    super();
    m_Name = name;
    m_OldValue = oldValue;
    m_NewValue = newValue;
  } // DifferenceEntry(String, Object, Object)

  /**
   * @see java.lang.Object#finalize()
   */
  protected void finalize() throws Throwable
  {
    // Drops the references before the superclass finalizer runs.
    reset();
    super.finalize();
  } // finalize()

  /**
   * Resets the instance, therefore making it available for garbage
   * collection.
   * <p>
   */
  public void reset()
  {
    m_Name = null;
    m_OldValue = null;
    m_NewValue = null;
  } // reset()

  /**
   * @see Object#hashCode()
   */
  public int hashCode()
  {
    // Equality and hashing depend only on the name, never on the values, so two entries for the
    // same property with different old or new values count as equal.
    if (m_Name != null)
    {
      return m_Name.hashCode();
    }
    return DEFAULT_HASH_CODE;
  } // hashCode()

  /**
   * @see Object#equals(Object)
   */
  public boolean equals(Object obj)
  {
    // Returns false for null or any other type; otherwise only the names are compared.
    if (!(obj instanceof DifferenceEntry))
    {
      return false;
    }
    DifferenceEntry diffToCheck = (DifferenceEntry) obj;
    return (getName() == null) ? (diffToCheck.getName() == null) : getName().equals(diffToCheck.getName());
  } // equals(Object)

  /**
   * @see Object#toString()
   */
  public String toString()
  {
    if (m_Name == null)
    {
      return DEFAULT_NOT_INITIALIZED;
    }
    // Example: name "mail" with old value "a" and new value "b" prints as "mail -> from a to b".
    // Null values print as "null".
    return (m_Name + " -> from " + m_OldValue + " to " + m_NewValue);
  } // toString()

  /**
   * Sets the name of the DifferenceEntry.
   * <p>
   * @param name - a <CODE>String</CODE> containing the property name.
   */
  public void setName(String name)
  {
    m_Name = name;
  } // setName(String)

  /**
   * Returns the name of the DifferenceEntry.
   * <p>
   * @return a <CODE>String</CODE> containing the property name.
   */
  public String getName()
  {
    return m_Name;
  } // getName()

  /**
   * Returns the old value of the DifferenceEntry.
   * <p>
   * @return an <CODE>Object</CODE> containing the old property value.
   */
  public Object getOldValue()
  {
    return m_OldValue;
  } // getOldValue()

  /**
   * Sets a new old value for the DifferenceEntry.
   * <p>
   * @param oldValue - an <CODE>Object</CODE> representing the new old property value.
   */
  public void setOldValue(Object oldValue)
  {
    m_OldValue = oldValue;
  } // setOldValue(Object);

  /**
   * Sets a new value for the DifferenceEntry.
   * <p>
   * @param newValue - an <CODE>Object</CODE> representing the new property value.
   */
  public void setNewValue(Object newValue)
  {
    m_NewValue = newValue;
  } // setNewValue(Object)

  /**
   * Returns the new value of the DifferenceEntry.
   * <p>
   * @return an <CODE>Object</CODE> containing the new property value.
   */
  public Object getNewValue()
  {
    return m_NewValue;
  } // getNewValue()

} // DifferenceEntry
