/*
 * Wraps another iterator, passing hasNext and next through to it, while remove always throws
 * IllegalAccessError so the underlying collection cannot be changed through this iterator.
 */
package com.talbevel.ims.util;

import java.util.Iterator;

public class ReadOnlyIterator implements Iterator {

  private Iterator wrap;

  public ReadOnlyIterator(Iterator wrap) {
    this.wrap = wrap;
  }

  public boolean hasNext() {
    return wrap.hasNext();
  }

  public Object next() {
    return wrap.next();
  }

  public void remove() {
    throw new IllegalAccessError();
  }
}
