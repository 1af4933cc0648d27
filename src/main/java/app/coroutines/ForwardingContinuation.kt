package app.coroutines

import kotlin.coroutines.CoroutineContext

private open  class ForwardingContinuation(context: CoroutineContext, handleErrors: Boolean) : AbstractTask<Unit>(context, true, handleErrors) {

    /**
     * Every exception is reported through the context, and true is always returned.
     */
    override fun handleException(e: Throwable): Boolean {
        CoroutineErrors.report(context, e)
        return true
    }
}
