/*
 * Fetches the redeem options for one transfer type and shows them as tappable cards inside an
 * alert dialog. onCreateDialog inflates the layout, fills the balance views from the cached
 * "balance" string and starts a placeholder animation. It then starts CallApiTask with action
 * "rop" and the message handler. The handler reads the "code", "action" and "data" reply bundle
 * and, on code "1", either opens an update dialog or builds one card per option. Tapping a card
 * checks the balance, opens RedeemDialogFragment with that option's values and closes this dialog.
 */
package app.redeem

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.Gravity
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.airbnb.lottie.LottieAnimationView
import com.ixmemex.coinbit.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.squareup.picasso.Picasso
import login.RedeemDialogFragment
import app.account.CallApiTask
import app.account.OfferUtil
import app.account.RewardDialogUtil
import app.account.AccountUtil
import app.ui.UpdateDialog
import org.json.JSONObject
import org.json.JSONTokener

class RedeemAmountDialog : DialogFragment() {
    private val TAG = "CM_RedeemDialogAmount"
    /**
     * Header text that is switched to the "choose amount" string once options arrive.
     */
    var transferMethodView: TextView? = null
        private set
    /**
     * One of five rows that hold the option cards, three cards per row in order; the fifth row
     * takes every card from index 12 on.
     */
    var options0Layout: LinearLayout? = null
        private set
    var options1Layout: LinearLayout? = null
        private set
    var options2Layout: LinearLayout? = null
        private set
    var options3Layout: LinearLayout? = null
        private set
    var options4Layout: LinearLayout? = null
        private set
    /**
     * Outer container made visible once the option list has been parsed.
     */
    var optionsLayout: LinearLayout? = null
        private set
    /**
     * Handed on to UpdateDialog and RedeemDialogFragment; onCreateDialog fills it from
     * requireActivity when no caller set it.
     */
    var hostActivity: Activity? = null
    /**
     * Created in setupMessageHandler and passed to CallApiTask in onCreateDialog; handleMessage
     * reads the reply bundle.
     */
    private var messageHandler: Handler? = null
    /**
     * Placeholder animation that keeps playing until a reply with code "1" hides it.
     */
    var animationView: LottieAnimationView? = null
        private set

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun setupMessageHandler() {
        val mainLooper = Looper.getMainLooper()
        // Bound to the main looper so that handleMessage runs on the UI thread, where the option
        // views may be changed.
        messageHandler = object : Handler(mainLooper) {
            override fun handleMessage(inputMessage: Message) {
                // A reply that arrives after the dialog was closed is dropped: the fragment no
                // longer has resources or a layout inflater.
                if (!isAdded) return
                val msgBundle = inputMessage.data
                val code = msgBundle.getString("code")
                val action = msgBundle.getString("action")
                // Kotlin's equals on a nullable String gives false for a missing code. For any
                // code other than "1" the animation keeps playing and no cards are built.
                if (code.equals("1")) {
                    animationView!!.visibility = View.GONE
                    if (action == "rop") {
                        // Rows are cleared before they are refilled so that a second reply does
                        // not duplicate cards. All rows are shown first, and empty ones are hidden
                        // after the loop.
                        options0Layout?.removeAllViews()
                        options1Layout?.removeAllViews()
                        options2Layout?.removeAllViews()
                        options3Layout?.removeAllViews()
                        options4Layout?.removeAllViews()
                        options0Layout?.visibility = View.VISIBLE
                        options1Layout?.visibility = View.VISIBLE
                        options2Layout?.visibility = View.VISIBLE
                        options3Layout?.visibility = View.VISIBLE
                        options4Layout?.visibility = View.VISIBLE
                        val redeemOptions = msgBundle.getString("data")
                        // The data string must parse to a JSON object, or the cast throws.
                        val jsonResponse = JSONTokener(redeemOptions).nextValue() as JSONObject
                        val jsonUpdate = jsonResponse.optString("update")
                        // The flag is compared as text. optString returns an empty string when
                        // "update" is absent, so a missing flag takes the options path.
                        if (jsonUpdate == "true") {
                            val appUpdateDialog = UpdateDialog()
                            appUpdateDialog.showActivityUpdateDialog(hostActivity!!)
                        } else {
                            transferMethodView?.text = resources.getString(R.string.chose_transfer_amount)
                            // getJSONArray throws when "options" is missing. An empty array leaves
                            // all five rows empty, and the code after the loop hides them.
                            val jsonArray = jsonResponse.getJSONArray("options")
                            optionsLayout?.visibility = View.VISIBLE
                            for (i in 0 until jsonArray.length()) {
                                val jsonObject = jsonArray.getJSONObject(i)
                                // Type, amount and bonus come from the keys "t", "am" and "bs",
                                // and each defaults to 0 when absent.
                                val optionType = jsonObject.optInt("t", 0)
                                val optionAmount = jsonObject.optInt("am", 0)
                                val optionBonus = jsonObject.optInt("bs", 0)
                                val iconResource = RewardDialogUtil.getRewardIconRes(optionType)
                                // The card is inflated without a parent, so its layout params are
                                // set further down before it is added to a row.
                                val optionView = layoutInflater.inflate(R.layout.redeem_card, null, false)
                                // Any exception while loading the icon is swallowed, so the card
                                // is still filled and shown without it.
                                try {
                                    val ivRedeemIcon = optionView?.findViewById<View>(R.id.ivRedeemIcon) as ImageView?
                                    Picasso
                                        .get()
                                        .load(iconResource)
                                        .into(ivRedeemIcon)
                                } catch (e: Exception) {
                                }
                                val tvRedeemAmount = optionView?.findViewById<View>(R.id.tvRedeemAmount) as TextView?
                                val value = OfferUtil.instance.formatInteger(optionAmount) + " " +
                                        AccountUtil.getInstance().pappaLabel
                                tvRedeemAmount?.text = value
                                val tvRedeemBonus = optionView?.findViewById<View>(R.id.tvRedeemBonus) as TextView?
                                val bonusValue = "+" + OfferUtil.instance.formatInteger(optionBonus) + " Bonus"
                                tvRedeemBonus?.text = bonusValue
                                val tvRedeemTotal = optionView?.findViewById<View>(R.id.tvRedeemTotal) as TextView?
                                val totalValue = optionAmount + optionBonus
                                val totalStringValue = OfferUtil.instance.formatInteger(totalValue) + " Total"
                                tvRedeemTotal?.text = totalStringValue
                                val tvRedeemDollarAmount = optionView?.findViewById<View>(R.id.tvRedeemDollarAmount) as TextView?

                                val coinValue = AccountUtil.getInstance().lastCoinValue
                                // The dollar figure is the total times lastCoinValue. For example,
                                // 1050 × 0.001 gives 1.05 before it is passed to formatNumber with
                                // 2.
                                val dollarAmount2 = (totalValue.toDouble() * coinValue.toDouble())
                                val dollarStringValue = "$ " + OfferUtil.instance.formatNumber(dollarAmount2, 2, true)
                                tvRedeemDollarAmount?.text = dollarStringValue
                                val params = LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT)
                                // Every card has weight 1 with WRAP_CONTENT size, so the cards in
                                // a row share its spare width equally.
                                params.weight = 1.0f
                                params.gravity = Gravity.TOP
                                optionView?.layoutParams = params
                                optionView?.setOnClickListener { v ->
                                    val currentBalance = AccountUtil.getInstance().readString(requireContext(), "balance")
                                    // Only optionAmount is compared with the balance; the bonus is
                                    // not counted. For example, a balance of "900" against am 1000
                                    // shows the toast and shakes the card.
                                    if (currentBalance!!.toDouble() < optionAmount) {
                                        val errorText = resources.getString(R.string.redeem_amount_higher_than_balance)
                                        Toast.makeText(requireContext(), errorText, Toast.LENGTH_LONG).show()
                                        optionView.startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.buttonshake))
                                    } else {
                                        try {
                                            // The next dialog receives this card's amount, bonus
                                            // and type through its setters before it is shown.
                                            val dlg = RedeemDialogFragment()
                                            dlg.setActivity(hostActivity!!)
                                            // post values to next Dialog Fragment
                                            dlg.setRedeemAmount(optionAmount)
                                            dlg.setBonusAmount(optionBonus)
                                            dlg.setTransferType(optionType)
                                            dlg.show(this@RedeemAmountDialog.activity!!.supportFragmentManager, "New Aid")
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                            // The exception message is sent through CallApiTask
                                            // with action "lua" and code "131".
                                            CallApiTask.start("CM_RedeemActivity", null, "lua", AccountUtil.getInstance().cachedToken, "131", "exception: " + e.message)
                                        }
                                        // This dialog is dismissed whether or not the next dialog
                                        // was shown.
                                        this@RedeemAmountDialog.dismiss()
                                    }
                                }
                                when {
                                    // The index picks the row in groups of three: 0–2 go to row 0,
                                    // 3–5 to row 1, 6–8 to row 2 and 9–11 to row 3. For example,
                                    // index 7 lands in options2Layout.
                                    i < 3 -> options0Layout?.addView(optionView)
                                    i < 6 -> options1Layout?.addView(optionView)
                                    i < 9 -> options2Layout?.addView(optionView)
                                    i < 12 -> options3Layout?.addView(optionView)
                                    else -> options4Layout?.addView(optionView)
                                }
                            }

                            //hide option layouts
                            if (options0Layout?.childCount == 0) options0Layout?.visibility = View.GONE
                            // Rows that received no card are hidden. With four options, row 0
                            // holds three cards, row 1 holds one, and rows 2–4 become GONE.
                            if (options1Layout?.childCount == 0) options1Layout?.visibility = View.GONE
                            if (options2Layout?.childCount == 0) options2Layout?.visibility = View.GONE
                            if (options3Layout?.childCount == 0) options3Layout?.visibility = View.GONE
                            if (options4Layout?.childCount == 0) options4Layout?.visibility = View.GONE
                        }
                    } else {
                        val warningMessage = "Action Create Account returned with Code $code"
                    }
                } else if (code.equals("-2")) {
                } else if (code.equals("-66")) {
                }
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The dialog's tag is logged to Crashlytics.
        FirebaseCrashlytics.getInstance().log(TAG)
        // The handler must exist before it is passed to CallApiTask further down, or the reply
        // would have no receiver.
        setupMessageHandler()
        // A dialog recreated by the framework (e.g. after rotation) was never given hostActivity.
        hostActivity = hostActivity ?: requireActivity()
        val dialogBuilder = AlertDialog.Builder(activity)
        // Get the layout inflater
        val inflater = requireActivity().layoutInflater
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        val root = inflater.inflate(R.layout.fragment_redeem_select, null)
        val args = arguments
        // An Int put by RedeemHowToDialog becomes its decimal text, for example 8 becomes "8",
        // which is sent with the "rop" request.
        val transferType = args?.get("transferType").toString()
        // These are non-null casts, so the layout must contain all five option rows or dialog
        // creation throws.
        options0Layout = root?.findViewById<View>(R.id.llOptions0) as LinearLayout
        options1Layout = root?.findViewById<View>(R.id.llOptions1) as LinearLayout
        options2Layout = root?.findViewById<View>(R.id.llOptions2) as LinearLayout
        options3Layout = root?.findViewById<View>(R.id.llOptions3) as LinearLayout
        options4Layout = root?.findViewById<View>(R.id.llOptions4) as LinearLayout
        optionsLayout = root?.findViewById(R.id.llOptions)
        animationView = root?.findViewById(R.id.animationView)
        // The skeleton animation is shown while the options are loading.
        animationView?.setAnimation(R.raw.skeleton)
        animationView?.playAnimation() // play the animation
        val balanceLabel = root?.findViewById<View>(R.id.tvBalanceLabel) as TextView?
        balanceLabel?.text = resources.getString(R.string.current_balance_text) + " [" +
                AccountUtil.getInstance().pappaLabel +
                "] :"
        val balanceText = root?.findViewById<View>(R.id.tvBalanceValue) as TextView?
        val cachedValue = AccountUtil.getInstance().readString(this.requireContext(), "balance")
        // The cached balance string must parse as a double. The same value feeds the dollar line
        // below through formatRewardAmount.
        val formattedBalance = OfferUtil.instance.formatAmount(cachedValue!!.toDouble())
        balanceText?.text =
            AccountUtil.getInstance().pappaCurrency +
            "  " +
            formattedBalance

        // get the dollar view of the balance
        val balanceDollarText = root?.findViewById<View>(R.id.tvBalancDollarValue) as TextView?
        val dollarAmount = OfferUtil.instance.formatRewardAmount(AccountUtil.getInstance().readString(this.requireContext(), "balance")!!.toDouble())
        balanceDollarText?.text = dollarAmount

        transferMethodView = root?.findViewById<View>(R.id.tvTransferMethodChose) as TextView?
        val accessToken = AccountUtil.getInstance().cachedToken
        // The request carries the cached token and the transfer type. Its reply comes back as a
        // Message to messageHandler.
        CallApiTask.start(TAG, messageHandler, "rop", accessToken, "" + transferType)

        // Only root becomes the dialog's content. The views found above stay referenced in fields
        // so that the handler can fill them later.
        dialogBuilder.setView(root)
        // Create the AlertDialog object and return it
        return dialogBuilder.create() ?: throw IllegalStateException("Activity cannot be null")
    }
}
