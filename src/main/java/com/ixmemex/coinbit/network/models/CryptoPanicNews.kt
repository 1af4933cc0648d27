/*
 * Gson maps published_at by annotation and the other keys by property name; a missing title or url
 * is left null.
 */
package com.ixmemex.coinbit.network.models

import com.google.gson.annotations.SerializedName

/** A page of CryptoPanic posts. */
data class CryptoPanicNews(val count: Int, val results: List<Post>) {
    data class Post(
        val title: String,
        val url: String,
        val domain: String?,
        @SerializedName("published_at") val publishedAt: String?
    )
}
