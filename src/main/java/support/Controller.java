package support;

import android.app.Activity;
import android.content.Context;

/**
 * The SDK entry point; tracks the start and stop of activities.
 */
public final class Controller {

  /**
   * Created at class load; getInstance always returns this one object.
   */
  private static final Controller INSTANCE = new Controller();

  private static Controller instance = INSTANCE;

  public String sdkKey = null;

  public boolean initialized = false;

  public boolean ready = false;

  /**
   * Defaults to the shared instance that of(null) returns.
   */
  public ListenerHandler listener = ListenerHandler.of(null);

  private boolean stopped = false;

  private boolean started = false;

  /** State held by this controller. */
  public final ControllerState state = new ControllerState(this);

  public Context context;

  public boolean devMode;

  public String appId;

  /** Private constructor to manage stored instances of Controller. */
  private Controller() {}

  public static Controller getInstance() { return instance; }

  /**
   * Activities are tracked before the readiness check, so starts are counted even when the SDK is
   * not ready.
   */
  public void onActivityStart(Activity activity) {
    // check that the activity is not null
    if (!LifecycleLog.checkActivity(activity, "onActivityStart: The given activity was null")) return;

    LifecycleLog.logCall("onActivityStart");

    ActivityTracker.setApplication(activity.getApplication());

    // track this activity as being started
    ActivityTracker.activityStarted(activity);

    if (!checkReady("onActivityStart")) return;

    if(isConfigured()) {
       ActivityStartHook.onStarted(activity);
    }

  }

  private boolean isConfigured() {
    return initialized;
  }

  public void onActivityStop(Activity activity) {
    // check that the activity is not null
    if (!LifecycleLog.checkActivity(activity, "onActivityStop: The given activity was null")) return;

    LifecycleLog.logCall("onActivityStop");

    // Stops are recorded before the readiness check, matching onActivityStart so the started count
    // stays balanced.
    ActivityTracker.activityStopped(activity);

    checkReady("onActivityStop");
  }

  /**
   * Indicates whether the SDK has a context and either runs in dev mode or has an app id.
   * Logs the given method name when it does not.
   *
   * @return Returns {@code true} if the SDK is ready to use, {@code false} otherwise.
   */
  public boolean checkReady(final String methodName) {
    // Only null is tested. A context is required even in dev mode.
    if ((!devMode && null == appId) || null == context) {
      LifecycleLog.logNotReady(methodName);
      return false;
    } else {
      return true;
    }
  }
}
