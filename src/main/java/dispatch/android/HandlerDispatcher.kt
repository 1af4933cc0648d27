/*
 * Coroutine dispatcher that posts each block to an Android Handler. Its immediate twin runs a
 * block in place when the caller is already on that handler's looper. Equality and hashing use
 * only the handler's identity, so a dispatcher and its immediate twin compare equal.
 */
package dispatch.android

import android.os.Handler
import android.os.Looper
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.InternalCoroutinesApi

@OptIn(InternalCoroutinesApi::class)
internal class HandlerDispatcher private constructor(
    private val handler: Handler,
    private val name: String?,
    private val isImmediate: Boolean
) : HandlerDispatcherBase() {

    /**
     * The immediate instance points to itself here, so its immediate property returns this. A
     * normal instance builds its twin once.
     */
    @Volatile
    private var _immediate: HandlerDispatcher? = if (isImmediate) this else null

    // Variant on the same handler that runs blocks in place when already on the handler's looper
    override val immediate: HandlerDispatcher =
        _immediate ?: HandlerDispatcher(handler, name, true).also { _immediate = it }

    constructor(handler: Handler, name: String? = null) : this(handler, name, false)

    override fun equals(other: Any?): Boolean = other is HandlerDispatcher && other.handler === handler

    override fun hashCode(): Int = System.identityHashCode(handler)

    override fun toString(): String {
        // The name, or else the handler's text, gets an ".immediate" suffix on the twin, unless
        // the internal override supplies a string.
        return toStringInternalImpl() ?: (name ?: handler.toString()).let { if (isImmediate) "$it.immediate" else it }
    }

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        handler.post(block)
    }

    /**
     * A normal dispatcher always posts. The immediate twin called on the main thread for a
     * main-looper handler returns false, so the block runs at once.
     */
    override fun isDispatchNeeded(context: CoroutineContext): Boolean {
        return !isImmediate || Looper.myLooper() != handler.looper
    }
}
