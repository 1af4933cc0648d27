/*
 * Gson fills these classes without calling their constructors, so a key missing from the reply is
 * left null or 0 despite the non-null types. Point's keys match the property names except for the
 * two volume fields.
 */
package com.ixmemex.coinbit.network.models

import com.google.gson.annotations.SerializedName

/** CryptoCompare's price history of a pair (histoday, histohour, histominute). */
data class CryptoCompareHistoricalResponse(
    @SerializedName("Response") val response: String,
    @SerializedName("Data") val data: List<Point>
) {
    data class Point(
        val time: Long,
        val open: Double,
        val high: Double,
        val low: Double,
        val close: Double,
        @SerializedName("volumefrom") val volumeFrom: Double,
        @SerializedName("volumeto") val volumeTo: Double
    )
}
