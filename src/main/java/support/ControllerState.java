package support;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * ControllerState provides a class to contain the state of the SDK in one class, such that it may be shared simply.
 */
public final class ControllerState {

  private Set<String> keys;

  /**
   * The controller this state belongs to.
   */
  public final Controller controller;

  /**
   * Default values.
   */
  private final Map<String, Object> defaults;

  /**
   * Values, held in a synchronized map.
   */
  private final Map<String, Object> values;

  public ControllerState(final Controller controller) {
    this.controller = controller;
    // Single calls on values are synchronized, but iterating needs a lock on the map. defaults has
    // no locking.
    this.values = Collections.synchronizedMap(new HashMap<String, Object>());
    this.defaults = new HashMap<>();
    // keys is null until it is assigned.
    this.keys = null;
  }

}
