/*
 * Walks at most two screens. Each one is settled, recorded, and followed to the activity it
 * started; when Launch3 started none, its intro is tapped through first. settle uses
 * Backend.lastCall to decide when the app has gone quiet. show and texts read only views that are
 * shown and on screen, and tap searches the whole decor view tree through findViewsWithId. Backend
 * is stopped in finally, so a failing screen does not leave it running.
 */
package com.ixmemex.coinbit

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.Backend
import com.ixmemex.coinbit.features.launch3.Launch3
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start (`mvn -B test -Dtest=Start`): does the host's part for the app under Robolectric. It
 * starts the backend stand-in, builds the manifest's launcher activity on a phone-sized screen,
 * lets the app run until it settles, prints the screen's visible texts and saves a PNG under
 * target/, then does the same for the activity the app opens next (home; on a first run after the
 * user taps through the intro, which this host does as a first-time user would).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test fun start() {
        Backend.start()
        try {
            var activity: Activity = Robolectric.buildActivity(Launch3::class.java).setup().get()
            for (screen in 1..2) {
                settle()
                show(activity, screen)
                var next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
                // This applies only to Launch3, and only when both taps land: && stops at the
                // first missing button, so a shown Skip is tapped even when no start follows.
                if (next == null && activity is Launch3 && tap(activity, R.id.tvSkipBtn) && tap(activity, R.id.intro_start)) {
                    println("  (tapped Skip, then the intro's start, as a first-time user does)")
                    settle()
                    next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
                }
                if (next == null) { println("The app opened no further screen by itself."); break }
                @Suppress("UNCHECKED_CAST")
                activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
            }
        } finally {
            Backend.stop()
        }
    }

    /** Lets time pass on the main looper until no backend call has come in for 5 s (at most 30 s). */
    private fun settle() {
        val end = System.currentTimeMillis() + 30_000
        val from = System.currentTimeMillis()
        // With calls 1 s and 3 s after the start and none after that, the loop ends near 8 s; with
        // a call every few seconds, it ends at the 30 s cap. maxOf with from means it waits at
        // least 5 s even before any call.
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - maxOf(from, Backend.lastCall) < 5_000) {
            // Each pass advances 100 ms of looper time, and the short real sleep lets work on
            // other threads progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /** Taps the shown view with this id, as a user would; false when none is shown. */
    private fun tap(activity: Activity, id: Int): Boolean {
        // Only a view that is shown counts, so a hidden view with the same id is passed over.
        val view = activity.window.decorView.findViewsWithId(id).firstOrNull { it.isShown } ?: return false
        view.performClick()
        // One second of looper time lets the click's effects run before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return true
    }

    private fun View.findViewsWithId(id: Int): List<View> =
        listOfNotNull(takeIf { it.id == id }) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).findViewsWithId(id) } else emptyList()

    private fun show(activity: Activity, screen: Int) {
        val root = activity.window.decorView
        println("== Screen $screen: ${activity.javaClass.simpleName} ==")
        texts(root).forEach { println("  $it") }
        // Coerced to at least 1 pixel, because createBitmap rejects a width or height of 0, which
        // an unlaid-out view has.
        val shot = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        // Relative to the working directory and named by screen number and class, e.g.
        // target/start-1-Launch3.png.
        val file = File("target/start-$screen-${activity.javaClass.simpleName}.png")
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  (saved ${file.path})")
    }

    private fun texts(v: View): List<String> = when {
        // A view that is not shown is skipped together with its whole subtree.
        !v.isShown -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        // A TextView counts only when its text is not blank and some part of it is on screen;
        // newlines become spaces so that each text prints on one line.
        v is TextView && v.text.isNotBlank() && v.getGlobalVisibleRect(Rect()) -> listOf(v.text.toString().replace("\n", " "))
        else -> emptyList()
    }
}
