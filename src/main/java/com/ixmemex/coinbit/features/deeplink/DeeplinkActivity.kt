/*
 * Forwards every launch straight to the home screen: onCreate starts the intent from
 * HomeActivity2.buildLaunchIntent with the application context and then finishes.
 */
package com.ixmemex.coinbit.features.deeplink

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.view.View
import com.ixmemex.coinbit.features.HomeActivity2

class DeeplinkActivity : Activity() {
    private var inflatedView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val action: String? = intent?.action
        val data: Uri? = intent?.data
        buildString {
            append("action: ")
                .append(action)
                .append(" data: ")
                .append(data)
        }

        startActivity(HomeActivity2.buildLaunchIntent(applicationContext))
        // Finishing right after starting home keeps this activity off the back stack, so Back from
        // home does not return here.
        finish()

    }


    fun setInflatedView(view: View?) {
        inflatedView = view
    }
}
