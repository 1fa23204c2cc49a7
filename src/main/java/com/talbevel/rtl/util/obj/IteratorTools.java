/*
 * Gives null-tolerant access to collections and maps. A null argument yields an EmptyIterator or a
 * size of 0, so callers can loop or count without checking for null first.
 */
package com.talbevel.rtl.util.obj;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class IteratorTools {

  // null-safe

  public static Iterator getIterator(Collection list) {
    Iterator result = null;
    if (list != null) {
      result = list.iterator();
    } else {
      result = new EmptyIterator();
    }
    return result;
  } // getIterator

  /**
   * A value stored under several keys is returned once for each key.
   */
  public static Iterator getValuesIterator(Map map) {
    Iterator result = null;
    if (map != null) {
      result = map.values().iterator();
    } else {
      result = new EmptyIterator();
    }
    return result;
  } // getValuesIterator

  public static Iterator getKeysIterator(Map map) {
    Iterator result = null;
    if (map != null) {
      result = map.keySet().iterator();
    } else {
      result = new EmptyIterator();
    }
    return result;
  } // getKeysIterator

  public static int getSize(Collection collection) {
    return (collection != null ? collection.size() : 0);
  } // getSize

  /**
   * Counts entries through the values view, which always matches the map's key count.
   */
  public static int getValuesSize(Map map) {
    return (map != null ? map.values().size() : 0);
  } // getValuesSize

  public static int getKeysSize(Map map) {
    return (map != null ? map.keySet().size() : 0);
  } // getKeysSize

} // IteratorTools
