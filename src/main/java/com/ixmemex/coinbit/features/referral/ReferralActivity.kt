/*
 * Screen that shows the user's own referral code and lets them copy, share or enter a referrer's
 * code. onCreate inflates the layout, hides most of it, builds a main-thread Handler and sends a
 * "refco" request through CallApiTask. The Handler receives every server reply as a Bundle
 * carrying "code", "action" and "data". It then picks which views to show: the already-set
 * referrer, or the input for a new one. saveReferrer sends the "refsa" request through that same
 * handler, so setupHandler must run before any request is started.
 */
package com.ixmemex.coinbit.features.referral

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.ixmemex.coinbit.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import dialogs.AccountSetupDialog
import org.json.JSONObject
import org.json.JSONTokener
import app.account.AccountUtil
import app.account.CallApiTask
import app.account.NetworkUtils
import app.account.RewardDialogUtil
import app.account.RewardHelper

class ReferralActivity : AppCompatActivity() {


    companion object {
        /**
         * Carries no extras; everything the screen shows comes from the "refco" reply.
         */
        fun createIntent(context: Context): Intent {
            return Intent(context,ReferralActivity::class.java)
        }
    }
    /**
     * Root view inflated in onCreate; every view field below is looked up from it and stays null
     * until then, which is why all access goes through ?.
     */
    var inflatedView : View? = null

    var referralCodeView : TextView ? = null

    var errorView : TextView ? = null

    var nickLabel : TextView ? = null

    var nickValue : TextView ? = null

    var code2Value : TextView ? = null

    var additionalText : TextView ? = null

    var referrerCodeInput : EditText ? = null
    var setReferrerLayout : ConstraintLayout ? = null
    var saveLayout : ConstraintLayout ? = null
    var showLayout : ConstraintLayout ? = null
    var copyImage : ImageView ? = null
    /**
     * Assigned in setupHandler and passed to every CallApiTask.start call; it is null before
     * onCreate reaches setupHandler.
     */
    private var handler : Handler? = null


    /**
     * Flips the details text between VISIBLE and GONE on each tap; the view argument is ignored.
     */
    private fun toggleProgramDetails(programDetails : TextView?, view: View) {
        if (programDetails==null)
            return
        if (programDetails.visibility == View.VISIBLE)
            programDetails.visibility = View.GONE
        else
            programDetails.visibility = View.VISIBLE
    }

    /**
     * Copies a Play Store link whose referrer parameter is whatever the code view currently shows,
     * so before the refco reply arrives it holds the "getting data" placeholder.
     */
    private fun copyReferralCode(view : View) {
        val clipboard = this.getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("text", "https://play.google.com/store/apps/details?id=com.ixmemex.coinbit&referrer="+referralCodeView?.getText());
        clipboard.setPrimaryClip(clip)
        Toast.makeText(
            this,
            resources.getString(R.string.referral_code_copied), Toast.LENGTH_LONG
        ).show()
    }

