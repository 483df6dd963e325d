/*
 * A bounded queue of recently added objects. Adding an object already queued moves it to the
 * newest end, and once the bound is passed the oldest object is dropped.
 */
package com.bridalix.probe.util;

import java.util.Iterator;
import java.util.LinkedHashSet;

public final class LruCache {

  private final LinkedHashSet<Object> items = new LinkedHashSet<Object>();
  private final int maxSize;

  public LruCache(int maxSize) {
    this.maxSize = maxSize;
  }

  public synchronized void add(Object item) {
    items.remove(item);
    items.add(item);
    if (items.size() > maxSize) remove();
  }

  /**
   * Takes the oldest object out, or returns null when there is none.
   */
  public synchronized Object remove() {
    Iterator<Object> it = items.iterator();
    if (!it.hasNext()) return null;
    Object item = it.next();
    it.remove();
    return item;
  }
}
