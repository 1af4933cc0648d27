/*
 * Both refreshes report on the main thread and reach the tab only while it is attached.
 */
package com.ixmemex.coinbit.features.settings

import app.nickname.SettingsFragment
import com.ixmemex.coinbit.R
import com.ixmemex.coinbit.features.BasePresenter
import com.ixmemex.coinbit.features.CoinRepository

/**
 * Refreshes the coin and exchange lists for the settings tab. The tab's spinner is restored either
 * way; a failed refresh is also reported as a network error.
 */
class SettingsPresenter(private val coinRepo: CoinRepository) : BasePresenter<SettingsFragment>() {

    // The coin list is fetched in the currency stored under "DefaultCurrency" before this call.
    fun refreshCoinList(currency: String) {
        // The spinner callback runs for both outcomes; the error text comes from the fragment's
        // string resources.
        coinRepo.refreshCoinList { ok ->
            view?.onCoinListRefreshed()
            if (!ok) view?.let { it.onNetworkError(it.getString(R.string.problem_try_again_later)) }
        }
    }

    fun refreshExchangeList() {
        // Refreshing exchanges also rewrites the stored logos that coin tickers are later joined
        // with.
        coinRepo.refreshExchangeRates { ok ->
            view?.onExchangeListRefreshed()
            if (!ok) view?.let { it.onNetworkError(it.getString(R.string.problem_try_again_later)) }
        }
    }
}
