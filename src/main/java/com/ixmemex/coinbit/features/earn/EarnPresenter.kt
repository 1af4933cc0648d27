/*
 * Holds the repository and the attached view but adds no methods of its own.
 */
package com.ixmemex.coinbit.features.earn

import com.ixmemex.coinbit.features.BasePresenter
import com.ixmemex.coinbit.features.CoinRepository

class EarnPresenter(private val coinRepo: CoinRepository) : BasePresenter<Any>()
