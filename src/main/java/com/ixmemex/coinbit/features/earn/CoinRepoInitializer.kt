/*
 * Supplies a new CoinRepository built on the application instance each time this function object
 * is invoked.
 */
package com.ixmemex.coinbit.features.earn

import com.ixmemex.coinbit.CoinBitApplication
import com.ixmemex.coinbit.features.CoinRepository

object CoinRepoInitializer : () -> CoinRepository {
    override fun invoke(): CoinRepository {
        return CoinRepository(CoinBitApplication.getInstance())
    }
}
