package app.coroutines

/**
 * The returned loop is bound to the thread that calls create.
 */
internal  object EventLoopFactory {
    @JvmStatic
    fun create(): EventLoop = OfferRepository(Thread.currentThread())
}
