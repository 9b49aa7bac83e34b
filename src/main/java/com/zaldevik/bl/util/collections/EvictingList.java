package com.zaldevik.bl.util.collections;

import java.util.AbstractList;
import java.util.List;

/**
 * A {@link java.util.List} implementation backed by an array of Ts.
 * As items are added to the list, they are added to the array at an index modulo
 * the array's length.
 *
 * @param <T> The type of the object contained in the list
 */
public class EvictingList<T> extends AbstractList<T> implements List<T> {

  private final T[] items;
  /**
   * Total number of adds so far, never reset, so slots are reused modulo items.length.
   */
  private int index;

  /**
   * The array is used as given, not copied, and its length is the capacity.
   */
  public EvictingList(T[] items) {
    this.items = items;
  }

  @Override
  public T get(int index) {
    if (index > this.index || index >= items.length) {
      throw new ArrayIndexOutOfBoundsException(index);
    }
    // Once the array is full, the oldest item sits at this.index % items.length
    // Note: if this.index wraps, this algorithm will break
    index = (index + Math.max(this.index, items.length)) % items.length;
    return items[index];
  }

  @Override
  public boolean add(T t) {
    // A zero-length array can never hold an item, so every add is refused.
    if (items.length == 0) {
      return false;
    }
    items[index % items.length] = t;
    index++;
    return true;
  }

  @Override
  public int size() {
    return Math.min(items.length, index);
  }
}
