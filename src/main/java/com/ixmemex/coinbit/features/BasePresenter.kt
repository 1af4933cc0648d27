/*
 * Presenters keep the view nullable, so their callbacks use view? and do nothing after detachView.
 */
package com.ixmemex.coinbit.features

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

/**
 * Holds the attached view. Added as an observer of the view's lifecycle, it lets go of the view
 * when that lifecycle is destroyed.
 */
open class BasePresenter<V> : LifecycleObserver {
    protected var view: V? = null

    fun attachView(view: V) {
        this.view = view
    }

    /**
     * This runs only if the presenter was added as a lifecycle observer; otherwise the view stays
     * held.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun detachView() {
        view = null
    }
}
