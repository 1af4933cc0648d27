/*
 * Pairs a result with the callback to run if cancellation happens.
 */
package app.coroutines

internal  data class CompletedWithCancellation(
    @JvmField val result: Any?,
    @JvmField val onCancellation: (cause: Throwable) -> Unit
)
