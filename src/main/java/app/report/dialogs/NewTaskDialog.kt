/*
 * Shows one offer, held as JSON in `offer`, in a dialog and lets the user start, continue,
 * complete, discard or report it. onCreateDialog fills the titles, descriptions, reward,
 * completion hints, categories and language buttons from that JSON. It then wires the buttons
 * according to `mode`: 0 starts the task, 1 continues it with a settings spinner and an optional
 * completion button, and any other value only allows closing. Starting either reopens a stored
 * task's page or stamps the offer with a transaction id and page, saves it, and sends a server
 * call whose reply goes to serverHandler. Callers set `offer`, `mode` and `creatorFragment` before
 * showing, because the view fields are lateinit and are assigned only in onCreateDialog.
 */
package app.report.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.text.Html
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment

import com.ixmemex.coinbit.R
import app.account.AccountUtil
import app.account.CallApiTask
import app.account.OfferUtil
import app.account.RewardHelper
import app.tasks.TaskQueue
import app.ui.BaseFragment
import com.ixmemex.coinbit.features.earn.ServerAPIDialogHandler
import earn.offers.OffersManager
import com.ixmemex.coinbit.features.webView.LocalWebView
import packages.PackageChecker
import views.ViewIds
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.squareup.picasso.Picasso

import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

class NewTaskDialog : DialogFragment() {
    /**
     * Name logged to Crashlytics and passed as the first argument of both CallApiTask.start calls;
     * the logg helper uses its own fixed log tag instead.
     */
    private val tag = "CM_NewTaskDialog"
    private var status: Int? = 0

    /**
     * Fragment that opened this dialog. It is refreshed through onResume after start or continue,
     * and through updateInProgressTasks after discard; when it is null those refreshes are
     * skipped.
     */
    var creatorFragment: BaseFragment? = null

    /**
     * Built in onCreateDialog on the main looper with this dialog, and given to CallApiTask so
     * server replies arrive on the UI thread. Use before onCreateDialog throws, which discardTask
     * and onStartTaskClick catch as a failure.
     */
    private lateinit var serverHandler: android.os.Handler

    /**
     * Offer JSON shown by the dialog. Most reads use !!, so it must be set before showing.
     * onStartTaskClick adds transactionId, pageToVisit and hideAfterClick to this same object
     * before saving it.
     */
    var offer: JSONObject? = null
    /**
     * Sent as text in the last argument of the "micTadd" call; a null value is sent as the string
     * "null".
     */
    var position: Int? = 0
    var mode : Int ? = 0
    /**
     * Read only by dismissIfPending, which closes the dialog when this is true.
     */
    var dismissPending = false
    private var startedOffer: JSONObject? = null

    /**
     * These views are assigned inside onCreateDialog's try blocks. If an earlier step there
     * throws, for example on a null offer, they stay unset and onTranslationSelected would fail on
     * first access.
     */
    private lateinit var titleText: TextView
    private lateinit var shortDescText: TextView
    private lateinit var descText: TextView
    private lateinit var longDescText: TextView
    private lateinit var requirementText: TextView
    private lateinit var languagesLayout: LinearLayout
    private var settingsSpinner: Spinner? = null
    /**
     * Backs the settings spinner. onCreateDialog adds a blank entry first, then discard, then
     * report, so index 0 is a non-action resting choice.
     */
    private val spinnerItems = ArrayList<String>()


    /**
     * Hands the completion dialog the offer, the creator fragment and this dialog, then shows it;
     * a null offer shows nothing.
     */
    private fun showCompletionDialog(offer: JSONObject?){
        if (offer == null){
            return
        }

        val completionDialog = TaskCompletionDialog()
        completionDialog.setOffer(offer)
        completionDialog.setCreatorFragment(creatorFragment)
        completionDialog.setTaskDialog(this)
        // The same fragment tag "New Aid" is used for the completion, terms and report dialogs.
        completionDialog.show(requireFragmentManager(), "New Aid")
    }

