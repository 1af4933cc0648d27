/*
 * Adds two refresh callbacks, one per list, to what Feature declares.
 */
package unnamed

import com.ixmemex.coinbit.features.Feature

/**
 * The earn screen as its presenter sees it.
 */
interface EarnView : Feature {
    fun onCoinListRefreshed()
    fun onExchangeListRefreshed()
}
