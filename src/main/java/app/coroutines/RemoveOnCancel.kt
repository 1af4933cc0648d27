/*
 * A cancel handler that unlinks a lock-free list node. It is private to this file.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines

import kotlinx.coroutines.CancelHandler
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.internal.LockFreeLinkedListNode

/**
 * On cancellation calls remove() on the node; invoke just delegates here.
 */
@OptIn(InternalCoroutinesApi::class)
private  class RemoveOnCancel(private val node: LockFreeLinkedListNode) : CancelHandler() {
    /**
     * Ignores the cause, so the node is removed for any cancellation, including a null cause.
     */
    fun onCancel(cause: Throwable?) { node.remove() }
    override fun invoke(cause: Throwable?) = onCancel(cause)
    override fun toString() = "RemoveOnCancel[$node]"
}
