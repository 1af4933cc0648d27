package app.coroutines

import kotlinx.coroutines.internal.m_2

/**
 * On cancellation calls s() on the node; invoke just delegates here.
 */
private  class RemoveOnCancel(private val node: m_2) : CancelHandler() {
    override fun onCancel(cause: Throwable?) { node.s() }
    override fun invoke(cause: Throwable?) = onCancel(cause)
    override fun toString() = "RemoveOnCancel[$node]"
}
