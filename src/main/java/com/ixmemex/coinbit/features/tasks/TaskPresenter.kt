package com.ixmemex.coinbit.features.tasks

import com.ixmemex.coinbit.features.BasePresenter
import com.ixmemex.coinbit.features.CoinRepository

/**
 * Presenter of the task lists; adds nothing to BasePresenter beyond keeping the given repository.
 */
class TaskPresenter(private val coinRepo: CoinRepository) : BasePresenter<Any>()
