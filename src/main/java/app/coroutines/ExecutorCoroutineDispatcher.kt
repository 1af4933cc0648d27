/*
 * Declares a coroutine dispatcher backed by an Executor that can be closed.
 */
package app.coroutines

import java.io.Closeable
import java.util.concurrent.Executor
import kotlin.coroutines.AbstractCoroutineContextKey
import kotlinx.coroutines.CoroutineDispatcher

@Suppress("DEPRECATION")
public abstract  class ExecutorCoroutineDispatcher : CoroutineDispatcher(), Closeable {
    /** The underlying executor of this dispatcher. */
    public abstract val executor: Executor

    /**
     * As a polymorphic key it returns the context's dispatcher only when that dispatcher is an
     * ExecutorCoroutineDispatcher, and null otherwise.
     */
    @OptIn(ExperimentalStdlibApi::class)
    public companion object Key : AbstractCoroutineContextKey<CoroutineDispatcher, ExecutorCoroutineDispatcher>(
        CoroutineDispatcher, { it as? ExecutorCoroutineDispatcher }
    )
}
