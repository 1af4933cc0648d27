/*
 * Public marker interface that adds nothing to DisposableHandle.
 */
package app.coroutines

import kotlinx.coroutines.DisposableHandle

public  interface TaskHandle : DisposableHandle
