/*
 * Checks that the main dispatcher kotlinx would load through ServiceLoader is
 * MainDispatcherLoader's. Launching on it must post to the main looper rather than run at once,
 * and its immediate variant must need no dispatch on the main thread.
 */
package dispatch.android

import android.os.Looper
import java.util.ServiceLoader
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.internal.MainDispatcherFactory
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

@OptIn(InternalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MainDispatcherLoaderTest {
    @Test
    fun serviceLoaderGivesMainDispatcherRunningOnMainLooper() {
        // The same choice kotlinx makes: the registered factory with the highest loadPriority.
        val factory = ServiceLoader.load(MainDispatcherFactory::class.java).maxByOrNull { it.loadPriority }!!
        assertTrue(factory is MainDispatcherLoader)
        val main = factory.createDispatcher(emptyList())
        val ran = mutableListOf<Looper?>()
        CoroutineScope(main).launch { ran.add(Looper.myLooper()) }
        // Nothing has run yet, because the launch is only queued on the main looper until idle()
        // drains it.
        assertTrue(ran.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(Looper.getMainLooper()), ran)
        // Under Robolectric the test thread is the main looper's thread, so the immediate
        // dispatcher runs in place.
        assertFalse(main.immediate.isDispatchNeeded(EmptyCoroutineContext))
    }
}
