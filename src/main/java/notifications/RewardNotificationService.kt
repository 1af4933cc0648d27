/*
 * The check re-posts itself on a main-looper Handler every 1000 ms until stop is called, even
 * while the fragment is not added, which only skips the dialog. The reward sits in
 * RewardDialogUtil's shared fields, and clearing rewardShowing before the dialog opens is what
 * shows each reward once.
 */
package notifications

import android.os.Handler
import android.os.Looper
import app.account.RewardDialogUtil
import app.ui.BaseFragment

/**
 * While its screen is shown, checks every second for a reward that a server reply left pending
 * (RewardDialogUtil.createReward) and shows it once in the reward dialog.
 */
class RewardNotificationService(private val fragment: BaseFragment) {
    private val handler = Handler(Looper.getMainLooper())
    private val check = object : Runnable {
        override fun run() {
            if (RewardDialogUtil.rewardShowing && fragment.isAdded) {
                RewardDialogUtil.rewardShowing = false
                // shown like the referral screen's newReward (type 3); createReward's type is the level
                RewardDialogUtil.showRewardDialog(fragment.requireContext(), fragment, RewardDialogUtil.rewardAmount,
                    RewardDialogUtil.rewardTitle, 3, -1, RewardDialogUtil.rewardType)
            }
            handler.postDelayed(this, 1000)
        }
    }

    fun start() {
        // Removing first keeps repeated start calls from running two loops.
        stop()
        handler.post(check)
    }

    fun stop() {
        handler.removeCallbacks(check)
    }
}
