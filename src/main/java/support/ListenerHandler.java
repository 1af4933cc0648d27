/*
 * Wraps a listener together with a dispatcher chosen for the thread that created the wrapper. of()
 * returns one shared instance with no target or dispatcher for a null listener, and otherwise
 * builds a new wrapper whose dispatcher is fixed at construction.
 */
package support;

import android.os.Handler;
import android.os.Looper;

public class ListenerHandler implements Listener {

  //--------------------------------------------------------------------------------------------
  // Static Methods
  //--------------------------------------------------------------------------------------------

  public static ListenerHandler of(final Listener listener) {
    // A null listener maps to one shared instance.
    return null == listener ? DIRECT_LISTENER : new ListenerHandler(listener);
  }

  //--------------------------------------------------------------------------------------------
  // Data Members
  //--------------------------------------------------------------------------------------------

  private final Listener target;
  private final Dispatcher dispatcher;

  private ListenerHandler() {
    this.target = null;
    this.dispatcher = null;
  }

  /**
   * Must run on the thread that should receive callbacks, since getDispatcher inspects the current
   * thread.
   */
  private ListenerHandler(final Listener target) {
    this.target = target;
    this.dispatcher = getDispatcher();
  }

  private static final ListenerHandler DIRECT_LISTENER = new ListenerHandler() { };

  /**
   * A looper thread gets the shared main handler on the main looper or a new Handler on its own
   * looper; a thread without a looper gets the render dispatcher on the render thread, otherwise
   * the main handler.
   */
  private Dispatcher getDispatcher() {
    final Looper looper = Looper.myLooper();

    final Handler handler;
    if (looper != null) {
      NullChecks.requireNonNull(looper);
      if (looper == Looper.getMainLooper()) {
        handler = HandlerProvider.mainHandler();
      } else {
        handler = new Handler(looper);
      }
    } else {
      handler = null;
    }

    // If the current thread has a looper, dispatch all tasks on it.
    if (handler != null) {
      handler.getLooper();
      return HandlerProvider.handlerDispatcher(handler);
    } else {
      return Thread.currentThread() == RenderContext.getRenderThread()
          ? RenderContext.dispatcher
          : HandlerProvider.handlerDispatcher(HandlerProvider.mainHandler());
    }
  }

}
