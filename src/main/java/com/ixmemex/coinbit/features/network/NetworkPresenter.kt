package com.ixmemex.coinbit.features.network

import com.ixmemex.coinbit.features.BasePresenter
import com.ixmemex.coinbit.features.CoinRepository

/**
 * Presenter of the network tab; adds nothing to BasePresenter beyond keeping the given repository.
 */
class NetworkPresenter(private val coinRepo: CoinRepository) : BasePresenter<Any>()
