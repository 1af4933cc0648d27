/*
 * Keeps the repository and its LaunchActivitySimple view, adding no methods.
 */
package com.ixmemex.coinbit.features.launchsimple

import com.ixmemex.coinbit.features.BasePresenter
import com.ixmemex.coinbit.features.CoinRepository

class LaunchSimplePresenter(private val coinRepo: CoinRepository) : BasePresenter<LaunchActivitySimple>()
