/*
 * create builds a blocking event loop bound to whichever thread calls it.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines

import kotlinx.coroutines.BlockingEventLoop
import kotlinx.coroutines.EventLoop

internal  object EventLoopFactory {
    @JvmStatic
    fun create(): EventLoop = BlockingEventLoop(Thread.currentThread())
}
