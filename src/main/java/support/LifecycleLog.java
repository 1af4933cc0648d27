/*
 * Static helpers that log under the Controller tag through Logger: checkActivity returns false for
 * a null activity so a caller can stop early, logCall passes Log.DEBUG, and logNotReady logs an
 * error.
 */
package support;

import android.app.Activity;
import android.util.Log;

public final class LifecycleLog {

  private static final String TAG = "Controller";

  /** Logs msg as an error when activity is null. */
  public static boolean checkActivity(final Activity activity, final String msg) {
    if (activity == null) {
      Logger.logError(TAG, msg);
      return false;
    }
    return true;
  }

  public static void logCall(final String methodName) {
    Logger.println(Log.DEBUG, TAG, methodName, null);
  }

  public static void logNotReady(final String methodName) {
    Logger.logError(TAG, methodName + ": the SDK is not ready");
  }
}
