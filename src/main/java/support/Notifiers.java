/*
 * Holds five process-wide Observable instances, one per lifecycle event. ChangeNotifier calls
 * setChanged before each notify, because java.util.Observable skips its observers unless the
 * changed flag is set, and clears the flag afterwards.
 */
package support;

import java.util.Observable;

/**
 * Provides static instances of a set of ChangeNotifiers.
 */
public final class Notifiers {

  public static final ChangeNotifier started = new ChangeNotifier();

  public static final ChangeNotifier stopped = new ChangeNotifier();

  public static final ChangeNotifier paused = new ChangeNotifier();

  public static final ChangeNotifier resumed = new ChangeNotifier();

  public static final ChangeNotifier destroyed = new ChangeNotifier();

  /** Observable that marks itself changed before every notification. */
  public static final class ChangeNotifier extends Observable {

    @Override
    public final void notifyObservers() {
      setChanged();
      super.notifyObservers();
    }

    @Override
    public final void notifyObservers(final Object data) {
      setChanged();
      super.notifyObservers(data);
    }
  }

}
