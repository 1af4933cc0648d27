package com.ixmemex.coinbit.features.launch

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder

/**
 * Both callbacks do nothing, so the returned binder is never used. The host may pass null for both.
 */
class LaunchServiceConnection : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
    }

    override fun onServiceDisconnected(name: ComponentName?) {
    }
}
