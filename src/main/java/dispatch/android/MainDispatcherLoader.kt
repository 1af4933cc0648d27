/*
 * Builds the process-wide main dispatcher on an async handler for the main looper. It exposes that
 * dispatcher through a MainDispatcherFactory that kotlinx loads as a service. createHandler picks
 * how to get an async handler from the API level and falls back to a plain one.
 */
package dispatch.android

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.internal.MainDispatcherFactory

@Volatile
private var choreographer: Choreographer? = null

@JvmField
internal val Main: HandlerDispatcherBase? = runCatching {
    HandlerDispatcher(
        createHandler(
            Looper.getMainLooper(), true
        )
    )
}.getOrElse { null }

/**
 * Found by kotlinx through META-INF/services; its priority is above kotlinx-coroutines-android's
 * own factory (Int.MAX_VALUE / 2), so [Main] becomes Dispatchers.Main where the service loader runs.
 */
@OptIn(InternalCoroutinesApi::class)
internal class MainDispatcherLoader : MainDispatcherFactory {
    /**
     * Int.MAX_VALUE / 2 + 1 is 1073741824, one above 1073741823, so this factory wins the priority
     * comparison.
     */
    override val loadPriority: Int get() = Int.MAX_VALUE / 2 + 1

    override fun createDispatcher(allFactories: List<MainDispatcherFactory>): MainCoroutineDispatcher =
        Main ?: throw IllegalStateException("The main looper is not available")
}

internal fun createHandler(looper: Looper, async: Boolean): Handler {
    if (async) {
        // From API 28 the public createAsync exists. Its messages are not held back by synchronous
        // barriers.
        if (Build.VERSION.SDK_INT >= 28) {
            // Handler.createAsync is looked up reflectively
            return Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
                .invoke(null, looper) as Handler
        }
        // Below API 28 the hidden constructor taking (Looper, Callback, boolean async) is looked
        // up reflectively.
        val constructor = try {
            Handler::class.java.getDeclaredConstructor(
                Looper::class.java,
                Handler.Callback::class.java,
                Boolean::class.javaPrimitiveType
            )
        } catch (ignored: NoSuchMethodException) {
            // Hidden constructor absent. Fall back to non-async constructor.
            return Handler(looper)
        }
        // The callback is null and async is true, which matches what createAsync produces.
        return constructor.newInstance(looper, null, true)
    }
    return Handler(looper)
}
