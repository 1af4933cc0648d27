/*
 * Links a Lottie animation to its dialog and fragment: the fragment's view is refreshed when the
 * animation starts and again when it ends, and at the end the dialog is also dismissed.
 */
package com.ixmemex.coinbit.features.earn

import android.animation.Animator
import android.app.Dialog
import android.util.Log
import app.ui.BaseFragment

class LottieAnimatorListener(val dialog: Dialog, var fragment : BaseFragment) : Animator.AnimatorListener {

    override fun onAnimationCancel(animation: Animator) {
        Log.e("Animation:", "cancel")
    }

    override fun onAnimationEnd(animation: Animator) {
        Log.e("Animation:", "end")
        // Any exception from refreshing or dismissing is swallowed, so a failed refresh also skips
        // the dismiss.
        try {
            fragment.refreshView()
            dialog.dismiss()
        } catch (e: Exception) {
        }
    }

    override fun onAnimationRepeat(animation: Animator) {
        Log.e("Animation:", "repeat")
    }

    override fun onAnimationStart(animation: Animator) {
        Log.e("Animation:", "start")
        fragment.refreshView()
    }

}
