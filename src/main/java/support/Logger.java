/*
 * Writes to the Android log: the message if present, then the throwable's stack trace as a second
 * entry with the same priority and tag.
 */
package support;

import android.util.Log;

public final class Logger {

  public static void println(int priority, String tag, String msg, Throwable tr) {
    if (msg != null) {
      Log.println(priority, tag, msg);
    }

    if (tr != null) {
      final String toLog = Log.getStackTraceString(tr);
      Log.println(priority, tag, toLog);
    }
  }

  public static void logError(String tag, String message) {
    println(Log.ERROR, tag, message, null);
  }
}
