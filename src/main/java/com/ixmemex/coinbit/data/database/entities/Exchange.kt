package com.ixmemex.coinbit.data.database.entities

/** An exchange as stored in CoinBitDatabase; id is CoinGecko's market identifier. */
data class Exchange(val id: String, val name: String, val image: String?)
