/*
 * Starts a suspending block in the current frame under another context's thread-local elements.
 * The thread context is swapped in and restored around the start, and a wrapper continuation gives
 * the block that context while passing its completion back to the caller.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package coroutine.utils

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.threadContextElements
import kotlinx.coroutines.internal.updateThreadContext

/**
 * Runs [block] with [value] directly in the caller's frame, without dispatching,
 * while the thread context of [coroutineContext] is installed.
 *
 * @param coroutineContext context whose thread context is installed for the call
 * @param value value passed to [block]
 * @param countOrElement thread context elements to install, taken from [coroutineContext] by default
 * @param V type of the value
 */
suspend fun <T, V> withUndispatched(
    coroutineContext: CoroutineContext,
    value: V,
    countOrElement: Any? = threadContextElements(coroutineContext),
    block: suspend (V) -> T
): T = suspendCoroutineUninterceptedOrReturn { continuation ->
    val oldValue = updateThreadContext(coroutineContext, countOrElement)
    // The finally restores the thread state whether the block returns, throws or reaches its first
    // suspension.
    try {
        // A direct result is returned at once, while a suspension marker makes the caller wait
        // until the wrapper is resumed.
        block.startCoroutineUninterceptedOrReturn(value, StackFrameContinuation(continuation, coroutineContext))
    } finally {
        restoreThreadContext(coroutineContext, oldValue)
    }
}

/** Resumes [uCont] while reporting [context] as its own. */
private class StackFrameContinuation<T>(
    private val uCont: Continuation<T>, override val context: CoroutineContext
) : Continuation<T> {
    /**
     * There is no interception, so the caller resumes on whichever thread completes the block.
     */
    override fun resumeWith(result: Result<T>) = uCont.resumeWith(result)
}
