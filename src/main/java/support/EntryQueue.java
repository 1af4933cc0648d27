/*
 * Reference queue whose pollEntry casts each polled reference to WeakEntry, or returns null when
 * empty.
 */
package support;

import java.lang.ref.ReferenceQueue;

public final class EntryQueue<N, T> extends ReferenceQueue<T> {
  public final WeakEntry<N, T> pollEntry() {
    return (WeakEntry<N, T>) super.poll();
  }
}
