package support;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A weak-reference-backed <em>Set</em>.
 *
 * @see     WeakHashMap
 */
public final class WeakSet<E> extends AbstractSet<E> implements Serializable,
    Set<E>, Cloneable {

  /**
   * Add the supplied object to this set.
   *
   * @param obj
   *            the object to be added to this set
   * @return {@code true} if the object was not already contained in the set,
   *         {@code false} otherwise
   */
  @Override
  public final boolean add(final E obj) {
    // The value is only a non-null marker, so put returns null exactly when obj was not yet
    // present.
    return map.put(obj, this) == null;
  }

  /**
   * Removes all objects from the underlying map.
   */
  @Override
  public final void clear() {
    map.clear();
  }

  @Override
  public final Object clone() {
    try {
      @SuppressWarnings("unchecked")
      final WeakSet<E> clone = (WeakSet<E>) super.clone();
      clone.map = new WeakHashMap<>(map);
      return clone;
    } catch (final CloneNotSupportedException e) {
      throw new AssertionError(e);
    }
  }

  /**
   * Returns whether the supplied object occurs in the set.
   *
   * @param obj
   *            the object to find in the <em>Set</em>
   * @return {@code true} if the supplied object occurs in the set,
   *         {@code false} otherwise
   */
  @Override
  public final boolean contains(final Object obj) {
    // Membership and size can change without any call, as the garbage collector clears keys.
    return map.containsKey(obj);
  }

  @Override
  public final boolean isEmpty() {
    return map.isEmpty();
  }

  /**
   * Return an iterator over this set.
   *
   * @return an iterator over this set
   */
  @Override
  public final Iterator<E> iterator() {
    // Elements may disappear between iterator steps once they are collected; removing through the
    // iterator edits the backing map.
    return map.keySet().iterator();
  }

  @Override
  public final boolean remove(final Object obj) {
    // Values are never null, so this is true only when obj was present.
    return map.remove(obj) != null;
  }

  /**
   * Return the number of objects in this set.
   *
   * @return the number of objects in this set
   */
  @Override
  public final int size() {
    return map.size();
  }

  /**
   * Backing map; the elements are its keys.
   */
  transient WeakHashMap<E,WeakSet<E>> map;

  /**
   * The elements are held weakly and not written, so a read set starts empty.
   */
  private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    map = new WeakHashMap<>();
  }

  private WeakSet(final WeakHashMap<E,WeakSet<E>> map) {
    this.map = map;
  }

  /**
   * Create a new empty <em>WeakSet</em>.
   */
  public WeakSet() {
    this(new WeakHashMap<>());
  }

}
