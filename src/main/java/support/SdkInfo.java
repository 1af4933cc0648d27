/*
 * Both fields are final and set only by the constructor, so an instance never changes.
 */
package support;

/** The name and version of the SDK. */
public final class SdkInfo {
  public final String name;
  public final String version;

  public SdkInfo(final String name, final String version) {
    this.name = name;
    this.version = version;
  }
}
