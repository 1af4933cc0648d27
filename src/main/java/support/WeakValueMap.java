package support;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Weak-valued {@link java.util.Map Map}. Keys are strongly referenced, values
 * are weak.
 * <P>
 * Implementation details: WeakValueMap is essentially a wrapper for a standard
 * {@link java.util.HashMap HashMap} whose values are WeakReferences. When a
 * value in the map is accessed, we dereference the value before returning it,
 * as well as automatically purge any entries whose values have been
 * garbage-collected.
 * </p>
 */
public final class WeakValueMap<K,V> extends AbstractMap<K,V> {
  /**
   * A WeakEntry lands here once its value has been collected; its key tells which mapping to drop.
   */
  private final EntryQueue<K,V> queue;
  private final HashMap<K,WeakEntry<K,V>> entries;

  public WeakValueMap() {
    this.entries = new HashMap<>();
    this.queue = new EntryQueue<>();
  }

  public static <K, V> WeakValueMap<K, V> create() {
    return new WeakValueMap<>();
  }

  /**
   * Drops every key whose value has been collected and queued.
   */
  private void expungeStaleEntries() {
    for (WeakEntry<K,V> e; (e = queue.pollEntry()) != null;) {
      // The key may since have been mapped to a new entry; only drop the one that was collected.
      if (entries.get(e.key) == e)
        entries.remove(e.key);
    }
  }

  /**
   * Returns null both for a missing entry and for one whose value is already collected.
   */
  private static Object referentOrNull(final WeakEntry entry) {
    return null != entry ? entry.get() : null;
  }

  @Override
  public final void clear() {
    entries.clear();
    // Drains references already queued for entries that clear has just removed.
    expungeStaleEntries();
  }

  @Override
  public final boolean containsKey(final Object key) {
    expungeStaleEntries();
    return entries.containsKey(key);
  }

  @Override
  public final boolean containsValue(final Object value) {
    expungeStaleEntries();
    // value must be non-null, since value.equals is called. Collected values never match.
    for (final WeakEntry<K, V> e : entries.values())
      if (value.equals(e.get()))
        return true;
    return false;
  }

  @Override
  public final Set<Entry<K,V>> entrySet() {
    expungeStaleEntries();
    throw (new UnsupportedOperationException());
  }

  @Override
  public final boolean equals(final Object other) {
    expungeStaleEntries();
    throw (new UnsupportedOperationException());
  }

  @Override
  public final V get(final Object key) {
    expungeStaleEntries();
    // Returns null both for an absent key and for a key whose value was collected but not yet
    // expunged.
    return (V) referentOrNull(entries.get(key));
  }

  @Override
  public final int hashCode() {
    expungeStaleEntries();
    throw (new UnsupportedOperationException());
  }

  @Override
  public final Set<K> keySet() {
    expungeStaleEntries();
    // This is the live backing key set. It can still hold keys whose values were collected but not
    // yet queued.
    return entries.keySet();
  }

  @Override
  public final V put(final K key, final V value) {
    expungeStaleEntries();
    // The map keeps no strong reference to value. The previous value is returned only if it is
    // still reachable.
    return (V) referentOrNull(entries.put(key, new WeakEntry<>(key,
      value, queue)));
  }

  @Override
  public final V remove(final Object key) {
    expungeStaleEntries();
    return (V) referentOrNull(entries.remove(key));
  }

  @Override
  public final int size() {
    expungeStaleEntries();
    // May count keys whose values are collected but not yet queued.
    return entries.size();
  }

  @Override
  public final String toString() {
    expungeStaleEntries();
    throw (new UnsupportedOperationException());
  }

  @Override
  public final Collection<V> values() {
    expungeStaleEntries();
    throw (new UnsupportedOperationException());
  }
}
