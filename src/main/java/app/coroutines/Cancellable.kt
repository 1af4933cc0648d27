package app.coroutines

import java.util.concurrent.CancellationException

/**
 * A disposable that also exposes the exception describing its cancellation.
 */
internal  interface Cancellable : Disposable {
    val cancellationException: CancellationException
}