    /**
     * Builds one language button, a one-line label 142 pixels wide. Clicking it shows that
     * translation's texts through onTranslationSelected. The button is clicked at once when
     * alternatingMode is set or when its label, lowercased, equals the device language code in
     * either two- or three-letter form. For example, label "DE" matches a device whose language is
     * "de", and "DEU" matches its three-letter code "deu".
     */
    private fun createTranslationButton(translationJSON: JSONObject, termToShow: String, alternatingMode: Boolean): TextView {
        val btn = TextView(requireContext())
        btn.layoutParams = LinearLayout.LayoutParams(142, LinearLayout.LayoutParams.WRAP_CONTENT)
        (btn.layoutParams as ViewGroup.MarginLayoutParams).setMargins(2, 2, 2, 2)
        val params = btn.layoutParams as ViewGroup.MarginLayoutParams
        params.setMargins(0, 0, 0, 0)
        btn.layoutParams = params
        btn.setBackgroundResource(R.drawable.corner_rectangle)
        btn.setTextColor(resources.getColor(R.color.mdtp_white))
        btn.gravity = Gravity.CENTER
        btn.setMaxLines(1)
        btn.text = termToShow

        btn.setOnClickListener {
            onTranslationSelected(this, translationJSON, btn, it)
        }

        "Locale.getDefault().language ${Locale.getDefault().language}".logg()
        "Locale.getDefault().isO3Language ${Locale.getDefault().isO3Language}".logg()

        // The English button is built with alternatingMode true, so it is always clicked first. A
        // later button that matches the device language clicks again and replaces the texts and
        // the highlight.
        if (alternatingMode || Locale.getDefault().isO3Language == termToShow.lowercase() || Locale.getDefault().language == termToShow.lowercase()){
            // The click runs before the button is added to languagesLayout. The reset loop in
            // onTranslationSelected therefore clears only buttons already added, and the next two
            // lines repeat the highlight on this one.
            btn.performClick()
            btn.setBackgroundResource(R.drawable.corner_rectangle_yellow)
            btn.setTextColor(resources.getColor(R.color.colorYellow))
        }

        return btn
    }

