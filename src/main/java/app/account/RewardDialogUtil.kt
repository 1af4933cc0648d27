/*
 * Shows a reward animation dialog with a sound and maps reward types to drawable resources. The
 * companion object holds state for the whole process: the pending reward's amount, title, type and
 * showing flag set by createReward, plus one lazily created MediaPlayer reused for every sound.
 * showRewardDialog builds a LottieAnimatorDialog, plays the sound, then initializes and shows the
 * dialog, retrying once in a plainer form if any step throws. The instance methods only stop
 * animations on a view.
 */
package app.account

import android.content.Context
import android.media.MediaPlayer
import android.view.View
import app.ui.BaseFragment
import com.ixmemex.coinbit.R
import com.ixmemex.coinbit.features.earn.LottieAnimatorDialog

class RewardDialogUtil private constructor() {

    companion object RewardDialogCompanion {
        val instance = RewardDialogUtil()
        var logTag = "CM_RewardUtil"
        var rewardAmount = ""
        var rewardTitle = ""
        var rewardType = 0
        var rewardShowing = false
        var mediaPlayer: MediaPlayer? = null

        /**
         * Types 7 to 11 each map to their own drawable. Any other type returns 0, which Android
         * never assigns as a resource id.
         */
        fun getRewardLogoRes(type: Int): Int {
            val logo =
                    when (type) {
                        7 -> R.drawable.okx_512
                        8 -> R.drawable.paypal_512
                        9 -> R.drawable.binance_512
                        10 -> R.drawable.venmo_480
                        11 -> R.drawable.pappa_moneygramlogo
                        else -> {
                            0
                        }
                    }

            return logo
        }

        /**
         * Uses the same 7 to 11 range as getRewardLogoRes, but returns the icon drawables. Unknown
         * types give 0.
         */
        fun getRewardIconRes(type: Int): Int {
            val icon =
                    when (type) {
                        7 -> R.drawable.cashpappa_okx
                        8 -> R.drawable.cashpappa_paypal
                        9 -> R.drawable.cashpappa_binance
                        10 -> R.drawable.cashpappa_venmo
                        11 -> R.drawable.cashpappa_moneygram
                        else -> {
                            0
                        }
                    }

            return icon
        }
        /**
         * The first call creates the player with the given context, and later calls reuse it.
         * Calling start on a finished, non-looping player plays the clip again from the start. If
         * MediaPlayer.create returns null, the !! throws NullPointerException.
         */
        fun playRewardSound(context: Context) {
            if (mediaPlayer == null) {
                mediaPlayer = MediaPlayer.create(context, R.raw.etsy_cha_ching)
                mediaPlayer!!.isLooping = false
                mediaPlayer!!.start()
            } else {
                mediaPlayer!!.start()
            }
        }

        /**
         * This only sets shared state; RewardNotificationService shows the reward on the current
         * screen and clears rewardShowing.
         */
        fun createReward(rAmount: String, rTitle: String, rType: Int) {

            rewardAmount = rAmount
            rewardTitle = rTitle
            rewardType = rType
            rewardShowing = true
            "newRewardObject newReward:  $rewardTitle".logo(logTag)
        }

        fun showRewardDialog(
            context: Context,
            fragment: BaseFragment?,
            reward: String,
            rewardTitle: String,
            rewardType: Int,
            rewardRes: Int,
            duration: Int
        ) {
            // Any failure while building, initializing or showing leads to the fallback, which
            // retries with an empty title and the default animation. A second failure is
            // swallowed, so no dialog appears and nothing is logged.
            try {
                "newRewardObject showRewardLottieResource $rewardTitle".logo(logTag)
                val rewardDialog =
                    LottieAnimatorDialog(
                        context,
                        fragment,
                        reward,
                        rewardTitle,
                        rewardType,
                        duration
                    )
                // The sound starts before show, so it still plays if show then throws, and the
                // fallback plays it again.
                playRewardSound(context)
                // -1 selects the dialog's default animation. Any other value is passed on as the
                // animation resource.
                if (rewardRes == -1) {
                    rewardDialog.initializeDialog()
                } else {
                    rewardDialog.initializeDialogResource(rewardRes)
                }

                rewardDialog.show()
            } catch (e: Exception) {
                try {
                    val rewardDialog =
                        LottieAnimatorDialog(
                            context,
                            fragment,
                            reward,
                            "",
                            rewardType,
                            duration
                        )

                    playRewardSound(context)
                    rewardDialog.initializeDialog()
                    rewardDialog.show()
                } catch (e: Exception) {}
            }
        }
    }
    /**
     * This always returns true, so clearRewardAnimation always cancels the property animator as
     * well.
     */
    fun isRewardEnabled(): Boolean {
         return true
    }
    fun clearRewardAnimation(v: View) {
        // clearAnimation only stops a view Animation. The ViewPropertyAnimator from animate() is a
        // separate system and needs its own cancel.
        v.clearAnimation()
        if (isRewardEnabled()) {
            v.animate().cancel()
        }
    }
}
