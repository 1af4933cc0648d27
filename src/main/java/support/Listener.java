package support;

/** A listener of the SDK; ListenerHandler wraps one. */
public interface Listener {
}
