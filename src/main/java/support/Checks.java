/*
 * Rejects a null or empty string with IllegalArgumentException carrying the given message.
 */
package support;

import android.text.TextUtils;

public final class Checks {


  public static void checkNotEmpty(final String value, final String msg) {
    if (TextUtils.isEmpty(value)) {
      throw new IllegalArgumentException(msg);
    }
  }

}
