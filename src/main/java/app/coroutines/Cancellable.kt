/*
 * Declares a disposable handle that also exposes the cancellation exception it carries.
 */
package app.coroutines

import java.util.concurrent.CancellationException
import kotlinx.coroutines.DisposableHandle

internal  interface Cancellable : DisposableHandle {
    val cancellationException: CancellationException
}
