/*
 * Both steps report back through the attached LaunchView and do nothing once it is detached.
 */
package com.ixmemex.coinbit.features.launch

import com.ixmemex.coinbit.features.BasePresenter
import com.ixmemex.coinbit.features.CoinRepository
import unnamed.LaunchView

/**
 * Shows the intro once the account exists, and loads the coin list for the chosen currency
 * before the launch goes on.
 */
class LaunchPresenter(private val coinRepo: CoinRepository) : BasePresenter<LaunchView>() {

    fun onAccountCreated() {
        view?.showMainContent()
    }

    /**
     * The launch goes on whether or not the list could be loaded.
     */
    fun setCurrency(currency: String) {
        // The callback ignores the success flag and runs on the main thread after the refresh
        // finishes.
        coinRepo.refreshCoinList { view?.onAllCoinsLoaded() }
    }
}
