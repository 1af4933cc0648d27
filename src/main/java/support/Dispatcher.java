package support;

/** Where a listener's calls run. */
public interface Dispatcher {
}
