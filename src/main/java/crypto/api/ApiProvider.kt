/*
 * Lazily builds one shared HTTP client, a Retrofit instance with JSON conversion, and the service
 * proxy, each created on first access.
 */
package crypto.api

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

val httpClient: OkHttpClient by lazy {
    OkHttpClient.Builder().build()
}

/**
 * Relative endpoint paths resolve against this base URL.
 */
val cryptoCompareRetrofit: Retrofit by lazy {
    Retrofit.Builder()
        .baseUrl("https://min-api.cryptocompare.com/data/")
        .client(httpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
}
val api: CryptoCompareApi by lazy {
    cryptoCompareRetrofit.create(CryptoCompareApi::class.java)
}