    /**
     * Replaces every text view with the values OfferUtil reads from the chosen translation JSON.
     * It then resets all language buttons to the plain style and highlights only `btn`, so at most
     * one button looks selected.
     */
    private fun onTranslationSelected(
        dialog: NewTaskDialog,
        translationJSON: JSONObject,
        btn: TextView,
        view: View
    ) {
        titleText.setText(OfferUtil.getInstance().getAnchor(translationJSON))
        shortDescText.setText(OfferUtil.getInstance().getRequirements(translationJSON))
        // Here the description and the requirements are joined with a space, while onCreateDialog
        // joins them without one.
        descText.setText(
            OfferUtil.getInstance().getDescription(translationJSON)
                    + " " + OfferUtil.getInstance().getRequirements(translationJSON)
        )
        requirementText.setText(OfferUtil.getInstance().getRequirements(translationJSON))

        // Html.fromHtml with a flags argument exists only from API 24 (N); older devices use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            longDescText.setText(
                Html.fromHtml(
                    OfferUtil.getInstance().getDescription(translationJSON),
                    Html.FROM_HTML_MODE_COMPACT
                )
            )
        } else {
            longDescText.setText(
                Html.fromHtml(
                    OfferUtil.getInstance().getDescription(translationJSON)
                )
            )
        }

        // The cast holds because languagesLayout is emptied in onCreateDialog and then filled only
        // with TextViews from createTranslationButton.
        for (i in 0 until languagesLayout.childCount) {
            val b = languagesLayout.getChildAt(i) as TextView
            b.setBackgroundResource(R.drawable.corner_rectangle)
            b.setTextColor(resources.getColor(R.color.mdtp_white))
        }

        btn.setBackgroundResource(R.drawable.corner_rectangle_yellow)
        btn.setTextColor(resources.getColor(R.color.colorYellow))
    }

    /**
     * Returns null when the fragment has no activity, and the spinner then gets no adapter. The
     * adapter wraps spinnerItems, and notifyOnChange makes its own add, insert and remove calls
     * refresh the spinner.
     */
    private fun createSpinnerAdapter(): ArrayAdapter<String>? {
        val a = if(activity != null)
            ArrayAdapter(activity!!, android.R.layout.simple_spinner_item, spinnerItems)
        else null

        a?.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        a?.setNotifyOnChange(true)
        return a
    }

    /**
     * Puts the long description's current text on the clipboard as plain text and shows a toast.
     * Returning true marks the long press as handled.
     */
    private fun copyLongDescription(dialog: NewTaskDialog, view: View): Boolean {
        val clipboard = dialog.context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("text", dialog.longDescText.text))
        Toast.makeText(dialog.requireContext(), dialog.resources.getString(R.string.text_copied), Toast.LENGTH_LONG).show()
        return true
    }

    /**
     * Runs on the start button in mode 0. An offer that already has a stored task reopens its
     * saved page in a browser and closes the dialog. Otherwise the offer is stamped, saved and
     * reported to the server with "micTadd", and the dialog stays open for the reply. Any
     * exception, such as a null offer, a missing numeric id or a stored task without click_url,
     * ends in the error toast and dismiss.
     */
    private fun onStartTaskClick(dialog: NewTaskDialog, view: View) {

        try {
            "start working on task 1 ${dialog.offer}".logg()
            val offer = dialog.offer!!

            dialog.startedOffer = offer



            // An offer whose id is 12 is not queued.
            if (offer.getInt("id") != 12) {
                // getInt throws when id is missing or not numeric, and that exception goes to the
                // outer catch before anything is queued.
                TaskQueue.instance.addInProgressTask(offer)
            }

            val offerId = offer.optString("id", "0")
            val networkId = offer.optString("netId", "0")
            // The stored task is the JSON text that the else branch below saves. A second start of
            // the same offer id therefore takes the first branch and reuses that transaction id
            // and page.
            val storedTask = OfferUtil.getStoredTask(offerId, dialog.requireContext())

            "start working on task 2 ${dialog.offer}".logg()
            "start working on task 2.2 ${storedTask}".logg()
            if (storedTask != null) {
                "start working on task 3 offer. ${dialog.offer}".logg()

                val storedTaskObjectFromConfirm: JSONObject = JSONTokener(storedTask).nextValue() as JSONObject
                "start working on task 3.2 offer. ${storedTaskObjectFromConfirm}".logg()

                "start working on task 3.2.2 offer has no package or not installed.  Has: ${storedTaskObjectFromConfirm.has("package")}".logg()
                val clickUrl = storedTaskObjectFromConfirm.getString("click_url")
                val transactionId = storedTaskObjectFromConfirm.optString("transactionId", "0")
                // A saved pageToVisit wins. Without one, the page is rebuilt from click_url with
                // the stored transaction id, or "0".
                val pageToVisit = storedTaskObjectFromConfirm.optString("pageToVisit", OfferUtil.replaceUrlPlaceholders(clickUrl, transactionId, networkId, dialog.requireContext()))

                "start working on task 3.3 offer. ${storedTaskObjectFromConfirm}".logg()
                val uri = Uri.parse(pageToVisit)
                "start working on task 4 ${pageToVisit}".logg()
                val intent = Intent("android.intent.action.VIEW", uri)
                "start working on task 5 ${uri}".logg()

                if (intent.resolveActivity(dialog.requireActivity().packageManager) != null) {
                    "start working on task 6 ${uri}".logg()
                    dialog.startActivity(intent)
                    "start working on task 7 ${uri}".logg()
                } else {
                    "start working on task 8 ${uri}".logg()
                    // When no activity resolves the intent, the start is still tried here, and its
                    // exception is only logged. The code then carries on to refresh the creator
                    // and dismiss.
                    try {
                        dialog.startActivity(intent)
                    } catch (ex: java.lang.Exception) {
                        "exception : FATAL : ${ex.message}".logg()
                    }
                }

                dialog.creatorFragment?.onResume()
                dialog.dismiss()
            } else {
                "start working on task 4 ${dialog.offer}".logg()
                val token = AccountUtil.getInstance().cachedToken
                val clickUrl = OfferUtil.getInstance().getClickUrl(offer)
                // The transaction id is the current Unix time in seconds, for example
                // 1234567890123 ms gives "1234567890".
                val transactionId = ((System.currentTimeMillis() / 1000).toString())
                offer.put("transactionId", transactionId)
                val pageToVisit = OfferUtil.replaceUrlPlaceholders(clickUrl, transactionId, networkId, dialog.requireContext())
                offer.put("pageToVisit", pageToVisit)
                offer.put("hideAfterClick", true)

                "start working on task 5${dialog.offer}".logg()
                // Saves the whole offer, including the three keys just added, so the stored-task
                // branch can find it by id later.
                OfferUtil.saveTask(dialog.offer.toString(), dialog.requireContext())

                "start working on task 6${dialog.offer}".logg()
                var idfa = ""
                // An advertising id is sent only when the offer's "idfa" field is 1; otherwise an
                // empty string is sent.
                if (offer.optInt("idfa", 0) == 1) {
                    idfa = RewardHelper.advertisingId
                    "IDFA is ${idfa}".logg()
                }

                // Asynchronous. The reply goes to serverHandler, and this branch neither dismisses
                // nor refreshes the creator.
                CallApiTask.start(dialog.tag, dialog.serverHandler, "micTadd", token, networkId, transactionId, offer.getString("id"), idfa, "${dialog.position}")

            }
        }catch (e: java.lang.Exception){
            dialog.tag.logg("cannot reach server to start the task. Error: ${e.message}")
            Toast.makeText(dialog.requireContext(), dialog.resources.getString(R.string.problem_try_again_later), Toast.LENGTH_LONG).show()
            dialog.dismiss()
        }

        dialog.tag.logg()


    }

    /**
     * Runs on the button in mode 1. If the offer names a package that is installed, that app is
     * launched; a null launch intent throws through !! into the catch. Otherwise a browser is
     * opened on the saved or rebuilt page. Success refreshes the creator and dismisses; any
     * exception shows the error toast and dismisses.
     */
    private fun onContinueClick(dialog: NewTaskDialog, view: View) {
        try {
            dialog.tag.logg()
            val offer = dialog.offer!!

            if (offer.has("package") && PackageChecker.getInstance().isPackageInstalled(dialog.activity, offer.getString("package"))) {
                "continue button  on task 3.2.2 offer has package installed ${offer.getString("package")}".logg()
                dialog.startActivity(dialog.activity?.packageManager?.getLaunchIntentForPackage(offer.getString("package"))!!)
            } else {
                "continue button  task 3.2.2 offer has no package or not installed.  Has: ${offer.has("package")}".logg()
                val clickUrl = offer.getString("click_url")
                val transactionId = offer.optString("transactionId", "1")
                val networkId = offer.optString("netId", "401")
                // Without a saved page, the URL comes from click_url with transactionId "1" and
                // netId "401" when those keys are absent.
                var pageToVisit = offer.optString("pageToVisit", OfferUtil.replaceUrlPlaceholders(clickUrl, transactionId, networkId, dialog.requireContext()))
                "continue button clicked 2: $pageToVisit".logg()
                // A "{" after the first character means placeholders are left, so they are
                // replaced again using the offer's own transactionId. get throws into the catch
                // when that key is missing. Only a URL containing "rewardtk" falls back to netId
                // "301"; all others fall back to "401".
                if (pageToVisit.indexOf("{") > 0) {
                    pageToVisit = if (pageToVisit.indexOf("adgate") > 0) {
                        val transactionId = offer.get("transactionId").toString()
                        val networkId = offer.optString("netId", "401")
                        OfferUtil.replaceUrlPlaceholders(pageToVisit, transactionId, networkId, dialog.requireContext())
                    }else {
                        if (pageToVisit.indexOf("rewardtk") > 0) {
                            val transactionId = offer.get("transactionId").toString()
                            val networkId = offer.optString("netId", "301")
                            OfferUtil.replaceUrlPlaceholders(pageToVisit, transactionId, networkId, dialog.requireContext())
                        }
                        else{
                            val transactionId = offer.get("transactionId").toString()
                            val networkId = offer.optString("netId", "401")
                            OfferUtil.replaceUrlPlaceholders(pageToVisit, transactionId, networkId, dialog.requireContext())
                        }
                    }
                }

                val uri = Uri.parse(pageToVisit)

                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = uri
                // Both branches start the activity, so a missing browser throws
                // ActivityNotFoundException into the catch.
                if (intent.resolveActivity(dialog.requireActivity().packageManager) != null) {
                    dialog.startActivity(intent)
                } else {
                    dialog.startActivity(intent)
                }

            }

            dialog.creatorFragment?.onResume()
            dialog.dismiss()
        }catch (e: java.lang.Exception){
            dialog.tag.logg("cannot open new browser to go to there: ${e.message}")
            Toast.makeText(dialog.requireContext(), dialog.resources.getString(R.string.problem_try_again_later), Toast.LENGTH_LONG).show()
            dialog.dismiss()
        }
    }

    /**
     * Wired only in mode 1 when the offer has a "completion" key.
     */
    private fun onCompletionClick(dialog: NewTaskDialog, view: View) {
        dialog.tag.logg("offer is ${dialog.offer}")
        dialog.showCompletionDialog(dialog.offer!!)
    }

    private fun onCancelClick(dialog: NewTaskDialog, view: View) {
        dialog.dismiss()
    }

    /**
     * Opens the terms dialog from the terms text at the bottom of the dialog.
     */
    private fun onTermsClick(dialog: NewTaskDialog, view: View) {
        val termsDialog = TaskTermsDialog()
        termsDialog.show(dialog.requireFragmentManager(), "New Aid")
    }

    /**
     * The order is: discard request, remove from the queue, then refresh the creator. The refresh
     * therefore sees the queue without this offer. A null offer throws and ends in the error toast.
     */
    fun discardTask(){
        try{
            val token = AccountUtil.getInstance().cachedToken
            // A missing netId or id is sent as "0".
            val networkId = offer!!.optString("netId", "0")
            val offerId = offer!!.optString("id", "0")
            // The server reply is not awaited. The task leaves the local queue and the dialog
            // closes whatever the server answers.
            CallApiTask.start(tag, serverHandler, "micTdiscard", token, networkId, offerId)
            "discard task request sent $offerId".logg()
            TaskQueue.instance.removeInProgressTask(offerId)
            creatorFragment?.updateInProgressTasks()
            Toast.makeText(requireContext(), resources.getString(R.string.taskdiscarded), Toast.LENGTH_LONG).show()
            dismiss()
        }catch (e: java.lang.Exception){
            "cannot discard task, exception: ${e.message}".logg()
            Toast.makeText(requireContext(), resources.getString(R.string.problem_try_again_later), Toast.LENGTH_LONG).show()
            dismiss()
        }
    }

    /**
     * Builds the dialog view from the offer. Each block sits in its own try, so a failure in one
     * leaves later blocks running with layout defaults. The buttons are wired last, according to
     * `mode`.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        FirebaseCrashlytics.getInstance().log(tag)
        // Adds three entries in a fixed order: blank, discard, report. A missing context makes the
        // last two the text "null".
        spinnerItems.add("")
        spinnerItems.add(context?.resources?.getString(R.string.discardtask).toString())
        spinnerItems.add(context?.resources?.getString(R.string.report_task).toString())

        serverHandler = ServerAPIDialogHandler(requireContext(), Looper.getMainLooper(), this)

        // AlertDialog.Builder needs the hosting activity, so a detached fragment throws here,
        // outside any try.
        val builder = activity?.let { AlertDialog.Builder(it) } ?: throw IllegalStateException("Activity cannot be null")
        var view = requireActivity().layoutInflater.inflate(R.layout.fragment_task_dialog, null)

        val ivOfferIcon = view.findViewById<ImageView>(R.id.ivOfferIcon)
        try {
            // Picasso loads the icon asynchronously. A null offer throws here and skips the rest
            // of this block, including the titleText and shortDescText assignments.
            Picasso.get().load(OfferUtil.getInstance().getIconUrl(offer!!)).into(ivOfferIcon)

            var tvOffercardName = view.findViewById<TextView>(R.id.tvOffercardName)
            titleText = tvOffercardName
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                tvOffercardName.setText(Html.fromHtml(OfferUtil.getInstance().getAnchor(offer!!),Html.FROM_HTML_MODE_COMPACT))
            } else {
                tvOffercardName.setText(Html.fromHtml(OfferUtil.getInstance().getAnchor(offer!!)))
            }

            shortDescText = view.findViewById<TextView>(R.id.tvOffercardShortDesc)
            shortDescText.setText(OfferUtil.getInstance().getRequirements(offer!!))

            descText = view.findViewById<TextView>(R.id.tvOffercardDesc)
            descText.setText(OfferUtil.getInstance().getDescription(offer!!) + OfferUtil.getInstance().getRequirements(offer!!))

            val tvCompletionChance = view.findViewById<TextView>(R.id.tvCompletionChance)
            val ivHighChance = view.findViewById<ImageView>(R.id.ivHighChance)

            // Any label containing "best", such as "bestseller", shows the high-chance badge. A
            // missing label reads as "" and hides both views, and GONE also frees the text's
            // space.
            if (offer!!.optString("label").toString().indexOf("best") >= 0){
                ivHighChance.visibility=View.VISIBLE
                tvCompletionChance.visibility= View.VISIBLE
            }else{
                ivHighChance.visibility=View.INVISIBLE
                tvCompletionChance.visibility= View.GONE
            }

        }catch(e:Exception) {
            "Picasso error or other errors ${e.message}".logg()
        }
        var tvWatchButtonCurrency = view.findViewById<TextView>(R.id.tvWatchButtonCurrency)
        tvWatchButtonCurrency.setText(AccountUtil.getInstance().pappaLabel)

        // Stays "0" if getRewardText fails, and is reused in the payout line. For example, reward
        // "150" gives "+150" here and "Payout: 150 " followed by the currency label below.
        var rewardPappa = "0"
        try {
            val tvRewardAmount = view.findViewById<TextView>(R.id.tvRewardAmount)
            rewardPappa = OfferUtil.getInstance().getRewardText(offer!!)
            tvRewardAmount.text = "+" + rewardPappa
        }catch(e:Exception) {
            "Picasso error ${e.message}".logg()
        }

        longDescText = view.findViewById<TextView>(R.id.tvLongDescription)

        try {
            // A null offer renders an empty description instead of throwing.
            var desc = if (offer != null) OfferUtil.getInstance().getDescription(offer!!) else ""
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                longDescText.setText(Html.fromHtml(desc, Html.FROM_HTML_MODE_COMPACT))
            } else {
                longDescText.setText(Html.fromHtml(desc))
            }


            longDescText.setOnLongClickListener(View.OnLongClickListener { view_ ->
                copyLongDescription(this, view_)
            })
        }catch (e: java.lang.Exception){
            "Copy Text error ${e.message}".logg()
        }


        try {
            requirementText = view.findViewById<TextView>(R.id.tvLongRequirement)
            requirementText.setText(OfferUtil.getInstance().getRequirements(offer!!))
        }catch (e: java.lang.Exception){
            "Copy Text error ${e.message}".logg()
        }

        var tvPayout = view.findViewById<TextView>(R.id.tvPayout)
        tvPayout.setText(resources.getString(R.string.payout) + ": " + rewardPappa + " " + AccountUtil.getInstance().pappaLabel)
        var tvCompletionCheck = view.findViewById<TextView>(R.id.tvCompletionCheck)
        var tvEachLevel = view.findViewById<TextView>(R.id.tvEachLevel)
        var llOfferCompletion = view.findViewById<LinearLayout>(R.id.llOfferCompletion)

        // The completion views start hidden. "completion" takes precedence over "continuous". A
        // continuous offer relabels the section to the per-level text and paints the card yellow.
        // With neither key, INVISIBLE keeps the section's space.
        llOfferCompletion.visibility = View.GONE
        tvCompletionCheck.visibility = View.GONE
        tvEachLevel.visibility = View.GONE

        try {
            if (offer != null && offer!!.has("completion")) {
                llOfferCompletion.visibility = View.VISIBLE
                tvCompletionCheck.visibility = View.VISIBLE
            } else if (offer != null && offer!!.has("continuous")) {
                llOfferCompletion.visibility = View.VISIBLE
                tvEachLevel.visibility = View.VISIBLE
                var tvCompletion = view.findViewById<TextView>(R.id.tvCompletion)
                tvCompletion.setText(resources.getString(R.string.each_level))
                var llOfferCardMain = view.findViewById<LinearLayout>(R.id.llOfferCardMain)
                llOfferCardMain.setBackgroundColor(resources.getColor(R.color.colorYellow))
            } else {
                llOfferCompletion.visibility = View.INVISIBLE
            }

            val clStartTaskButton = view.findViewById<ConstraintLayout>(R.id.clStartTaskButton)
            var tvStartTransactionText = view.findViewById<TextView>(R.id.tvStartTransactionText)

            var tvCancelText = view.findViewById<TextView>(R.id.tvCancelText)

            var categories = view.findViewById<TextView>(R.id.tvCategories)
            // An offer without a "cat" array gives null, so no categories are shown.
            var catar: JSONArray? = if(offer != null)offer!!.optJSONArray("cat") else null
            "FEAYSS offer: ${OfferUtil.getInstance().getAnchor(offer!!)} categories : $catar".logg()
            // Builds the category line from category ids. Ids that OffersManager cannot name are
            // skipped, and entries are joined with commas. For example, ids [3, 7] with only 3
            // known as "Games" described "Play" give " [Games] Play"; with both known it becomes "
            // [A] a, [B] b". When nothing is named, the label keeps its layout visibility.
            if (catar != null && catar.length() > 0) {
                val size = catar.length() - 1
                var catAll = ""
                for (i in 0..size) {
                    val catid = catar.getInt(i)
                    val catname = OffersManager.instance.getCategoryName(catid)
                    if (catname != null) {
                        val catdesc = OffersManager.instance.getCategoryDescription(catid)
                        if (catAll != "") {
                            catAll += ","
                        }
                        catAll += " [" + catname + "] " + catdesc
                    }
                }

                if (catAll != "") {
                    categories.setText(resources.getString(R.string.categories_) + catAll)
                    categories.visibility = View.VISIBLE
                }
            }


            languagesLayout = view.findViewById(R.id.llLanguages)
            // Cleared so the layout holds only the buttons created below.
            languagesLayout.removeAllViews()

            val translations = offer?.optJSONArray("translations")

            "here 2 ${offer}".logg()

            if (translations != null && translations.length() > 0){
                // The first button labeled "ENG" shows the offer's own texts and is selected
                // first. A translation whose "lang" matches the device language then takes over
                // the texts and the highlight. With no translations, the row is hidden and the
                // texts set above remain.
                val btnEng = createTranslationButton(offer!!, "ENG", true)
                languagesLayout.addView(btnEng)

                for (i in 0 until translations.length()){
                    val translationJSON = translations.getJSONObject(i)

                    val btn = createTranslationButton(translationJSON, translationJSON.optString("lang").uppercase(), false)
                    languagesLayout.addView(btn)
                }

            }else{
                languagesLayout.visibility = View.GONE
            }

            // Mode 4 opens the local web view at once while the dialog is built, and then falls
            // into the close-only branch below.
            if (mode != null && mode!! == 4){
                startActivity(LocalWebView.createIntent(requireActivity()))
            }

            val clCompleteTaskButton = view.findViewById<ConstraintLayout>(R.id.clCompleteTaskButton)
            // Mode 0 shows only start and "maybe later"; the completion button and the task
            // spinner are hidden.
            if (mode != null && mode!! == 0){
                clCompleteTaskButton.visibility = View.GONE
                tvStartTransactionText.setText(resources.getString(R.string.start_working_on_task))
                tvCancelText.setText(resources.getString(R.string.maybe_later))
                clStartTaskButton.setOnClickListener{
                    onStartTaskClick(this, it)
                }

                view.findViewById<Spinner>(ViewIds.taskSpinner).visibility = View.GONE

            }else{
                // Mode 1 gives the settings spinner, resting on its blank entry, and switches the
                // start button to continue.
                if (mode != null && mode!! == 1){
                    settingsSpinner = view.findViewById<Spinner>(R.id.spTaskSettings)
                    settingsSpinner?.adapter = createSpinnerAdapter()
                    settingsSpinner?.setSelection(0, false)

                    // The listener receives this dialog; discardTask and showReportDialog are
                    // public, so it can reach them.
                    settingsSpinner?.onItemSelectedListener = SettingsSelectionListener(this)

                    tvStartTransactionText.setText(resources.getString(R.string.continue_task))
                    tvCancelText.setText(resources.getString(R.string.close))
                    clStartTaskButton.setOnClickListener{
                        onContinueClick(this, it)
                    }


                    if (offer!!.has("completion")) {
                        clCompleteTaskButton.setOnClickListener {
                            onCompletionClick(this, it)
                        }
                    }else{
                        clCompleteTaskButton.visibility = View.GONE
                    }

                    "offer in type == 1 ${offer}".logg()
                    // When the status field is the string "5", the status label is shown; a
                    // missing status reads as "0".
                    if (offer!!.optString("status", "0") == "5"){
                        val tvTaskStatus = view.findViewById<TextView>(R.id.tvTaskStatus)
                        tvTaskStatus.visibility = View.VISIBLE
                    }
                }else{
                    tvCancelText.setText(resources.getString(R.string.close))
                    clStartTaskButton.visibility = View.GONE
                }
            }


        }catch (e:Exception) {
            "Copy Text error ${e.message}".logg()
        }

        // The cancel and terms handlers are wired outside the try above, so they work even if
        // offer-based setup failed.
        var clCancelButton = view.findViewById<ConstraintLayout>(R.id.clCancelButton)
        clCancelButton.setOnClickListener{
            onCancelClick(this,it)
        }

        val tvTermsAndConditions1 = view.findViewById<TextView>(R.id.tvTermsAndConditions1)
        val termsText = resources.getString(R.string.by_clicking_accept_terms)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tvTermsAndConditions1.setText(Html.fromHtml(termsText, Html.FROM_HTML_MODE_COMPACT))
        }else{
            tvTermsAndConditions1.setText(Html.fromHtml(termsText))
        }
        tvTermsAndConditions1.setOnClickListener{
            onTermsClick(this,it)
        }

        builder.setView(view)
        return builder.create()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Lets outside code close the dialog once dismissPending is set; it does nothing otherwise.
     */
    fun dismissIfPending(){
        if (dismissPending){
            dismiss()
        }
    }

    /**
     * Passes the offer, which may be null, to the report dialog. Failures such as a missing
     * fragment manager are only logged.
     */
    fun showReportDialog(){
        try{
            val reportDialog = NewReportDialog()
            reportDialog.setOfferData(offer)
            reportDialog.show(requireFragmentManager(), "New Aid")
        }catch (e: java.lang.Exception){
            "cannot create Report, exception: ${e.message}".logg()
        }
    }
}

/**
 * Extension on a nullable String, so a null receiver prints "null". The message follows after a
 * space; for example "abc".logg("x") logs "abc x" and "abc".logg() logs "abc ".
 */
private fun String?.logg(msg: String = "") {
    Log.d("CM_NewTaskDialog", "$this $msg")
}
