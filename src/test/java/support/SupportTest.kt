/*
 * Exercises small support classes. It covers Controller's counting of activity starts and stops as
 * seen through ActivityTracker, and WeakValueMap and WeakSet while their values stay strongly
 * reachable. It also covers WeakSet's clone and serialization, and whether Notifiers.started
 * delivers every notification.
 */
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
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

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
        // A second stop with no start to match must not leave the tracker unable to report the
        // next start, which the following lines check.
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
        // WeakSet keeps Set semantics: a duplicate add reports false, and removing the only value
        // empties the set.
        assertFalse(set.add(value))
        assertTrue(set.remove(value))
        assertTrue(set.isEmpty())
    }

    @Test
    fun weakValueMapKeepsReputValueAfterOldOneIsCollected() {
        val map = WeakValueMap.create<String, Any>()
        val kept = Any()
        map.put("a", Any()) // put, not the inline set, so no local keeps the value
        // After gc the first value may be collected. Re-putting under the same key must not be
        // undone when that collected reference is cleared later, which the sleep gives time for.
        System.gc()
        map["a"] = kept
        Thread.sleep(50)
        assertEquals(kept, map["a"])
    }

    @Test
    fun weakSetClonesAndSurvivesSerialization() {
        val value = Any()
        val set = WeakSet<Any>()
        set.add(value)
        val bytes = ByteArrayOutputStream().also { ObjectOutputStream(it).apply { writeObject(set); flush() } }.toByteArray()
        @Suppress("UNCHECKED_CAST") val read = ObjectInputStream(ByteArrayInputStream(bytes)).readObject() as WeakSet<Any>
        // A deserialized set cannot hold this very object, so add must return true, and the value
        // must then be found.
        assertTrue(read.add(value) && read.contains(value))
        @Suppress("UNCHECKED_CAST") val copy = set.clone() as WeakSet<Any>
        val other = Any()
        assertTrue(copy.contains(value) && copy.add(other))
        // The clone is independent, so adding to it leaves the original set unchanged.
        assertFalse(set.contains(other))
    }

    @Test
    fun notifierReachesObserversEveryTime() {
        val seen = mutableListOf<Any?>()
        Notifiers.started.addObserver { _, arg -> seen.add(arg) }
        Notifiers.started.notifyObservers(1)
        Notifiers.started.notifyObservers(2)
        // Both notifications arrive, in order, so each notifyObservers call reaches the observer
        // and not only the first.
        assertEquals(listOf<Any?>(1, 2), seen)
    }
}
