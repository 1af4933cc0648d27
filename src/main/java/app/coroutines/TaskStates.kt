package app.coroutines

import kotlinx.coroutines.internal.x_2

/**
 * Each marker is one instance, created once when the object loads.
 */
internal  object TaskStates {
    @JvmStatic
    val REMOVED_TASK: x_2 = x_2("REMOVED_TASK")
    @JvmStatic
    val CLOSED_EMPTY: x_2 = x_2("CLOSED_EMPTY")
}
