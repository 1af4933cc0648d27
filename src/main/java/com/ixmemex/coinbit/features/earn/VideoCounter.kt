/*
 * The runnable reposts itself every second on the main thread until stopTimer removes it or the
 * fragment has no context.
 */
package com.ixmemex.coinbit.features.earn

import android.os.Handler
import android.os.Looper
import app.account.RewardHelper

/**
 * Redraws the video card once a second with the seconds left until the next video (0 when one may
 * be shown now).
 */
class VideoCounter(private val fragment: EarnFragment) {
    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            // Returning without reposting ends the loop once the fragment is detached.
            val context = fragment.context ?: return
            fragment.updateVideoCard(if (RewardHelper.canShowRewardedVideo(context, false)) 0 else RewardHelper.getRemainingTime(context))
            handler.postDelayed(this, 1000)
        }
    }

    fun startTimer() {
        // Removing first keeps a second start from running two loops at once.
        handler.removeCallbacks(tick)
        handler.post(tick)
    }

    fun stopTimer() {
        handler.removeCallbacks(tick)
    }
}
