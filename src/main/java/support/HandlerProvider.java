/*
 * mainHandler creates its Handler on the first call and returns that one afterwards; synchronized
 * keeps two threads from each creating one on that first call.
 */
package support;

import android.os.Handler;
import android.os.Looper;

public final class HandlerProvider {

  private static Handler mainHandler;

  /** One shared handler on the main looper. */
  public static synchronized Handler mainHandler() {
    if (mainHandler == null) {
      mainHandler = new Handler(Looper.getMainLooper());
    }
    return mainHandler;
  }

  public static Dispatcher handlerDispatcher(final Handler handler) {
    return new Dispatcher() { };
  }
}
