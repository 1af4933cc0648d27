package dispatch.android

import app.coroutines.t1_2

/**
 * A [t1_2] implementation based on `android.os.Handler`.
 */
internal sealed class HandlerDispatcherBase : t1_2()
