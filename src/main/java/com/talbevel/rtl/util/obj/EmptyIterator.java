/*
 * An iterator that never yields. next throws NoSuchElementException, and remove throws
 * IllegalStateException because no element was ever returned.
 */
package com.talbevel.rtl.util.obj;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator over nothing.
 */
public class EmptyIterator implements Iterator {

  public boolean hasNext()
  {
    return false;
  } // hasNext

  public Object next()
  {
    throw new NoSuchElementException();
  } // next

  public void remove()
  {
    throw new IllegalStateException();
  } // remove

} // EmptyIterator
