/*
 * Returns its argument unchanged, or throws a NullPointerException without a message when it is
 * null, so it can be used inline.
 */
package support;

public final class NullChecks {

  //--------------------------------------------------------------------------------------------
  // Static Methods
  //--------------------------------------------------------------------------------------------

  public static <T> T requireNonNull(final T obj) {
    if (obj == null) {
      throw new NullPointerException();
    }
    return obj;
  }

}
