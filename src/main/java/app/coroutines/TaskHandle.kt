package app.coroutines

/**
 * Marker type for task handles; it adds nothing beyond Disposable.
 */
public  interface TaskHandle : Disposable
