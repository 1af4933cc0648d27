/*
 * Tracks activity lifecycle in static state shared by the whole process. activityStarted and
 * activityStopped keep a count of starts minus stops, a weak holder for the most recently started
 * activity and a synchronized weak set of started activities; isAnyActivityStarted reads only the
 * count.
 */
package support;

import android.app.Activity;
import android.app.Application;

import java.util.Collections;
import java.util.Set;

public final class ActivityTracker {

  //--------------------------------------------------------------------------------------------
  // Static Methods
  //--------------------------------------------------------------------------------------------

  public static synchronized void setApplication(final Application application) {
    if (ActivityTracker.application != application) {
      ActivityTracker.application = application;
    }
  }

  public static void activityStarted(final Activity activity) {
    // The set ignores a repeated add of the same activity while the count still rises, so the
    // count and the set size can differ.
    startedCount++;
    lastStartedActivity.set(activity);
    activities.add(activity);
  }

  public static boolean isAnyActivityStarted() {
    return startedCount > 0;
  }

  public static void activityStopped(final Activity activity) {
    startedCount--;
    // Clears the last-started holder only when that activity is the one that stopped.
    if (lastStartedActivity.get() == activity) {
      lastStartedActivity.ref = null;
    }
    activities.remove(activity);
    // More stops than starts would drive the count negative; clamping to zero keeps
    // isAnyActivityStarted false rather than stuck below zero.
    if (startedCount < 0) {
      startedCount = 0;
    }
  }

  //--------------------------------------------------------------------------------------------
  // Data Members
  //--------------------------------------------------------------------------------------------

  private static final WeakHolder<Activity> lastStartedActivity = new WeakHolder<>();
  private static final Set<Activity> activities;
  private static final WeakHolder<Activity> stoppedActivities;
  private static Application application;
  private static int startedCount;

  static {
    // Weak keys let an activity be collected even when activityStopped is never called for it.
    activities = Collections.synchronizedSet(new WeakSet<Activity>());
    stoppedActivities = new WeakHolder<>();
  }
}
