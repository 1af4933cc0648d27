package support;

import android.app.Activity;

/**
 * Hook for an activity start.
 */
public abstract class ActivityStartHook {

  /**
   * Called when an activity is started; does nothing.
   *
   * @param activity the activity being started
   */
  public static void onStarted(final Activity activity) { }

}
