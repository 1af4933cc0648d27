package com.ixmemex.coinbit.data.database.entities

/** An exchange as stored in CoinBitDatabase; id is its name, as CoinGecko's tickers name their market. */
data class Exchange(val id: String, val name: String, val image: String?)
