/*
 * The file-level suppression lets the test cast to the internal CancellableContinuationImpl of
 * kotlinx.coroutines. The tests check that CompletedExceptionally reports only the first
 * markHandled call and stays handled, that CompletedContinuation passes the very cause it is given
 * to its onCancellation block, and that a block dispatched to an event loop runs when
 * processNextEvent is called.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuationImpl
import kotlinx.coroutines.Runnable
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class CoroutinesInternalsTest {
    @Test
    fun completedExceptionallyIsHandledOnce() {
        val done = CompletedExceptionally(IllegalStateException("x"))
        assertTrue(done.markHandled())
        assertFalse(done.markHandled())
        assertTrue(done.isHandled)
        assertEquals("CompletedExceptionally[java.lang.IllegalStateException: x]", done.toString())
    }

    @Test
    fun completedContinuationRunsOnCancellation() = runBlocking {
        val cause = RuntimeException("cancelled")
        var got: Throwable? = null
        suspendCancellableCoroutine<Unit> { cont ->
            CompletedContinuation(Unit, onCancellation = { got = it })
                .invokeHandlers(cont as CancellableContinuationImpl<*>, cause)
            // Resuming lets suspendCancellableCoroutine return, so runBlocking can finish and the
            // assertion runs.
            cont.resume(Unit)
        }
        assertSame(cause, got)
    }

    @Test
    fun eventLoopRunsDispatchedBlocks() {
        val loop = EventLoopFactory.create()
        var ran = false
        loop.dispatch(EmptyCoroutineContext, Runnable { ran = true })
        loop.processNextEvent()
        assertTrue(ran)
    }
}
