/*
 * Presenter for the redeem feature; it adds no members to BasePresenter.
 */
package com.ixmemex.coinbit.features.redeem

import com.ixmemex.coinbit.features.BasePresenter

class RedeemPresenter: BasePresenter<Any>() {
}
