/*
 * Shows a reward popup: a Dialog whose content is inflated from fragment_earn_dialog, with a
 * message built from rewardAmount, additionalTitle, type and level, and a Lottie animation that
 * starts playing as soon as it is set up. Callers must run initializeDialog or
 * initializeDialogResource before setOnShowListener, because only those methods assign lottie and
 * the override dereferences it. When a fragment is given, a LottieAnimatorListener ties the
 * animation's start and end to refreshing that fragment, and the end also dismisses the dialog.
 */
package com.ixmemex.coinbit.features.earn

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.ixmemex.coinbit.R
import app.account.AccountUtil
import app.ui.BaseFragment

class LottieAnimatorDialog(
    val c: Context,
    val fragment: BaseFragment?,
    val rewardAmount: String,
    val additionalTitle: String,
    val type: Int,       // 1 is first reward, 2 is daily bonus
    val level: Int      // 0 shows no level
) : Dialog(c) {

    /**
     * Null until one of the initialize methods runs; each call replaces it with the view from the
     * newly inflated layout.
     */
    var lottie : LottieAnimationView? = null

    var TAG = "CM_LottieAnimatorDialog"

    /**
     * For type 1 the coin name is chosen by isPappa. For other types, a non-empty additionalTitle
     * gives a task-completed text that also shows the level when level is not 0, and anything else
     * gives a plain earned message. It always plays the bundled coinpopup animation.
     */
    fun initializeDialog() {



    val view = layoutInflater.inflate(R.layout.fragment_earn_dialog, null)
        setContentView(view)

        val tvGreatMessage2 = view.findViewById<TextView>(R.id.tvGreatMessage2)
        if (type == 1) {
            if (AccountUtil.getInstance().isPappa()) {
                tvGreatMessage2.setText(c.resources.getString(R.string.made_your_first_reward) + " "+rewardAmount+ " "+c.resources.getString(R.string.pappa)+" "+c.resources.getString(R.string.coins_already))
                            } else {
                tvGreatMessage2.setText(c.resources.getString(R.string.made_your_first_reward) + " "+rewardAmount+ " "+c.resources.getString(R.string.shib)+" "+c.resources.getString(R.string.coins_already))
            }
        } else if (type == 2) {
            tvGreatMessage2.setText(c.resources.getString(R.string.you_earned) + " "+rewardAmount+ " "+c.resources.getString(R.string.as_daily_bonus))
        } else if (additionalTitle != "") {
            if (level == 0) {
                // With additionalTitle "Quiz", rewardAmount "5" and level 0, this reads
                // "task_completed: Quiz", then on new lines "you_earned 5" plus pappaLabel and
                // "keep_growin_your_account!", and each line after a break starts with a space.
                tvGreatMessage2.setText(c.resources.getString(R.string.task_completed) + ": " + additionalTitle + "\n "
                        + c.resources.getString(R.string.you_earned) + " "+rewardAmount+ " "+
                        AccountUtil.getInstance().pappaLabel +"\n "
                        + c.resources.getString(R.string.keep_growin_your_account)+"!")
            } else {
                // Level 3 inserts "(level_completed: 3)" right after the title, before the first
                // line break.
                tvGreatMessage2.setText(c.resources.getString(R.string.task_completed) + ": " + additionalTitle +" ("+
                c.resources.getString(R.string.level_completed) + ": " +level +") \n "+c.resources.getString(R.string.you_earned)+ " "+rewardAmount+ " "+
                        AccountUtil.getInstance().pappaLabel +"\n "
                        +c.resources.getString(R.string.keep_growin_your_account)+"!")
            }
        } else {
            tvGreatMessage2.setText(c.resources.getString(R.string.you_earned)+ " "+rewardAmount+ " "+
                    AccountUtil.getInstance().pappaLabel +"\n "+c.resources.getString(R.string.keep_growin_your_account)+"!")
        }

        lottie = view.findViewById<View>(R.id.animationView) as LottieAnimationView

        if (fragment != null) {
            // Without a fragment no listener is attached, so the dialog does not dismiss itself
            // when the animation ends.
            lottie!!.addAnimatorListener(LottieAnimatorListener(this, fragment))
        }
               lottie!!.setAnimation(R.raw.coinpopup)

        lottie!!.playAnimation()
    }

    /**
     * Uses the same layout and flow as initializeDialog, but plays the caller's raw animation,
     * always takes pappaLabel instead of the isPappa choice, and ignores level.
     */
    public fun initializeDialogResource(resourceId : Int) {
        val view = layoutInflater.inflate(R.layout.fragment_earn_dialog, null)
        setContentView(view)

        val tvGreatMessage2 = view.findViewById<TextView>(R.id.tvGreatMessage2)
        if (type == 1) {
                tvGreatMessage2.setText(c.resources.getString(R.string.made_your_first_reward) + " "+rewardAmount+ " "+ AccountUtil.getInstance().pappaLabel+" "+c.resources.getString(R.string.coins_already))
            } else if (type == 2) {
            tvGreatMessage2.setText(c.resources.getString(R.string.you_earned) + " "+rewardAmount+ " "+AccountUtil.getInstance().pappaLabel+" "+c.resources.getString(R.string.as_daily_bonus))
        } else if (additionalTitle != "") {
                tvGreatMessage2.setText(c.resources.getString(R.string.task_completed) + ": " + additionalTitle + "\n "
                        + c.resources.getString(R.string.you_earned) + " "+rewardAmount+ " "+ AccountUtil.getInstance().pappaLabel +"\n "
                        + c.resources.getString(R.string.keep_growin_your_account)+"!")
        } else {
            tvGreatMessage2.setText(c.resources.getString(R.string.you_earned)+ " "+rewardAmount+ " "+
                    AccountUtil.getInstance().pappaLabel +"\n "+c.resources.getString(R.string.keep_growin_your_account)+"!")
        }

        lottie = view.findViewById<View>(R.id.animationView) as LottieAnimationView

        if (fragment != null) {
            lottie!!.addAnimatorListener(LottieAnimatorListener(this, fragment))
        }
        lottie!!.setAnimation(resourceId)

        lottie!!.playAnimation()
    }

    override fun setOnShowListener(listener: DialogInterface.OnShowListener?) {
        super.setOnShowListener(listener)
        // Replaying here needs lottie to be set, so this throws if it is called before either
        // initialize method.
        lottie!!.playAnimation()
    }
}
