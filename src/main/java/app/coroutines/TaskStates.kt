/*
 * Provides two shared named Symbol markers, REMOVED_TASK and CLOSED_EMPTY, for use as sentinel
 * states.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines

import kotlinx.coroutines.internal.Symbol

internal  object TaskStates {
    @JvmStatic
    val REMOVED_TASK: Symbol = Symbol("REMOVED_TASK")
    @JvmStatic
    val CLOSED_EMPTY: Symbol = Symbol("CLOSED_EMPTY")
}
