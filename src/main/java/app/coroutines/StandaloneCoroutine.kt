/*
 * A Unit-result coroutine whose uncaught failure goes to the context's exception handling, so the
 * job always reports the failure as handled.
 */
package app.coroutines

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.AbstractCoroutine
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.handleCoroutineException

/**
 * Needed because AbstractCoroutine and handleCoroutineException are marked internal to
 * kotlinx.coroutines.
 */
@OptIn(InternalCoroutinesApi::class)
private open class StandaloneCoroutine(context: CoroutineContext, active: Boolean) : AbstractCoroutine<Unit>(context, true, active) {

    /**
     * Every exception is reported through the context, and true is always returned.
     */
    override fun handleJobException(e: Throwable): Boolean {
        handleCoroutineException(context, e)
        return true
    }
}
