/*
 * Shows the user's balance and lets them pick a redeem method and amount, or shows the state of a
 * pending redeem request. onCreate inflates the layout, caches views and localized labels, and
 * creates messageHandler. When online, it then starts an "rme" call with that handler.
 * handleMessage dispatches each message by the "code" and "action" strings in its Bundle. Method
 * and option lists become inflated cards spread across five row layouts, while a pending request
 * hides the options panel and is rendered as HTML by renderRedeemRequest. Card clicks check the
 * stored balance before opening a dialog, and the request buttons re-query, email support or close
 * the screen.
 */
package com.ixmemex.coinbit.features.redeem

import app.account.AccountUtil
import app.account.CallApiTask
import app.account.NetworkUtils
import app.account.OfferUtil
import app.account.RewardDialogUtil
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.airbnb.lottie.LottieAnimationView
import com.ixmemex.coinbit.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.squareup.picasso.Picasso
import dialogs.AccountSetupDialog
import login.RedeemDialogFragment
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import app.redeem.RedeemHowToDialog
import app.ui.UpdateDialog
import views.ViewIds

/**
 * After onCreate finds the views, they are only updated by main-thread code: click listeners, and
 * handleMessage, which runs on the main Looper.
 */
class RedeemActivity : AppCompatActivity() {

    // =========== Loading Animation ==========
    var animationView: LottieAnimationView? = null
    // ================ Dynamic TextViews ==================
    private var existingRequestView: TextView? = null
    private var howToLinkView: TextView? = null
    /**
     * Same view as the dollarValue local in onCreate. It first shows the balance's reward amount,
     * then an "rop" reply overwrites it with the choose-amount prompt.
     */
    var dollarValueView: TextView? = null
    // ========== Dynamic Button and Listeners ===========
    private var completedButton: ConstraintLayout? = null
    private var contactButton: ConstraintLayout? = null
    var closeButton: ConstraintLayout? = null
    /**
     * Visible while the user chooses a method or amount. In every branch that changes it,
     * existingRequestLayout is set to the opposite visibility.
     */
    var optionsPanel: LinearLayout? = null
    private var existingButtonsLayout: LinearLayout? = null
    /**
     * Five rows that hold the inflated cards. Options fill three per row across all five rows,
     * methods fill two per row across the first four, and any row left without children is hidden.
     */
    var optionsLayout0: LinearLayout? = null
    var optionsLayout1: LinearLayout? = null
    var optionsLayout2: LinearLayout? = null
    var optionsLayout3: LinearLayout? = null
    var optionsLayout4: LinearLayout? = null
    var existingRequestLayout: LinearLayout? = null
    /**
     * Empty until renderRedeemRequest stores the shown request's id. It is sent with the "rco"
     * report call and appended to the support email subject.
     */
    private var requestId: String = ""
    /**
     * Null until setupMessageHandler runs in onCreate. It is passed to CallApiTask.start, so that
     * call must come after the handler is created.
     */
    private var messageHandler: Handler? = null
    /**
     * Localized status and dialog texts, loaded from resources in onCreate. renderRedeemRequest
     * dereferences several of them with !!, so it must not run before onCreate has filled them.
     */
    private var underInvestigationMessage: String? = null
    private var receivedMessage: String? = null
    var waitFinalizeMessage: String? = null
    private var approvedWorkingMessage: String? = null
    private var informationNeededMessage: String? = null
    private var suspendedMessage: String? = null
    private var contactSupportMessage: String? = null
    private var setMaxOfferCountLabel: String? = null
    private var maxOfferCountPrompt: String? = null
    private var saveLabel: String? = null
    private var cancelLabel: String? = null
    private var boxFullLabel: String? = null
    private var boxEmptyLabel: String? = null
    private var notLoggedInMessage: String? = null
    private var reportSentMessage: String? = null
    private var completedMessage: String? = null

    private var doneCheckMessage: String? = null
    /**
     * Prefixes for each line of the request summary. Because nullable string concatenation prints
     * null as "null", these must be loaded before a request is rendered.
     */
    private var dateLabel: String? = null
    private var requestIdLabel: String? = null
    private var amountLabel: String? = null
    private var transferToLabel: String? = null
    private var statusLabel: String? = null
    /**
     * Hidden on every render and shown again only for transfer type "11" with a status from 50 to
     * 59.
     */
    private var completeLabel: TextView? = null
    /**
     * Root of the inflated layout, kept so handleMessage can look up the transaction detail view
     * by ViewIds.transactionDetail.
     */
    var inflatedView: View? = null

