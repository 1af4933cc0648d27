/*
 * Checks app resources under Robolectric with a plain Application. Every layout file under
 * src/main/res/layout must inflate with the app theme. The fixed resource id used for the reward
 * sound must still name the expected raw file, and that file must be a WAV.
 */
package com.ixmemex.coinbit

import android.app.Application
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourcesTest {
    /**
     * Wrapped in AppTheme so that themed attributes in the layouts resolve.
     */
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)

    /** Every layout of the app (not the libraries' ones that share R.layout) inflates under the app theme. */
    @Test
    fun layoutsInflate() {
        // The names of the app's own layout files, read from the source tree relative to the
        // working directory.
        val own = File("src/main/res/layout").list()!!.map { it.removeSuffix(".xml") }.toSet()
        // Each failure becomes "name: root cause", with the root cause being the last throwable in
        // the cause chain.
        val failed = R.layout::class.java.fields.filter { it.name in own }.mapNotNull { f ->
            try {
                // Inflated into a throwaway FrameLayout so that the root's layout params resolve.
                LayoutInflater.from(context).inflate(f.getInt(null), FrameLayout(context), true); null
            } catch (e: Exception) { "${f.name}: ${generateSequence<Throwable>(e) { it.cause }.last()}" }
        }
        // Every layout file must have an R.layout field, so a file missing from R fails here
        // rather than being skipped silently.
        assertEquals(own.size, R.layout::class.java.fields.count { it.name in own })
        // All failures are joined, so one assertion reports every failing layout.
        assertEquals("", failed.joinToString("\n"))
    }

    /** NotificationService's reward-channel sound, android.resource://<pkg>/2131820552, is the cha-ching WAV. */
    @Test
    fun notificationSoundKeepsItsNumber() {
        assertEquals("raw/etsy_cha_ching", context.resources.getResourceName(2131820552).substringAfter(':'))
        // A WAV file has "RIFF" in its bytes 0 to 3 and "WAVE" in bytes 8 to 11, with the chunk
        // size between them.
        val head = context.resources.openRawResource(2131820552).use { it.readNBytes(12) }
        assertEquals("RIFFWAVE", String(head, 0, 4) + String(head, 8, 4))
    }
}
