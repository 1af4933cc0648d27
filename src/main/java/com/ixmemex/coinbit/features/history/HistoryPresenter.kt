/*
 * Presenter built on BasePresenter<Any> that keeps the given CoinRepository and declares no
 * members.
 */
package com.ixmemex.coinbit.features.history

import com.ixmemex.coinbit.features.BasePresenter
import com.ixmemex.coinbit.features.CoinRepository

class HistoryPresenter(private val coinRepo: CoinRepository) : BasePresenter<Any>() {

}
