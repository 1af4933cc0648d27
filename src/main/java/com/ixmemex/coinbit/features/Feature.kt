/*
 * SettingsPresenter, for one, passes a message read from the screen's string resources.
 */
package com.ixmemex.coinbit.features

/**
 * A screen that its presenter can tell about a network error. Screens that show nothing for it
 * keep the empty default.
 */
interface Feature {
    fun onNetworkError(errorMessage: String) {}
}
