/*
 * Weak reference to a value that keeps its key strongly, so a queued, collected entry still
 * identifies its map key.
 */
package support;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

public final class WeakEntry<N, T> extends WeakReference<T> {
  public final N key;

  public WeakEntry(final N key, final T value, final ReferenceQueue<? super T> queue) {
    super(value, queue);
    this.key = key;
  }
}
