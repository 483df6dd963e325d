/*
 * A stack of ints that grows as needed.
 */
package com.bridalix.probe.util;

public final class IntStack {

  private int[] items = new int[16];
  private int size;

  public void push(int value) {
    // When full, the array doubles: 16, then 32, then 64.
    if (size == items.length) items = java.util.Arrays.copyOf(items, size * 2);
    items[size++] = value;
  }

  public int pop() {
    // Throws rather than reading index -1.
    if (size == 0) throw new java.util.EmptyStackException();
    return items[--size];
  }

  public int size() {
    return size;
  }
}