    /**
     * Same link as the copy action, wrapped between two localized sentences and offered through
     * the system chooser.
     */
    private fun shareReferralCode(view : View) {
        val sendIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, resources.getString(R.string.use_my_referral_code1)+" https://play.google.com/store/apps/details?id=com.ixmemex.coinbit&referrer="+referralCodeView?.getText()+" " + resources.getString(R.string.use_my_referral_code2))
            type = "text/plain"
        }
        val shareIntent =
            Intent.createChooser(sendIntent, this.resources.getString(R.string.share_to))
        startActivity(shareIntent)
    }

    /**
     * Empty input or the not_set placeholder just reveals errorView with whatever text it already
     * holds.
     */
    private fun saveReferrer(view: View) {
        if (referrerCodeInput?.text.toString()==""||referrerCodeInput?.text.toString()==resources.getString(R.string.not_set)) {
            errorView?.visibility = View.VISIBLE
            return
        }
            
        // Compared before uppercasing, so the own code typed in another case passes this check.
        if (referrerCodeInput?.text.toString() == referralCodeView?.text.toString()) {
            errorView?.text = resources.getString(R.string.add_your_friends_code_not_yours)
            errorView?.setTextColor(resources.getColor(R.color.red))
            errorView?.visibility = View.VISIBLE
            return
        }

        // Normalizes the code to upper case, and the trimmed value is what gets sent; the result
        // comes back to the Handler under action "refsa".
        referrerCodeInput?.setText(referrerCodeInput?.text.toString().uppercase())
        errorView?.visibility = View.GONE
        val accountUtil = AccountUtil.getInstance()
        CallApiTask.start("CM_ReferralActivity", handler,"refsa", accountUtil.getCachedToken(),referrerCodeInput?.text?.trim().toString())
    }

    // Fill the referrer field from the clipboard unless it carries the own referral code
    private fun pasteReferrerCode(view : View) {
        errorView?.visibility = View.GONE
        val clipboardText = readClipboardText()
        // If the own code view is empty, indexOf("") returns 0, so every clipboard text ends at
        // not_set.
        if (clipboardText != "" && clipboardText != referralCodeView?.text) {
            // Clipboard text is used only when the own code is absent (-1); found anywhere, it
            // falls through to the not_set placeholder.
            if (clipboardText.indexOf(referralCodeView?.text?.trim().toString()) < 0) {
                referrerCodeInput?.setText(clipboardText)
                return
            }
        }
        referrerCodeInput?.setText(resources.getString(R.string.not_set))
    }

    private fun openTerms(view : View) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.termsUrl)));
        startActivity(intent)
    }

    /**
     * Returns the first clip item's text only when a primary clip exists and is declared
     * text/plain; in every other case it returns "".
     */
    private fun readClipboardText(): String {
        val clipboard = this.getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        if (!clipboard.hasPrimaryClip()) {

        } else if (!clipboard.primaryClipDescription!!.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {

        } else {
            val clipboardText = clipboard.primaryClip!!.getItemAt(0).text;
            return clipboardText.toString();

        }
        return ""
    }




    /**
     * Builds the Handler on the main looper so handleMessage runs on the UI thread, where the
     * views may be changed.
     */
    @SuppressLint("LongLogTag")
    private fun setupHandler() {
        val mainLooper = Looper.getMainLooper()
        handler = object : Handler(mainLooper) {
            override  fun handleMessage(msg: Message) {
                Log.d("CM_ReferralActivity", "message is :" + msg.data)
                val bundle = msg.data
                // "code" is the server result; "action" tells which request it answers, either
                // "refco" (load) or "refsa" (save).
                val actionResult = bundle.getString("code")
                val action = bundle.getString("action")
                // A null code fails every equals check below and reaches the generic branch, shown
                // as "[null]".
                if (actionResult.equals("1"))
                {
                    if (action=="refco") {
                        val data = bundle.getString("data")
                        // The cast throws if "data" does not parse to a JSON object.
                        val jsonData = JSONTokener(data).nextValue()
                        val jsonObject = jsonData as JSONObject
                        Log.d("CM_ReferralActivity","this is referral jsonObject "+jsonObject)
                        val referralCode = jsonObject.optString("rcode","");
                        referralCodeView?.text = referralCode
                        val accountUtil = AccountUtil.getInstance()
                        accountUtil.saveString(applicationContext,"referral_code",referralCode)

                        // A missing referrer defaults to "none"; both "none" and an empty string
                        // mean no referrer is set yet.
                        val referrerCode = jsonObject.optString("referrer","none");
                        if (referrerCode!="none"&&referrerCode!="") {
                            //show nick and referrer code
                            val referrerNick = jsonObject.optString("referrer_nick","");
                            if (referrerNick=="") {
                                nickValue?.visibility = View.GONE
                                nickLabel?.visibility = View.GONE
                            }
                            else {
                                nickLabel?.visibility = View.VISIBLE
                                nickValue?.visibility = View.VISIBLE
                                nickValue?.text = referrerNick
                            }
                                // Referrer already set: the save area stays hidden and the
                                // read-only block shows the code, with the nick only when it is
                                // non-empty.
                                saveLayout?.visibility = View.GONE
                            showLayout?.visibility = View.VISIBLE
                            code2Value?.text = referrerCode
                        }
                        else {
                            //show setup referrer

                            saveLayout?.visibility = View.VISIBLE
                            // No referrer: the input is prefilled with the not_set placeholder,
                            // which saveReferrer rejects until the user replaces it.
                            referrerCodeInput?.setText(resources.getString(R.string.not_set))
                            referrerCodeInput?.isEnabled = true
                            showLayout?.visibility = View.GONE
                            setReferrerLayout?.visibility=View.VISIBLE
                            additionalText?.visibility = View.VISIBLE
                        }
                    }
                    else if (action == "refsa") {
                        // After a successful save the input, save button, paste icon and bonus
                        // text are all removed, so no second save can be made from this screen.
                        referrerCodeInput?.isEnabled=false
                        setReferrerLayout?.visibility=View.GONE
                        copyImage?.visibility=View.GONE
                        additionalText?.visibility = View.GONE
                        errorView?.text = resources.getString(R.string.referrer_saved)
                        errorView?.setTextColor(resources.getColor(R.color.colorLime))
                        errorView?.visibility = View.VISIBLE
                        Toast.makeText(
                            this@ReferralActivity,
                            resources.getString(R.string.referrer_saved), Toast.LENGTH_LONG
                        ).show()
                        val data = bundle.getString("data")
                        val jsonData = JSONTokener(data).nextValue()
                        val jsonObject = jsonData as JSONObject
                        // The reward dialog is shown only when the reply carries a "newReward"
                        // object; a missing payout falls back to "0" and a missing name to
                        // "Referral Added".
                        if (jsonObject.has("newReward"))
                        {
                            val newReward = jsonObject.getJSONObject("newReward")
                            RewardDialogUtil.showRewardDialog(this@ReferralActivity,null,newReward.optString("payout","0"), newReward.optString("name","Referral Added"),3,-1, 0)
                        }
                    }
                    else
                        Log.d("CM_ReferralActivity","Action Create Account returned with Code "+actionResult)
                } else if (actionResult.equals("-1") || actionResult.equals("-2")) {
                    // For "-1" and "-2" only the message changes; the input and save button stay
                    // active so the user can correct the code.
                    errorView?.text = resources.getString(R.string.referrer_code_wrong)
                    errorView?.setTextColor(resources.getColor(R.color.red))
                    errorView?.visibility = View.VISIBLE
                } else if (actionResult.equals("-3")) {
                    errorView?.text = resources.getString(R.string.referrer_code_temp_error)
                    errorView?.setTextColor(resources.getColor(R.color.red))
                    errorView?.visibility = View.VISIBLE
                    // Unlike the other errors, "-3" also disables the input and hides the save and
                    // paste controls.
                    referrerCodeInput?.isEnabled=false
                    setReferrerLayout?.visibility=View.GONE
                    copyImage?.visibility = View.GONE
                } else if (actionResult.equals("-7")) {
                    errorView?.text = resources.getString(R.string.add_your_friends_code_not_yours)
                    errorView?.setTextColor(resources.getColor(R.color.red))
                    errorView?.visibility = View.VISIBLE
                }  else if (actionResult.equals("-9")) {
                    errorView?.text = resources.getString(R.string.referrer_parent)
                    errorView?.setTextColor(resources.getColor(R.color.red))
                    errorView?.visibility = View.VISIBLE
                } else if (actionResult.equals("-4") || actionResult.equals("-8")) {
                    errorView?.text = resources.getString(R.string.referrer_not_found)
                    errorView?.setTextColor(resources.getColor(R.color.red))
                    errorView?.visibility = View.VISIBLE
                } else if (!actionResult.equals("-66")) {
                    // Any other code except "-66" shows the generic error with the code appended,
                    // e.g. "-5" gives "... [-5]"; "-66" changes nothing.
                    errorView?.text = resources.getString(R.string.referrer_error)  + " [" + actionResult + "]"
                    errorView?.setTextColor(resources.getColor(R.color.red))
                    errorView?.visibility = View.VISIBLE
                }

            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Inflate the layout
        val layoutInflater = layoutInflater
        // Inflated with no parent and later passed whole to setContentView.
        inflatedView = layoutInflater.inflate(R.layout.fragment_referral, null, false)

        referralCodeView = inflatedView?.findViewById<TextView>(R.id.tvReferralCode)
        // The placeholder stays until a successful refco reply replaces it.
        referralCodeView?.text = "("+resources.getString(R.string.getting_data_from_server)+")"
        val detailsButton = inflatedView?.findViewById<ImageView>(R.id.ivOpenReferralDetails)
        val programDetails = inflatedView?.findViewById<TextView>(R.id.tvProgramDetails2)
        additionalText = inflatedView?.findViewById<TextView>(R.id.tvYourReferrerAdditional)
        // The text is add_referrer_and_earn, then RewardHelper.getMaxCount() divided by 5, then
        // the shib label; it stays hidden unless the reply shows no referrer.
        additionalText?.text = resources.getString(R.string.add_referrer_and_earn) + " "+ RewardHelper.getMaxCount()/5 + " " + resources.getString(R.string.shib)
        additionalText?.visibility = View.GONE
        detailsButton?.setOnClickListener { v ->
            toggleProgramDetails(
                programDetails,
                v
            )
        }
        var button = inflatedView?.findViewById<ImageView>(R.id.ivReferralCodeCopy)
        button?.setOnClickListener { v ->
            copyReferralCode(
                v
            )
        }

        button = inflatedView?.findViewById<ImageView>(R.id.ivReferralCodeShare)
        button?.setOnClickListener { v ->
            shareReferralCode(
                v
            )
        }

        saveLayout= inflatedView?.findViewById<ConstraintLayout>(R.id.clYourReferrerSave)
        // The save block, show block, error text and save button all start hidden and the input
        // starts disabled; only the Handler reveals them.
        saveLayout?.visibility = View.GONE
        showLayout= inflatedView?.findViewById<ConstraintLayout>(R.id.clYourReferrerShow)
        showLayout?.visibility = View.GONE

        nickLabel = inflatedView?.findViewById<TextView>(R.id.tvYourReferrerNick)
        nickValue = inflatedView?.findViewById<TextView>(R.id.tvYourReferrerNickValue)

        code2Value = inflatedView?.findViewById<TextView>(R.id.tvYourReferrerCode2Value)

        copyImage= inflatedView?.findViewById<ImageView>(R.id.ivYourRefererCodeCopy)

        errorView = inflatedView?.findViewById<TextView>(R.id.tvYourReferrerError)
        errorView?.visibility = View.GONE
        referrerCodeInput = inflatedView?.findViewById<EditText>(R.id.etYourReferrerCode)
        referrerCodeInput?.isEnabled=false
        setReferrerLayout= inflatedView?.findViewById<ConstraintLayout>(R.id.clSetReferrerButton)
        setReferrerLayout?.setOnClickListener { v -> saveReferrer(v) }
        setReferrerLayout?.visibility = View.GONE
        copyImage?.setOnClickListener { v -> pasteReferrerCode(v) }
        // Throws if tvProgramDetails2 is absent from the layout.
        Linkify.addLinks(programDetails!!, Linkify.WEB_URLS);
        programDetails?.movementMethod = LinkMovementMethod.getInstance();
        programDetails?.setOnClickListener { v -> openTerms(v) }
        FirebaseCrashlytics.getInstance().log("CM_ReferralActivity")
        setContentView(inflatedView)
        // Must precede the CallApiTask.start call below, which passes this handler.
        setupHandler()
        // Offline, only the setup dialog appears and no request is sent, so the screen keeps its
        // hidden initial state.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            val setsDialog = AccountSetupDialog()
            setsDialog.show(supportFragmentManager,"")
            return
        }

        val accountUtil = AccountUtil.getInstance()
        // The "0" argument goes with the refco request; the reply is handled under action "refco".
        CallApiTask.start("CM_ReferralActivity", handler,"refco", accountUtil.getCachedToken(),"0")
    }

}
