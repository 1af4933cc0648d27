package dispatch.android

import ae.g_2
import android.os.Handler
import android.os.Looper

internal class HandlerDispatcher private constructor(
    private val handler: Handler,
    private val name: String?,
    private val isImmediate: Boolean
) : HandlerDispatcherBase() {

    /**
     * Set to this for the immediate variant, so its immediate property resolves to itself instead
     * of building another instance on every construction.
     */
    @Volatile
    private var _immediate: HandlerDispatcher? = if (isImmediate) this else null

    // Variant on the same handler that runs blocks in place when already on the handler's looper
    private val immediate: HandlerDispatcher =
        _immediate ?: HandlerDispatcher(handler, name, true).also { _immediate = it }

    override fun A0(): HandlerDispatcher = immediate

    constructor(handler: Handler, name: String? = null) : this(handler, name, false)

    /**
     * Equality and hash use only handler identity, so the immediate variant equals its
     * non-immediate twin on the same handler.
     */
    override fun equals(other: Any?): Boolean = other is HandlerDispatcher && other.handler === handler

    override fun hashCode(): Int = System.identityHashCode(handler)

    override fun toString(): String {
        return B0() ?: (name ?: handler.toString()).let { if (isImmediate) "$it.immediate" else it }
    }

    override fun y0(context: g_2, block: Runnable) {
        handler.post(block)
    }

    override fun z0(context: g_2): Boolean {
        // False only for the immediate variant called on the handler's own looper; every other
        // case goes through post.
        return !isImmediate || Looper.myLooper() != handler.looper
    }
}