    /**
     * Sends the cached token and the shown requestId to messageHandler under action "rco".
     * handleMessage's "rco" branch handles a reply with that action: it re-renders the first
     * request, or returns to the options panel on an empty list. If no request has been rendered
     * yet, the empty requestId is sent.
     */
    private fun onReportClick(activity: RedeemActivity, view: View) {
        val token = AccountUtil.getInstance().cachedToken
        CallApiTask.start(
            "CM_RedeemActivity",
            activity.messageHandler,
            "rco",
            token,
            activity.requestId
        )
    }

    /**
     * ACTION_SENDTO with a bare mailto: URI limits the choice to email apps. The recipient comes
     * from resources, and the subject joins two resource strings with the current requestId, as
     * "<first>: <second> 12345" for request 12345.
     */
    private fun onEmailSupportClick(activity: RedeemActivity, view: View) {
        val intent = Intent(Intent.ACTION_SENDTO).setData(Uri.parse("mailto:"))
        val recipients = arrayOf(activity.resources.getString(R.string.email_address))
        intent.putExtra(Intent.EXTRA_EMAIL, recipients)
        intent.putExtra(
            Intent.EXTRA_SUBJECT,
            activity.resources.getString(R.string.subject_issue_with_redeem_1) + ": " + activity.resources.getString(
                R.string.subject_issue_with_redeem_2
            ) + " " + activity.requestId
        )
        // resolveActivity returns null when no app handles the intent. Skipping startActivity then
        // avoids an ActivityNotFoundException, and the tap does nothing.
        if (intent.resolveActivity(activity.getPackageManager()) != null) activity.startActivity(intent)
    }

    /**
     * Finishes the activity. The close button is made visible only when an "rco" reply contains at
     * least one request.
     */
    private fun onCloseClick(activity: RedeemActivity, view: View) {
        activity.finish()
    }



