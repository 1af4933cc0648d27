package dispatch.android

import kotlinx.coroutines.MainCoroutineDispatcher

/**
 * A [MainCoroutineDispatcher] implementation based on `android.os.Handler`.
 */
internal sealed class HandlerDispatcherBase : MainCoroutineDispatcher()
