/*
 * Holds one object through a WeakReference, so the holder does not keep it alive. get returns null
 * before any set and after collection; set replaces the reference each time.
 */
package support;

import java.lang.ref.WeakReference;

public final class WeakHolder<T> {

  //--------------------------------------------------------------------------------------------
  // Public Methods
  //--------------------------------------------------------------------------------------------

  public final T get() {
    // Reading ref once into a local keeps the null check and the dereference on the same reference
    // if another thread clears it.
    final WeakReference<T> current = ref;
    return null != current ? current.get() : null;
  }

  public final void set(final T instance) {
    ref = new WeakReference<T>(instance);
  }

  //--------------------------------------------------------------------------------------------
  // Data Members
  //--------------------------------------------------------------------------------------------

  public WeakReference<T> ref;
}
