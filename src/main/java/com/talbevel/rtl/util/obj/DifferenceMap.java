package com.talbevel.rtl.util.obj;

import com.talbevel.rtl.util.Debug;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The class DifferenceMap represents the difference between two objects.
 * <br>
 * It contains a map of DifferenceEntry, keyed by property name.
 * <br>
 */
public class DifferenceMap implements Serializable {

  // Explicitly set the serial version UID
  private static final long serialVersionUID = -4477693389103995997L;

  // m_EntriesMap will contain one entry for the same property difference
  private HashMap m_EntriesMap = null;
  /**
   * Related object or id kept with the differences; clear() drops it as well.
   */
  private Serializable m_Reference = null;

  /**
   * @see java.lang.Object#finalize()
   */
  protected void finalize() throws Throwable
  {
    // Drops the map and reference, leaving the entries intact, before the superclass finalizer runs.
    m_Reference = null;
    m_EntriesMap = null;
    super.finalize();
  } // finalize()

  /**
   * Clears the map and all the DifferenceEntries it contains.
   * <p>
   */
  public void clear()
  {
    // Resets every entry the map holds, so a DifferenceEntry obtained earlier through get or
    // iterator is emptied too, including one shared with another map through putAll. Afterwards
    // the map is null until the next access recreates it.
    m_Reference = null;
    if (m_EntriesMap == null)
    {
      return;
    }
    DifferenceEntry diffEntry = null;
    for (Iterator diffIter = m_EntriesMap.values().iterator(); diffIter.hasNext(); )
    {
      diffEntry = (DifferenceEntry) diffIter.next();
      diffEntry.reset();
    } // for
    m_EntriesMap.clear();
    m_EntriesMap = null;
  } // clear()

  /**
   * The map is created lazily, so size, isEmpty and iterator report an empty map after clear() and
   * never see null.
   */
  public int size()
  {
  	return (getEntriesMap().size());
  } // size()

  public boolean isEmpty()
  {
  	return (getEntriesMap().isEmpty());
  } // isEmpty()

  /**
   * Iterates over the DifferenceEntry values in HashMap order, not in insertion order.
   */
  public Iterator iterator()
  {
    return getEntriesMap().values().iterator();
  } // iterator()

  /**
   * Returns the Map that hold all the difference entries.
   * <p>
   * @return a <CODE>HashMap</CODE> that hold all the difference entries
   * as DifferenceEntrys. The keys of this map are the names of the
   * properties whose values were different in the two objects being
   * compared.
   */
  private HashMap getEntriesMap()
  {
    if (m_EntriesMap == null)
    {
      m_EntriesMap = new HashMap();
    }
    return m_EntriesMap;
  } // getEntriesMap()

  /**
   * Adds a new entry to the difference list.
   * <p>
   */
  public void put(
    String name,
    Object oldValue,
    Object newValue)
  {
  	put(new DifferenceEntry(name,oldValue,newValue));
  } // put(String, Object, Object)

	/**
	 * Adds a new entry to the difference list.
	 * <p>
	 * @param diffEntry - the <CODE>DifferenceEntry</CODE> representing the difference.
	 */
	public void put(DifferenceEntry diffEntry)
	{
		// Keyed by the entry's name, so a later entry for the same property replaces the earlier
		// one. A null name is kept under the null key.
		getEntriesMap().put(diffEntry.getName(),
												diffEntry);
	} // put(DifferenceEntry)

  /**
   * Adds a new map of entries to the difference list.
   * <p>
   * @param map - the <CODE>DifferenceMap</CODE> to be added to the current list.
   */
  public void putAll(DifferenceMap map)
  {
  	// The entry objects are copied by reference, so both maps share them. Entries with the same
  	// name in the given map replace those here.
  	getEntriesMap().putAll(map.getEntriesMap());
  } // putAll(DifferenceMap)

	public DifferenceEntry get(String name)
	{
		return (DifferenceEntry) getEntriesMap().get(name);
	} // get(String)

  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("Reference: ");
    buffer.append(m_Reference);
    buffer.append(Debug.lineSeparator);
    DifferenceEntry diffEntry = null;
    for (Iterator diffIter = iterator(); diffIter.hasNext(); ) {
      diffEntry = (DifferenceEntry) diffIter.next();
      buffer.append(diffEntry);
      buffer.append(Debug.lineSeparator);
    } // for
    return buffer.toString();
  } // toString()

  /**
   * Sets the reference object, i.e. a related object or id
   * stored together with the differences.
   */
  public void setReference(Serializable reference){
    m_Reference = reference;
  } // setReference(Serializable)

  /**
   * Gets the reference object, i.e. a related object or id
   * stored together with the differences.
   */
  public Serializable getReference(){
    return m_Reference;
  } // getReference()

} // DifferenceMap
