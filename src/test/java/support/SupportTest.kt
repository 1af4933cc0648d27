package support

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SupportTest {
    @Test
    fun controllerTracksStartedActivities() {
        val controller = Controller.getInstance()
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        controller.onActivityStart(activity)
        assertTrue(ActivityTracker.isAnyActivityStarted())
        controller.onActivityStop(activity)
        controller.onActivityStop(activity)
        assertFalse(ActivityTracker.isAnyActivityStarted())
        controller.onActivityStart(activity)
        assertTrue(ActivityTracker.isAnyActivityStarted())
        controller.onActivityStop(activity)
    }

    @Test
    fun weakCollectionsKeepWhatIsHeld() {
        val map = WeakValueMap.create<String, Any>()
        val value = Any()
        map["a"] = value
        assertTrue(map.containsValue(value))
        assertEquals(value, map.remove("a"))
        assertNull(map["a"])
        val set = WeakSet<Any>()
        assertTrue(set.add(value))
        assertFalse(set.add(value))
        assertTrue(set.remove(value))
        assertTrue(set.isEmpty())
    }

    @Test
    fun notifierReachesObserversEveryTime() {
        val seen = mutableListOf<Any?>()
        Notifiers.started.addObserver { _, arg -> seen.add(arg) }
        Notifiers.started.notifyObservers(1)
        Notifiers.started.notifyObservers(2)
        assertEquals(listOf<Any?>(1, 2), seen)
    }
}