    /**
     * Turns one request object into an HTML summary of date, id, amount, transfer name and status,
     * and puts it into existingRequestView. It reads "id", "transferType", "status", "requestDate"
     * and "amount", plus "message" for status 20 and 21. getString and getInt throw JSONException
     * when a key is missing or cannot be converted, and handleMessage does not catch that.
     */
    private fun renderRedeemRequest(
        redeemRequest: JSONObject
    ) {
        var status: String
        // optString falls back to "0" for a missing id, but the summary below reads "id" with
        // getString, which throws instead.
        requestId = redeemRequest.optString("id", "0")
        val transferType = redeemRequest.getString("transferType")
        val statusCode = redeemRequest.getInt("status")
        // The completion label, extra buttons and how-to link are hidden first, so a repeat render
        // never keeps them from an earlier request. Only the type "11" check below turns them back
        // on.
        completeLabel?.visibility = View.GONE
        existingButtonsLayout?.visibility = View.GONE
        howToLinkView?.visibility = View.GONE
        // Ranges are tested in this order. Status 3 and 40 to 49 both give the approved message,
        // and 55 gives the done message in green. Anything not listed, such as 0 or 60, falls
        // through to the red fallback text.
        status = if (statusCode == 1) {
            receivedMessage!!
        } else if (statusCode == 2 || (statusCode >= 30 && statusCode < 40)) {
            underInvestigationMessage!!
        } else if (statusCode == 3 || (statusCode >= 40 && statusCode < 50)) {
            approvedWorkingMessage!!
        } else if (statusCode >= 50 && statusCode < 60) {
            val coloredStatus = "<font color=\"#00ff00\">" + doneCheckMessage + "</font>"
            coloredStatus
        } else if (statusCode == 4) {
            "<p style=\"color:red\"><font color=\"#ff0000\">" + informationNeededMessage + "</font></p>"
        } else if (statusCode == 20) {
            // Status 20 wraps the server's own message in red. Status 21 below inserts it as
            // given, so any HTML it contains is rendered.
            val message = redeemRequest.getString("message")
            "<p style=\"color:red\"><font color=\"#ff0000\">$message</font></p>"
        } else if (statusCode == 21) {
            val message = redeemRequest.getString("message")
            message
        } else if (statusCode == 90) {
            val coloredStatus = "<font color=\"#00ff00\">" + completedMessage + "</font>"
            coloredStatus
        } else {
            "<p style=\"color:red\"><font color=\"#ff0000\">" + "There is a problem with the request, please contact support at support@mail.example" + "</font></p>"
        }
        // transferType is compared as text. org.json's getString also converts a numeric value to
        // its text, so 10 and "10" both match here. Any unlisted type shows "-".
        var transferName = "-"
        if (transferType == "2") {
            transferName = "Paypal"
        } else if (transferType == "3") {
            transferName = "Cryptocoin Network"
        } else if (transferType == "4") {
            transferName = "BNB Smart Chain Network"
        } else if (transferType == "5") {
            transferName = "OKX (OKC-SHIB) Network"
        } else if (transferType == "7") {
            transferName = "OKX (OKC-SHIB) Network"
        } else if (transferType == "8") {
            transferName = "Paypal"
        } else if (transferType == "9") {
            transferName = "BNB Smart Chain Network"
        } else if (transferType == "10") {
            transferName = "Venmo"
        } else if (transferType == "11") {
            transferName = "Lobstr & MoneyGram"
        }
        // Only transfer type "11" with a status from 50 to 59 reveals the follow-up buttons,
        // how-to link and completion label. For example, type "11" with status 52 shows them, but
        // status 90 does not.
        if (transferType == "11") {
            if (statusCode >= 50 && statusCode < 60) {
                existingButtonsLayout?.visibility = View.VISIBLE
                howToLinkView?.visibility = View.VISIBLE
                completeLabel?.visibility = View.VISIBLE
            }
        }
        // Each part is joined with <br> so Html.fromHtml produces separate lines, since the
        // newline characters alone collapse as HTML whitespace.
        status =
            dateLabel + " " + redeemRequest.getString("requestDate") + "<br>\n" + requestIdLabel + ": " + redeemRequest.getString(
                "id"
            ) + "<br>\n" + amountLabel + ": " + redeemRequest.getString(
                "amount"
            ) + "<br>\n" + transferToLabel + " " + transferName + "<br>\n" + statusLabel + ": " + status
        // The two-argument fromHtml with FROM_HTML_MODE_COMPACT exists from API 24; older devices
        // use the one-argument form.
        if (Build.VERSION.SDK_INT >= 24) {
            existingRequestView?.text = Html.fromHtml(status, Html.FROM_HTML_MODE_COMPACT)
        } else {
            existingRequestView?.text = Html.fromHtml(status)
        }
        // LinkMovementMethod lets taps on links in the rendered HTML open them. howToLinkView gets
        // the same so its links respond too.
        existingRequestView?.movementMethod = LinkMovementMethod.getInstance()
        howToLinkView?.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Creates messageHandler on the main Looper, so handleMessage and the card listeners it wires
     * run on the UI thread and may touch views.
     */
    private fun setupMessageHandler() {
        messageHandler = object : Handler(Looper.getMainLooper()) {

            private fun onMethodCardClick(
                activity: RedeemActivity,
                minimumReward: Int,
                minRewardView: TextView?,
                card: View?,
                iconId: Int,
                view: View
            ) {
                val balance = AccountUtil.getInstance().readString(activity.applicationContext, "balance")
                if (balance!!.toDouble() < minimumReward) {
                    val message = activity.resources.getString(R.string.redeem_amount_higher_than_balance)
                    Toast.makeText(activity.applicationContext, message, Toast.LENGTH_LONG).show()
                    minRewardView?.setTextColor(Color.RED)
                    card?.startAnimation(
                        AnimationUtils.loadAnimation(activity.applicationContext, R.anim.buttonshake)
                    )
                } else {
                    val howToDialog = RedeemHowToDialog()
                    howToDialog.setActivity(activity)
                    howToDialog.setOptionAmount(100)
                    howToDialog.setOptionBonus(100)
                    howToDialog.setTransferType(iconId)
                    howToDialog.show(activity.supportFragmentManager, "New Aid")
                }
            }

            // Handles a tap on an amount card. A balance below the amount gives the toast and
            // shake; otherwise RedeemDialogFragment receives the amount, bonus and option type.
            // For example, a balance of 1000 with amount 900 opens the dialog, while a balance of
            // 800 does not.
            private fun onOptionCardClick(
                activity: RedeemActivity,
                amount: Int,
                card: View?,
                bonus: Int,
                type: Int,
                view: View
            ) {
                val balance = AccountUtil.getInstance().readString(activity.applicationContext, "balance")
                if (balance!!.toDouble() < amount) {
                    val message = activity.resources.getString(R.string.redeem_amount_higher_than_balance)
                    Toast.makeText(activity.applicationContext, message, Toast.LENGTH_LONG).show()
                    card!!.startAnimation(
                        AnimationUtils.loadAnimation(activity.applicationContext, R.anim.buttonshake)
                    )
                } else {
                    // An exception while building or showing the dialog is printed and reported
                    // through CallApiTask with action "lua" and a null handler. The tap then ends
                    // with no dialog and nothing shown to the user.
                    try {
                        val redeemDialog = RedeemDialogFragment()
                        redeemDialog.setActivity(activity)
                        redeemDialog.setRedeemAmount(amount)
                        redeemDialog.setBonusAmount(bonus)
                        redeemDialog.setTransferType(type)
                        redeemDialog.show(activity.supportFragmentManager, "New Aid")
                    } catch (e: Exception) {
                        e.printStackTrace()
                        CallApiTask.start(
                            "CM_RedeemActivity",
                            null,
                            "lua",
                            AccountUtil.getInstance().cachedToken,
                            "130",
                            "exception: " + e.message
                        )
                    }
                }
            }

            // Reads the Bundle's "code" and "action" strings and parses "data" as a JSON object.
            // The nullable equals used on code returns false for null, so a message without a code
            // changes nothing. Code "1" covers "rop" (amount cards), "rme" (method cards) and
            // "rco" (existing request). Code "2" with "rme" shows a pending request instead of
            // methods, and "-2" and "-66" are ignored.
            override fun handleMessage(message: Message) {
                val activity = this@RedeemActivity
                val data = message.data
                val code: String? = data.getString("code")
                val action = data.getString("action")
                if (code.equals("1")) {
                    activity.animationView!!.visibility = View.GONE
                    if (action == "rop") {
                        // ========== Remove all previous views, and set the visibility to visible, in order to create cards ======
                        optionsLayout0?.removeAllViews()
                        optionsLayout1?.removeAllViews()
                        optionsLayout2?.removeAllViews()
                        optionsLayout3?.removeAllViews()
                        optionsLayout4?.removeAllViews()
                        optionsLayout0?.visibility = View.VISIBLE
                        optionsLayout1?.visibility = View.VISIBLE
                        optionsLayout2?.visibility = View.VISIBLE
                        optionsLayout3?.visibility = View.VISIBLE
                        optionsLayout4?.visibility = View.VISIBLE
                        val redeemOptions = data.getString("data")
                        // The cast throws ClassCastException if the payload is a JSON array or a
                        // plain value rather than an object.
                        val jsonResponse = JSONTokener(redeemOptions).nextValue() as JSONObject
                        val update = jsonResponse.optString("update")
                        // On update, no cards are built, and the rows stay cleared but visible
                        // because they were reset above before the payload was read.
                        if (update == "true") {
                            val updateDialog =
                                UpdateDialog()
                            updateDialog.showActivityUpdateDialog(activity)
                        } else {
                            dollarValueView?.setText(resources.getString(R.string.chose_transfer_amount))
                            var jsonRedeemOptions = jsonResponse.getJSONArray("options")
                            val optionCount = jsonRedeemOptions.length()
                            for (j in 0 until optionCount) {
                                val jsonOption = jsonRedeemOptions.getJSONObject(j)
                                // Missing keys default to 0, so a bare option still yields a card
                                // showing a 0 amount and a +0 bonus.
                                val optionType = jsonOption.optInt("t", 0)
                                val optionAmount = jsonOption.optInt("am", 0)
                                val optionBonus = jsonOption.optInt("bs", 0)
                                val iconResource =
                                    RewardDialogUtil.getRewardIconRes(optionType)
                                val view: View? = activity.layoutInflater
                                    .inflate(R.layout.redeem_card, null, false)
                                // Picasso errors are swallowed, so the card still gets its texts
                                // without an icon.
                                try {
                                    val imageView =
                                        view?.findViewById<ImageView>(R.id.ivRedeemIcon)
                                    Picasso.get().load(iconResource).into(imageView)
                                } catch (ex: Exception) {
                                }
                                view?.findViewById<TextView>(R.id.tvRedeemAmount)?.text =
                                    OfferUtil.getInstance()
                                        .formatInteger(optionAmount) + " " + AccountUtil.getInstance().pappaLabel
                                view?.findViewById<TextView>(R.id.tvRedeemBonus)?.text =
                                    "+" + OfferUtil.getInstance().formatInteger(
                                        optionBonus
                                    ) + " Bonus"
                                view?.findViewById<TextView>(R.id.tvRedeemTotal)?.text =
                                    OfferUtil.getInstance().formatInteger(
                                        optionAmount + optionBonus
                                    ) + " Total"
                                val dollarAmountView =
                                    view?.findViewById<TextView>(R.id.tvRedeemDollarAmount)
                                val lastCoinValue =
                                    AccountUtil.getInstance().lastCoinValue
                                // The dollar figure is (amount + bonus) × lastCoinValue at 2
                                // decimals. For example, (900 + 100) × 0.0005 gives "$ 0.50".
                                dollarAmountView?.text =
                                    "$ " + OfferUtil.getInstance()
                                        .formatNumber(
                                            (optionAmount + optionBonus) * lastCoinValue,
                                            2,
                                            true
                                        )
                                val layoutParams = LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT
                                )
                                layoutParams.weight = 1f
                                layoutParams.gravity = Gravity.TOP
                                view?.layoutParams = layoutParams
                                // The listener captures this option's amount, bonus and type, so
                                // each card opens the dialog with its own values.
                                view?.setOnClickListener {
                                    onOptionCardClick(
                                        activity,
                                        optionAmount,
                                        view,
                                        optionBonus,
                                        optionType,
                                        it
                                    )
                                }
                                // Three cards per row: indices 0-2 go to row 0, 3-5 to row 1, 6-8
                                // to row 2, 9-11 to row 3, and every later index to row 4. With 7
                                // options, rows 0 and 1 get three each, row 2 gets one, and rows 3
                                // and 4 end empty.
                                if (j < 3) {
                                    optionsLayout0?.addView(view)
                                } else if (j < 6) {
                                    optionsLayout1?.addView(view)
                                } else if (j < 9) {
                                    optionsLayout2?.addView(view)
                                } else if (j < 12) {
                                    optionsLayout3?.addView(view)
                                } else {
                                    optionsLayout4?.addView(view)
                                }
                            }
                            // Rows that received no card are hidden; in the 7-option example, rows
                            // 3 and 4 become GONE.
                            if (optionsLayout0?.childCount == 0) {
                                optionsLayout0?.visibility = View.GONE
                            }
                            if (optionsLayout1?.childCount == 0) {
                                optionsLayout1?.visibility = View.GONE
                            }
                            if (optionsLayout2?.childCount == 0) {
                                optionsLayout2?.visibility = View.GONE
                            }
                            if (optionsLayout3?.childCount == 0) {
                                optionsLayout3?.visibility = View.GONE
                            }
                            if (optionsLayout4?.childCount == 0) {
                                optionsLayout4?.visibility = View.GONE
                            }
                        }
                    } else if (action == "rme") {
                        val redeemMethods = data.getString("data")
                        val jsonResponse = JSONTokener(redeemMethods).nextValue() as JSONObject
                        if (jsonResponse.optString("update") == "true") {
                            UpdateDialog().showActivityUpdateDialog(
                                activity
                            )
                        } else {
                            // Unlike the "rop" branch, this one does not clear the rows first, so
                            // cards are added after whatever the rows already hold.
                            existingRequestLayout?.visibility = View.GONE
                            optionsPanel?.visibility = View.VISIBLE
                            var jsonRedeemMethods =
                                jsonResponse.getJSONArray("methods")
                            val methodCount = jsonRedeemMethods.length()
                            for (j in 0 until methodCount) {
                                val jsonMethod = jsonRedeemMethods.getJSONObject(j)
                                // The method kind defaults to 1 when "t" is absent. Icon id,
                                // minimum and perk default to 0, and name and coin default to
                                // empty.
                                val method =
                                    jsonMethod.optInt("t", 1)
                                val iconId = jsonMethod.optInt("i", 0)
                                val platform = jsonMethod.optString(
                                    "n",
                                    ""
                                )
                                val coinName = jsonMethod.optString(
                                    "c",
                                    ""
                                )
                                var detail = ""
                                val minimumReward =
                                    jsonMethod.optInt("m", 0)
                                val perk =
                                    jsonMethod.optInt("p", 0)
                                val iconResource =
                                    RewardDialogUtil.getRewardIconRes(iconId)
                                val view: View? = activity.layoutInflater.inflate(
                                    R.layout.redeem_method_card,
                                    null, false
                                )
                                val minRewardView =
                                    view?.findViewById<TextView>(R.id.tvMinReward)
                                // An exception here stops setup of this card's texts and promotion
                                // badge, leaving the rest at the layout's defaults, but the card
                                // is still placed in a row.
                                try {
                                    val imageView =
                                        view?.findViewById<ImageView>(R.id.ivRedeemIcon)
                                    Picasso.get().load(iconResource).into(imageView)
                                    minRewardView?.text =
                                        activity.getResources().getString(R.string.min_reward_) + ' ' + OfferUtil.getInstance()
                                            .formatInteger(
                                                minimumReward
                                            ) + ' ' + coinName
                                    val transferMethodTitle =
                                        view?.findViewById<TextView>(R.id.tvMethodTitle)
                                    transferMethodTitle?.text =
                                        activity.getResources()
                                            .getString(R.string.transfer_) + ' ' + platform
                                    val detailView =
                                        view?.findViewById<TextView>(R.id.tvMethodDetail)
                                    // Kinds 1, 2 and 3 each pick one localized detail text; any
                                    // other kind leaves detail empty, and the replacements below
                                    // then do nothing.
                                    when (method) {
                                        1 -> detail =
                                            activity.getResources().getString(R.string.youll_get_cash)
                                        2 -> detail =
                                            activity.getResources().getString(R.string.youll_get_crypto)
                                        3 -> detail =
                                            activity.getResources().getString(R.string.youll_get_moneygram)
                                        else -> {}
                                    }
                                    // Placeholders are filled from the method's data. For coin
                                    // "ABC" and platform "XYZ", {{COIN_NAME}} becomes ABC and
                                    // {{TRANSFER_PLATFORM}} becomes XYZ.
                                    detail = detail.replace("{{COIN_NAME}}", coinName)
                                    detail = detail.replace("{{TRANSFER_PLATFORM}}", platform)
                                    detailView?.text =
                                        detail
                                    // A perk of 0 hides the promotion badge; otherwise it shows as
                                    // a percentage, so a perk of 5 gives "+5%".
                                    if (perk == 0) {
                                        view?.findViewById<ImageView>(R.id.ivPromotion)?.visibility =
                                            View.GONE
                                        view?.findViewById<TextView>(R.id.tvPromotion)?.visibility =
                                            View.GONE
                                    } else {
                                        view?.findViewById<ImageView>(R.id.ivPromotion)?.visibility =
                                            View.VISIBLE
                                        view?.findViewById<TextView>(R.id.tvPromotion)?.visibility =
                                            View.VISIBLE
                                        val perkTextView =
                                            view?.findViewById<TextView>(R.id.tvPromotion)
                                        perkTextView?.text = "+" + perk + "%"
                                    }
                                } catch (ex: Exception) {
                                }
                                val layoutParams = LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT
                                )
                                layoutParams.weight = 1f
                                layoutParams.gravity = Gravity.TOP
                                view?.layoutParams = layoutParams
                                // Passes minRewardView so a too-low balance can turn this card's
                                // own minimum text red.
                                view?.setOnClickListener {
                                   onMethodCardClick(
                                       activity,
                                       minimumReward,
                                       minRewardView,
                                       view,
                                       iconId,
                                       it
                                   )
                                }
                                // Two cards per row over four rows: indices 0-1, 2-3, 4-5 and 6-7.
                                // Index 8 and above match no branch, so those cards are built but
                                // never added. With 5 methods, rows 0 and 1 get two each and row 2
                                // gets one.
                                if (j < 2) {
                                    optionsLayout0?.addView(view)
                                } else if (j < 4) {
                                    optionsLayout1?.addView(view)
                                } else if (j < 6) {
                                    optionsLayout2?.addView(view)
                                } else if (j < 8) {
                                    optionsLayout3?.addView(view)
                                }
                            }
                            if (optionsLayout0?.childCount == 0) {
                                optionsLayout0?.visibility = View.GONE
                            }
                            if (optionsLayout1?.childCount == 0) {
                                optionsLayout1?.visibility = View.GONE
                            }
                            if (optionsLayout2?.childCount == 0) {
                                optionsLayout2?.visibility = View.GONE
                            }
                            if (optionsLayout3?.childCount == 0) {
                                optionsLayout3?.visibility = View.GONE
                            }
                            // Row 4 is never filled by this branch, so it is hidden unless it
                            // already holds children.
                            if (optionsLayout4?.childCount == 0) {
                                optionsLayout4?.visibility = View.GONE
                            }
                        }
                    } else if (action == "rco") {
                        // Reads the "redeemRequest" array, and only its element at index 0 is
                        // shown.
                        val redeemRequests = data.getString("data")
                        val jsonResponse = JSONTokener(redeemRequests).nextValue() as JSONObject
                        var jsonRedeemRequests =
                            jsonResponse.getJSONArray("redeemRequest")
                        // An empty list means there is no pending request, so the options panel
                        // returns and the close button is hidden.
                        if (jsonRedeemRequests.length() == 0) {
                            existingRequestLayout?.visibility = View.GONE
                            closeButton?.visibility = View.GONE
                            optionsPanel?.visibility = View.VISIBLE
                        } else {
                            existingRequestLayout?.visibility = View.VISIBLE
                            optionsPanel?.visibility = View.GONE
                            closeButton?.visibility = View.VISIBLE
                            val redeemRequest = jsonRedeemRequests.getJSONObject(0)
                            if (redeemRequest == null) {
                                val transactionDetailView =
                                     inflatedView?.findViewById<TextView>(ViewIds.transactionDetail)
                                transactionDetailView?.text = waitFinalizeMessage!!
                            } else {
                                renderRedeemRequest(redeemRequest)
                            }
                        }
                    } else {
                    }
                }
                // A code "2" reply with action "rme" reads a "redeemRequests" array instead of
                // methods. The first entry is shown with the options panel hidden, and an empty
                // array shows the options panel. The close button is left unchanged.
                if (code.equals("2")) {
                    activity.animationView!!.visibility = View.GONE
                    if (action == "rme") {
                        val redeemOptions = data.getString("data")
                        val jsonResponse = JSONTokener(redeemOptions).nextValue() as JSONObject
                        val jsonRedeemRequests: JSONArray =
                            jsonResponse.getJSONArray("redeemRequests")
                        if (jsonRedeemRequests.length() == 0) {
                            existingRequestLayout?.visibility = View.GONE
                            optionsPanel?.visibility = View.VISIBLE
                        } else {
                            existingRequestLayout?.visibility = View.VISIBLE
                            optionsPanel?.visibility = View.GONE
                            val redeemRequest = jsonRedeemRequests.getJSONObject(0)
                            if (redeemRequest == null) {
                                inflatedView?.findViewById<TextView>(ViewIds.transactionDetail)?.text =
                                    waitFinalizeMessage!!
                            } else {
                                renderRedeemRequest(redeemRequest)
                            }
                        }
                    }
                } else if (code.equals("-2")) {
                    // no handling for this result code
                } else if (code.equals("-66")) {
                    // no handling for this result code
                }
            }
        }
    }

    companion object Launcher {
        /**
         * Builds the explicit intent that opens this screen; the caller starts it.
         */
        fun createIntent(context: Context): Intent {
            return Intent(context, RedeemActivity::class.java)
        }
    }

    /**
     * Order matters here. The layout is inflated and set as content, the handler is created, and
     * the rows, animation and labels are looked up. Only then is the "rme" call started, so
     * replies find every field they use.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val inflater = layoutInflater
        // Inflating with a null parent and later passing the view to setContentView lets the views
        // be looked up before the content is set.
        inflatedView = inflater.inflate(R.layout.fragment_redeem_select, null, false)

         val balanceLabel = inflatedView?.findViewById<TextView>(R.id.tvBalanceLabel)

        existingRequestLayout = inflatedView?.findViewById<LinearLayout>(R.id.llExistingRequest)
        optionsPanel = inflatedView?.findViewById<LinearLayout>(R.id.llOptions)
        existingButtonsLayout = inflatedView?.findViewById<LinearLayout>(R.id.llExistingButtons)
        existingRequestView = inflatedView?.findViewById<TextView>(R.id.tvExistingRequest)
        howToLinkView = inflatedView?.findViewById<TextView>(R.id.tvHowToLink)
        completedButton = inflatedView?.findViewById<ConstraintLayout>(R.id.clRedeemCompletedButton)
        contactButton = inflatedView?.findViewById<ConstraintLayout>(R.id.clRedeemContactButton)
        closeButton = inflatedView?.findViewById<ConstraintLayout>(R.id.clRedeemCloseButton)

        balanceLabel?.let { t ->
            t.text = resources.getString(R.string.current_balance_text) + " [" + AccountUtil.getInstance().pappaLabel + "] :"
        }
        val balance = inflatedView?.findViewById<TextView>(R.id.tvBalanceValue)
        val formattedBalance = OfferUtil.getInstance().formatNumber(
            AccountUtil.getInstance().readString(applicationContext, "balance")!!.toDouble()
        )
        balance?.text = AccountUtil.getInstance().pappaCurrency + "  " + formattedBalance
        val dollarValue = inflatedView?.findViewById<TextView>(R.id.tvBalancDollarValue)

        // formatRewardAmount converts the same stored balance for tvBalancDollarValue, the view
        // dollarValueView is then set to.
        dollarValue?.text = OfferUtil.getInstance().formatRewardAmount(
            AccountUtil.getInstance().readString(applicationContext, "balance")!!.toDouble()
        )
        dollarValueView = inflatedView?.findViewById<TextView>(R.id.tvBalancDollarValue)
        FirebaseCrashlytics.getInstance().log("CM_RedeemActivity")
        setContentView(inflatedView)
        setupMessageHandler()


        // These casts are to non-null types, so a layout lacking any of these ids throws here
        // instead of leaving the field null.
        completeLabel = inflatedView?.findViewById<TextView>(R.id.tvCompleteLabel) as TextView
        optionsLayout0 = inflatedView?.findViewById<LinearLayout>(R.id.llOptions0) as LinearLayout
        optionsLayout1 = inflatedView?.findViewById<LinearLayout>(R.id.llOptions1) as LinearLayout
        optionsLayout2 = inflatedView?.findViewById<LinearLayout>(R.id.llOptions2) as LinearLayout
        optionsLayout3 = inflatedView?.findViewById<LinearLayout>(R.id.llOptions3) as LinearLayout
        optionsLayout4 = inflatedView?.findViewById<LinearLayout>(R.id.llOptions4) as LinearLayout


        animationView = inflatedView?.findViewById<LottieAnimationView>(R.id.animationView)

        // The skeleton animation plays until a reply with code "1" or "2" hides it.
        animationView?.setAnimation(R.raw.skeleton)
        animationView?.playAnimation()


        dateLabel = resources.getString(R.string.datetime_)
        requestIdLabel = resources.getString(R.string.request_id)
        amountLabel = resources.getString(R.string.request_amount)
        transferToLabel = resources.getString(R.string.transfer_to_)
        statusLabel = resources.getString(R.string.status)
        completedMessage = resources.getString(R.string.transfer_completed_confirmed)
        underInvestigationMessage = resources.getString(R.string.redeem_request_under_investigation)
        doneCheckMessage = resources.getString(R.string.transfer_done_check)
        receivedMessage = resources.getString(R.string.redeem_request_received)
        waitFinalizeMessage = resources.getString(R.string.redeem_requested_wait_finalize)
        approvedWorkingMessage = resources.getString(R.string.redeem_request_approved_working)
        informationNeededMessage = resources.getString(R.string.information_needed)
        suspendedMessage = resources.getString(R.string.account_suspended)
        contactSupportMessage = resources.getString(R.string.please_contact_support_for_info)

        setMaxOfferCountLabel = resources.getString(R.string.set_max_offer_count)
        maxOfferCountPrompt = resources.getString(R.string.please_enter_maximum_offer_count)
        saveLabel = resources.getString(R.string.save)
        cancelLabel = resources.getString(R.string.cancel)
        boxFullLabel = resources.getString(R.string.box_full)
        boxEmptyLabel = resources.getString(R.string.box_empty)
        notLoggedInMessage = resources.getString(R.string.not_logged_in_yet)
        reportSentMessage = resources.getString(R.string.report_already_sent)

        // Each handler reads requestId at click time, so it uses the most recently rendered
        // request.
        completedButton?.setOnClickListener { this.onReportClick(this, it) }
        contactButton?.setOnClickListener { this.onEmailSupportClick(this, it) }
        closeButton?.setOnClickListener { this.onCloseClick(this, it) }

        // When offline, no call is started: AccountSetupDialog is shown instead, and the skeleton
        // animation keeps playing.
        if (NetworkUtils.isNetworkAvailable(this)) {
            val token = AccountUtil.getInstance().cachedToken
            CallApiTask.start("CM_RedeemActivity", messageHandler, "rme", token)
        } else {
            AccountSetupDialog().show(supportFragmentManager, "")
        }
    }

    /**
     * Adds nothing beyond the superclass behaviour.
     */
    override fun onDestroy() {
        super.onDestroy()
    }
}
