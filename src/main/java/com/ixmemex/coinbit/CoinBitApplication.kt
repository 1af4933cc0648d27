/*
 * Publishes itself in onCreate so other code can reach the application and its lazily opened
 * database.
 */
package com.ixmemex.coinbit

import android.app.Application
import androidx.work.Configuration
import com.ixmemex.coinbit.data.database.CoinBitDatabase

/**
 * The app's Application. It keeps its own instance and opens the database on first use. It gives
 * WorkManager its configuration, so WorkManager starts on first use.
 */
open class CoinBitApplication : Application(), Configuration.Provider {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun getWorkManagerConfiguration() = Configuration.Builder().build()

    companion object {
        // Renamed for Java because the property's default getter would clash with the explicit
        // getInstance below.
        @get:JvmName("instance")
        lateinit var instance: CoinBitApplication

        fun getInstance(): CoinBitApplication = instance

        // Opened on first access, which must come after onCreate or the lateinit instance throws.
        val database: CoinBitDatabase by lazy { CoinBitDatabase.getInstance(instance) }
    }
}
