package com.ixmemex.coinbit.network.models

/** One market of a coin (CoinGecko's ticker), with the logo of its exchange when that is stored. */
data class CryptoTicker(
    val base: String,
    val target: String,
    val marketName: String,
    val last: String,
    val volume: String,
    val tradeUrl: String?,
    val exchangeImage: String?
)
