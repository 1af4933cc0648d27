/*
 * Builds a new CoinRepository on CoinBitApplication.database each time it is invoked, so it can be
 * passed straight to lazy.
 */
package com.ixmemex.coinbit.features.launch

import com.ixmemex.coinbit.CoinBitApplication
import com.ixmemex.coinbit.features.CoinRepository

object CoinRepoProvider : () -> CoinRepository {
    override fun invoke(): CoinRepository =
        CoinRepository(CoinBitApplication.database)
}
