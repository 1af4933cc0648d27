/*
 * Static render context: getRenderThread returns the weakly held render thread, or null when none
 * is held or it was collected.
 */
package support;

import android.opengl.GLSurfaceView;

public final class RenderContext {

  private static final WeakHolder<GLSurfaceView> glViews = new WeakHolder<GLSurfaceView>();

  private static final WeakHolder<Thread> renderThread = new WeakHolder<Thread>();

  public static final Dispatcher dispatcher = new Dispatcher() { };

  public static Thread getRenderThread() {
    return renderThread.get();
  }

}
