/*
 * Attaches Picasso's content provider to the application under Robolectric, before the
 * application's own onCreate runs.
 */
package com.ixmemex.coinbit

import android.content.pm.ProviderInfo
import com.squareup.picasso.PicassoProvider

/**
 * The host's part that Android does from the manifest before the application starts and that
 * Robolectric leaves out: it installs the content providers (Picasso's) the manifest declares.
 * robolectric.properties names this class as the application.
 */
class HostApplication : CoinBitApplication() {
    override fun onCreate() {
        // This runs before super.onCreate, so the provider is attached when the application's
        // startup code runs; its authority is the package name plus Picasso's suffix.
        PicassoProvider().attachInfo(this, ProviderInfo().apply { authority = "$packageName.com.squareup.picasso" })
        super.onCreate()
    }
}
