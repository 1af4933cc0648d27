package app.nickname

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Html
import android.text.InputType
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.ContentLoadingProgressBar
import androidx.fragment.app.Fragment
import com.ixmemex.coinbit.CoinBitApplication
import com.ixmemex.coinbit.R
import com.ixmemex.coinbit.features.CoinRepository
import com.ixmemex.coinbit.features.redeem.RedeemActivity
import com.ixmemex.coinbit.features.referral.ReferralActivity
import com.ixmemex.coinbit.features.rewardingreport.RewardingReportActivity
import com.ixmemex.coinbit.features.settings.SettingsPresenter
import com.ixmemex.coinbit.features.tutorial.TutorialActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.shobhitpuri.custombuttons.GoogleSignInButton
import views.ViewIds
import app.account.AccountUtil
import app.account.CallApiTask
import app.account.OfferUtil
import app.account.SettingsUtil
import app.format.IntentUtil
import app.referral.UserExistsDialog
import app.ui.BaseFragment
import app.ui.DashboardView
import app.ui.UpdateDialog
import earn.offers.OffersManager
import login.AccountSelectionDialogFragment
import ui.completedtasks.CompletedTaskFragment
import ads.AdManager
import ads.BannerAd
import currency.CurrencyPickerDialog
import prefs.PrefUtil
import country.CountryPickerDialog
import logging.Logger
import notifications.RewardNotificationService
import org.json.JSONObject
import org.json.JSONTokener
import java.util.Locale

/**
 * Settings screen that binds each row of fragment_settings to its action and shows the login
 * state, the latest redeem request and a banner ad. onCreateView loads strings, attaches the
 * presenter, builds the UI and installs the main-thread handler. Each onResume then calls
 * refreshView, which sends a "grr" request through CallApiTask. That reply, like the
 * "loginWithGoogle" reply started from onSignInResult, comes back through the same handler, which
 * rewrites the redeem panel or the login views.
 */
class SettingsFragment : BaseFragment(), DashboardView {

    companion object {

    }

    /**
     * Created in setupMessageHandler and passed to every CallApiTask.start call in this class.
     * Replies are routed by their "code" and "action" bundle strings. It stays null until
     * onCreateView has run, so refreshView must not send requests before that.
     */
    private var handler: Handler? = null
    /**
     * Assigned in initializeUI just before the first updateBannerView call. updateBannerView reads
     * it without a check, so that order must hold.
     */
    private lateinit var bannerLinearLayout: LinearLayout
    /**
     * These views are looked up once in initializeUI and kept so that the handler and
     * updateLoginState can change them later. The "-66" reply hides the two panels and rewrites
     * the user label and name.
     */
    private var redeemInfoLayout: ConstraintLayout? = null
    private var redeemPanelLayout: ConstraintLayout? = null
    private var loginStatusLayout: LinearLayout? = null
    private var errorButtonLayout: ConstraintLayout? = null
    private var userLabel: TextView? = null
    private var userNameView: TextView? = null
    private var existingRequestLayout : LinearLayout? = null
    /**
     * Read once in onCreateView. The handler builds the redeem-request note from these labels and
     * force-unwraps several of them, so they must be loaded before any reply arrives. That holds
     * because the handler is installed later in the same call.
     */
    var redeemOnDateLabel : String? = null
    var requestIdLabel : String? = null
    var requestAmountLabel : String? = null
    var transferToLabel : String? = null
    var statusLabel : String? = null
    var underInvestigationText : String? = null
    var transferDoneText : String? = null
    var receivedText : String? = null
    var waitFinalizeText : String? = null
    var approvedWorkingText : String? = null
    var informationNeededText : String? = null
    var accountSuspendedText : String? = null
    var contactSupportText : String? = null
    /**
     * These fill the max-offer dialog, the daily-bonus toggle text, the logged-out name and the
     * report toast. Most are force-unwrapped where they are used.
     */
    private var setMaxOfferTitle : String? = null
    private var maxOfferMessage : String? = null
    private var saveLabel : String? = null
    private var cancelLabel : String? = null
    private var boxFullText : String? = null
    private var boxEmptyText : String? = null
    private var notLoggedInText : String? = null
    private var reportAlreadySentText : String? = null

    // Private values
    private var requestCode = 123

    /**
     * Registered when the fragment is constructed. The Activity Result API requires registration
     * before the fragment is created, so this cannot move into a click handler. Every result goes
     * to onSignInResult.
     */
    private val signInLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        onSignInResult(result)
    }

    /**
     * Built on first use, which is presenter.attachView in onCreateView. The presenter is created
     * with this repository.
     */
    private val coinRepo : CoinRepository by lazy { CoinRepository(CoinBitApplication.instance) }
    private val presenter: SettingsPresenter by lazy {SettingsPresenter(coinRepo) }

    private var bannerAd: BannerAd? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // The string fields are read before initializeUI runs, because it writes boxEmptyText or
        // boxFullText and notLoggedInText into views.
        val view = inflater.inflate(R.layout.fragment_settings, container, false)

        redeemOnDateLabel = getResources().getString(R.string.you_requested_redeem_on_date)
        requestIdLabel  = getResources().getString(R.string.request_id)
        requestAmountLabel = getResources().getString(R.string.request_amount)
        transferToLabel = getResources().getString(R.string.transfer_to_)
        statusLabel = getResources().getString(R.string.status)
        underInvestigationText = getResources().getString(R.string.redeem_request_under_investigation)
        transferDoneText = getResources().getString(R.string.transfer_done_check)
        receivedText = getResources().getString(R.string.redeem_request_received)
        waitFinalizeText = getResources().getString(R.string.redeem_requested_wait_finalize)
        approvedWorkingText = getResources().getString(R.string.redeem_request_approved_working)
        informationNeededText = getResources().getString(R.string.information_needed)
        accountSuspendedText = getResources().getString(R.string.account_suspended)
        contactSupportText = getResources().getString(R.string.please_contact_support_for_info)
        setMaxOfferTitle = getResources().getString(R.string.set_max_offer_count)
        maxOfferMessage = getResources().getString(R.string.please_enter_maximum_offer_count)
        saveLabel = getResources().getString(R.string.save)
        cancelLabel = getResources().getString(R.string.cancel)
        boxFullText = getResources().getString(R.string.box_full)
        boxEmptyText = getResources().getString(R.string.box_empty)
        notLoggedInText = getResources().getString(R.string.not_logged_in_yet)
        reportAlreadySentText = getResources().getString(R.string.report_already_sent)

        // Cleared here and again in onResume.
        AccountUtil.getInstance().setPaused(false)

        val toolbar = view.findViewById<Toolbar>(ViewIds.toolbar)

        // The host must be an AppCompatActivity, or the cast on the next line throws.
        toolbar?.title = getString(R.string.settings)
        (activity as AppCompatActivity).setSupportActionBar(toolbar)

        // The presenter gets this fragment as its view and is added as a lifecycle observer, so it
        // receives this fragment's lifecycle events.
        presenter.attachView(this)
        lifecycle.addObserver(presenter)

        // The banner is created before initializeUI so that the updateBannerView call inside it
        // can place an ad that is already loaded.
        bannerAd = AdManager.instance.createBannerAd(this)

        initializeUI(view)

        val log = FirebaseCrashlytics.getInstance()
        log.log(TAG)

        // The handler has to exist before onResume, because refreshView passes it to CallApiTask.
        setupMessageHandler(view)
        rewardNotificationService = RewardNotificationService(this)

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The error shows as a long snackbar on the activity's content root. It is skipped when the
     * fragment is detached, since requireActivity would throw then.
     */
    override fun onNetworkError(error: String) {
        if (activity != null) {
            Snackbar.make(requireActivity().findViewById(android.R.id.content), error, Snackbar.LENGTH_LONG).show()
        }
    }

    /**
     * This undoes onCoinListRefreshClicked: the refresh icon comes back and the spinner is
     * removed. requireView throws if it is called after the view is destroyed.
     */
    fun onCoinListRefreshed() {
        requireView().findViewById<ImageView>(ViewIds.ivRefreshCoins).visibility = View.VISIBLE
        requireView().findViewById<ContentLoadingProgressBar>(ViewIds.pbRefreshCoins).visibility = View.GONE
    }

    /**
     * This undoes onExchangeListRefreshClicked in the same way for the exchange row.
     */
    fun onExchangeListRefreshed() {
        requireView().findViewById<ImageView>(ViewIds.ivRefreshExchanges).visibility = View.VISIBLE
        requireView().findViewById<ContentLoadingProgressBar>(ViewIds.pbRefreshExchanges).visibility = View.GONE
    }

    private fun initializeUI(view: View) {
        // Falls back to "N/A" and "USD" when nothing has been stored yet. The country key holds
        // the display name that the country picker saves.
        val defaultCountry: String = PrefUtil.getString(requireContext(), "DefaultCountry", "N/A")
        val defaultCurrency: String = PrefUtil.getString(requireContext(), "DefaultCurrency", "USD")
        bannerLinearLayout = view.findViewById<LinearLayout>(ViewIds.llbannerAd)

        updateBannerView()
        errorButtonLayout = view.findViewById<ConstraintLayout>(ViewIds.clErrorButton)

        // A login time of 0 hides the sign-in button and its label, and no click listener is set
        // on them. Any other value shows both and routes clicks to onGoogleSignInClicked.
        if (AccountUtil.getInstance().getGoogleLoginTime() == 0) {
            view.findViewById<GoogleSignInButton>(ViewIds.btnGoogleSignIn).visibility = View.GONE
            view.findViewById<TextView>(ViewIds.tvGoogleSignIn).visibility = View.GONE
        } else {
            view.findViewById<GoogleSignInButton>(ViewIds.btnGoogleSignIn).visibility = View.VISIBLE
            view.findViewById<TextView>(ViewIds.tvGoogleSignIn).visibility = View.VISIBLE
            view.findViewById<GoogleSignInButton>(ViewIds.btnGoogleSignIn).setOnClickListener {
                onGoogleSignInClicked(it)
            }
        }

        view.findViewById<ConstraintLayout>(ViewIds.clNewAccount).setOnClickListener {
            onAidClicked(it)
        }

        view.findViewById<ConstraintLayout>(ViewIds.clTutorial).setOnClickListener {
            onTutorialClicked(it)
        }

        // The rewarding-report row shows only while getExtraReward1 is 0. onRewardingReportClicked
        // checks the same value again at click time.
        if (AccountUtil.getInstance().getExtraReward1() == 0 ) {
            view.findViewById<ConstraintLayout>(ViewIds.clRewardingReport).visibility = View.VISIBLE
        }else{
            view.findViewById<ConstraintLayout>(ViewIds.clRewardingReport).visibility = View.GONE
        }

        view.findViewById<ConstraintLayout>(ViewIds.clRedeem).setOnClickListener {
            onRedeemOrAidClicked(it)
        }
        // The redeem row starts INVISIBLE, which keeps its space in the layout. Only a "grr" reply
        // with an empty redeemRequests array makes it visible.
        view.findViewById<ConstraintLayout>(ViewIds.clRedeem).visibility = View.INVISIBLE;

        view.findViewById<TextView>(ViewIds.tvCountry).text = defaultCountry
        view.findViewById<TextView>(ViewIds.tvCurrency).text = defaultCurrency

        view.findViewById<TextView>(ViewIds.tvHideDailyBonus).setOnClickListener {
            onDailyBonusToggled(view, it)
        }

        // The label follows the stored flag: 0 shows boxEmptyText and any other value shows
        // boxFullText. onDailyBonusToggled keeps the two in step.
        if (SettingsUtil.hideDailyBonusCompleted == 0 ) {
            view.findViewById<TextView>(ViewIds.tvHideDailyBonus).setText(boxEmptyText)
        }else{
            view.findViewById<TextView>(ViewIds.tvHideDailyBonus).setText(boxFullText)
        }

        view.findViewById<ConstraintLayout>(ViewIds.clReferral).setOnClickListener {
            onReferralClicked(it)
        }

        view.findViewById<TextView>(ViewIds.tvRewardingReport).setOnClickListener {
            onRewardingReportClicked(view, it)
        }

        view.findViewById<ConstraintLayout>(ViewIds.clLobstrRedeem).setOnClickListener {
            onRedeemClicked(it)
        }

        // The label and its value both open the same max-offer dialog.
        view.findViewById<TextView>(ViewIds.tvMaxOffers).setOnClickListener{
            onMaxOffersClicked(it)
        }

        view.findViewById<TextView>(ViewIds.tvMaxOffersValue).setOnClickListener{
            onMaxOffersLinkClicked(it)
        }

        redeemInfoLayout = view.findViewById<ConstraintLayout>(ViewIds.clRedeemInfo)
        redeemPanelLayout = view.findViewById<ConstraintLayout>(ViewIds.clCompletedTasks)
        userLabel = view.findViewById<TextView>(ViewIds.tvUserLabel)
        userNameView = view.findViewById<TextView>(ViewIds.tvUserName)

        loginStatusLayout = view.findViewById<LinearLayout>(ViewIds.llLoginStatus)

        view.findViewById<ConstraintLayout>(ViewIds.clFaq).setOnClickListener {
            onFaqClicked(it)
        }

        view.findViewById<ConstraintLayout>(ViewIds.clCompletedTasks).setOnClickListener {
            onCompletedTasksClicked(it)
        }

        view.findViewById<ConstraintLayout>(ViewIds.clCurrency).setOnClickListener {
            onCurrencyPickerClicked(it)
        }

        view.findViewById<ConstraintLayout>(ViewIds.clCountry).setOnClickListener {
            onCountryPickerClicked(it)
        }

        view.findViewById<ConstraintLayout>(ViewIds.clRefreshCoins).setOnClickListener {
            // The currency is read again from preferences at click time, not taken from
            // defaultCurrency above, so a choice made later in the currency picker is used.
            onCoinListRefreshClicked(PrefUtil.getString(requireContext(), "DefaultCurrency", "USD"), view, it)
        }

        view.findViewById<ConstraintLayout>(ViewIds.clRefreshExchanges).setOnClickListener {
            onExchangeListRefreshClicked(view, it)
        }

        view.findViewById<ConstraintLayout>(ViewIds.clInvite).setOnClickListener {
            onInviteClicked(it)
        }

        view.findViewById<ConstraintLayout>(ViewIds.clRate).setOnClickListener {
            onRateClicked(it)
        }

        view.findViewById<ConstraintLayout>(ViewIds.clFeedback).setOnClickListener {
            onFeedbackClicked(it)
        }

        view.findViewById<ConstraintLayout>(ViewIds.clPrivacy).setOnClickListener {
            onPrivacyClicked(it)
        }

        view.findViewById<ConstraintLayout>(ViewIds.clTerms).setOnClickListener {
            onTermsClicked(it)
        }

        // On the production server the version label is plain. Otherwise it gets a "(T)" suffix,
        // and the version and tvYoutubeAuth views open the debug sign-in and authorization flows.
        if (CallApiTask.useProdServer) {
            view.findViewById<TextView>(ViewIds.tvVersion).setText("1.3.1.5")
        } else {
            view.findViewById<TextView>(ViewIds.tvVersion).setText("1.3.1.5 (T)")
            view.findViewById<TextView>(ViewIds.tvVersion).setOnClickListener  {
                onDebugGoogleSignInClicked(it)
            }
            view.findViewById<TextView>(ViewIds.tvYoutubeAuth).setOnClickListener  {
                onDebugYoutubeAuthClicked(it)
            }
        }

        // The existing-request block stays hidden and the name shows notLoggedInText until
        // updateLoginState and the "grr" reply change them.
        existingRequestLayout = view.findViewById<View>(R.id.llExistingRequest) as LinearLayout
        existingRequestLayout?.visibility = View.GONE
        userNameView?.setText(notLoggedInText)

        view.findViewById<ConstraintLayout>(ViewIds.clAttribution).setOnClickListener {
            onAttributionClicked(it)
        }

        view.findViewById<ConstraintLayout>(ViewIds.clCryptoCompare).setOnClickListener {
            onCryptoCompareClicked(it)
        }

        view.findViewById<ConstraintLayout>(ViewIds.clCoinGecko).setOnClickListener {
            onCoinGeckoClicked(it)
        }

        view.findViewById<ConstraintLayout>(ViewIds.clCryptoPanic).setOnClickListener {
            onCryptoPanicClicked(it)
        }

    }

    /**
     * This and the three handlers below each open a URL taken from a string resource through
     * IntentUtil.openUrl. The clicked view is not used.
     */
    private fun onAttributionClicked(it: View?) {
        val link = getString(R.string.attributionUrl)
        IntentUtil.openUrl(link, requireContext())
    }

    private fun onCryptoCompareClicked(it: View?) {
        val link = getString(R.string.crypto_compare_url)
        IntentUtil.openUrl(link, requireContext())
    }

    private fun onCoinGeckoClicked(it: View?) {
        val link = getString(R.string.coin_gecko_url)
        IntentUtil.openUrl(link, requireContext())
    }

    private fun onCryptoPanicClicked(it: View?) {
        val link = getString(R.string.crypto_panic_url)
        IntentUtil.openUrl(link, requireContext())
    }

    /**
     * A banner is created only when none exists and isBannerDefault is true. A banner that has not
     * loaded is destroyed, but the field keeps its reference. A loaded banner is placed through
     * updateBannerView.
     */
    private fun updateBannerAdElements() {
        if (bannerAd == null && AccountUtil.getInstance().isBannerDefault()) {
            bannerAd = AdManager.instance.createBannerAd(this)
        }

        bannerAd?.let {
            if (!it.isLoaded()) {
                bannerAd?.destroy()
            }
        }

        bannerAd?.let {
            if (it.isLoaded()) {
                updateBannerView()
            }
        }
    }

    /**
     * A logged-in user who is not VIP goes to RedeemActivity. Any other user gets the account
     * selection dialog instead. Exceptions from starting the activity are only printed.
     */
    private fun onRedeemOrAidClicked(it: View?) {
        if (AccountUtil.getInstance().isLoggedIn(getContext()) && !AccountUtil.getInstance().isVipUser(requireContext())) {
            try {
                startActivity(RedeemActivity.createIntent(requireActivity()))
            } catch (e : Exception) {
                e.printStackTrace()
            }
        } else {
            val accountSelectionDialogFragment = AccountSelectionDialogFragment()
            accountSelectionDialogFragment.setCreatorFragment(this)
            // The "New Aid" tag is also used by onAidClicked and by the user-exists dialog in the
            // handler.
            accountSelectionDialogFragment.show(requireFragmentManager(), "New Aid")
        }
    }

    /**
     * Shows the account selection dialog whatever the login state, with this fragment set as its
     * creator.
     */
    private fun onAidClicked(it: View?) {
        val accountSelectionDialogFragment = AccountSelectionDialogFragment()
        accountSelectionDialogFragment.setCreatorFragment(this)
        accountSelectionDialogFragment.show(requireFragmentManager(), "New Aid")
    }

    private fun onTutorialClicked(it: View?) {
        startActivity(TutorialActivity.buildLaunchIntent(requireContext()))
    }

    private fun onCompletedTasksClicked(it: View?) {
        // An existing CompletedTaskFragment is reused by its tag, so repeated taps do not build
        // new instances. It replaces containerLayout and the change goes on the back stack under
        // "FRAGMENT_HOME".
        val existingFragment = requireActivity().supportFragmentManager.findFragmentByTag("CM_CompletedTaskF")
        val fragment: Fragment = existingFragment ?: CompletedTaskFragment()
        requireActivity().supportFragmentManager.beginTransaction()
            .replace(R.id.containerLayout, fragment, "CM_CompletedTaskF")
            .setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
            .addToBackStack("FRAGMENT_HOME")
            .commit()
    }

    private fun onInviteClicked(it: View?) {
        IntentUtil.inviteFriends(requireContext())
    }

    private fun onRateClicked(it: View?) {
        IntentUtil.rateApp(requireContext())
    }

    private fun onGoogleSignInClicked(it: View?) {

        // Sign-in asks for the email, the userinfo.email scope and a server auth code. The second
        // argument to requestServerAuthCode asks for a code that can be exchanged for a refresh
        // token. The account comes back through signInLauncher to onSignInResult.
        val oauthScope = Scope("https://www.googleapis.com/auth/userinfo.email")
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestScopes(oauthScope)
            .requestServerAuthCode("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com", true)
            .build()

        val googleSignInClient: GoogleSignInClient =
            GoogleSignIn.getClient(requireActivity(), gso);

        val signInIntent: Intent = googleSignInClient.getSignInIntent();
        signInLauncher.launch(signInIntent)
    }

    /**
     * Opens an email draft to the feedback address. The subject comes from a string resource and
     * the body starts with a localized greeting and a newline.
     */
    private fun onFeedbackClicked(view: View?) {
        IntentUtil.sendEmail(
            requireContext(),
            getString(R.string.email_address), getString(R.string.feedback_coinbit),
            resources.getString(R.string.hello) + ", \n"
        )
    }

    private fun onPrivacyClicked(view: View?) {
        val link = getString(R.string.privacyPolicyUrl)
        IntentUtil.openUrl(link, requireContext())
    }

    private fun onTermsClicked(view: View?) {
        val link = getString(R.string.termsUrl)
        IntentUtil.openUrl(link, requireContext())
    }

    private fun onFaqClicked(view: View?) {
        val link = getString(R.string.faqUrl)
        IntentUtil.openUrl(link, requireContext())
    }

    private fun onMaxOffersClicked(view: View?) {
        showMaxOffersDialog(requireContext())
    }

    private fun onMaxOffersLinkClicked(view: View?) {
        showMaxOffersDialog(requireContext())
    }

    /**
     * Flips the flag between 0 and 1. Any nonzero value becomes 0. For example, 0 becomes 1 and
     * the label shows boxFullText. The new value is then saved under the same key name.
     */
    private fun onDailyBonusToggled(inflatedView: View, view: View?) {

        if ( SettingsUtil.hideDailyBonusCompleted == 0) {
            SettingsUtil.hideDailyBonusCompleted = 1

            inflatedView.findViewById<TextView>(ViewIds.tvHideDailyBonus).setText(boxFullText)
        }else{
            SettingsUtil.hideDailyBonusCompleted = 0
            inflatedView.findViewById<TextView>(ViewIds.tvHideDailyBonus).setText(boxEmptyText)
        }

        SettingsUtil.getInstance()
            .setIntSetting(requireContext(), "hideDailyBonusCompleted", SettingsUtil.hideDailyBonusCompleted)
    }

    private fun onReferralClicked(it: View?) {
        startActivity(ReferralActivity.createIntent(requireActivity()))
    }

    /**
     * While getExtraReward1 is 0, the report activity opens. Otherwise the row is hidden on the
     * spot and a toast says the report was already sent.
     */
    private fun onRewardingReportClicked(inflatedView: View, view: View?) {

        if (AccountUtil.getInstance().getExtraReward1() == 0) {
            startActivity(RewardingReportActivity.createIntent(requireContext()))
        } else {
            inflatedView.findViewById<ConstraintLayout>(ViewIds.clRewardingReport).visibility = View.GONE
            Toast.makeText(getContext(), reportAlreadySentText, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Unlike onRedeemOrAidClicked, this starts RedeemActivity with no login check. The
     * clLobstrRedeem row it serves is made visible by the handler.
     */
    private fun onRedeemClicked(it: View?) {
        try {
            startActivity(RedeemActivity.createIntent(requireActivity()))
        } catch (e : Exception) {
            e.printStackTrace()
        }

    }

    private fun onCountryPickerClicked(it: View?) {
        openCountryPicker()
    }

    private fun onCurrencyPickerClicked(it: View?) {
        openCurrencyPicker()
    }


    /**
     * On selection, the listener stores the code and closes the picker. It reads the code back
     * from preferences, shows it, and asks the presenter to reload coins in that currency. If
     * there is no fragment manager, nothing is shown.
     */
    private fun openCurrencyPicker() {
        val picker = CurrencyPickerDialog.newInstance(getString(R.string.select_currency))

        picker.setListener { name, code, symbol, _ ->
            Logger.log("Currency code selected $name,$code")
            PrefUtil.putString(requireContext(), "DefaultCurrency", code)
            picker.dismiss()
            val defaultCurrency: String = PrefUtil.getString(requireContext(), "DefaultCurrency", "USD")
            requireView().findViewById<TextView>(ViewIds.tvCurrency).text = defaultCurrency
            presenter.refreshCoinList(defaultCurrency);
        }

        val fm = fragmentManager
        fm?.let { picker.show(it, "CURRENCY_PICKER") }
    }

    private fun openCountryPicker() {

        val picker = CountryPickerDialog.newInstance(getString(R.string.select_country))
        picker.setListener { name, code, dialCode, _ ->
            try {
                Logger.log("Country  selected $name,$code")
                // The display name is kept for the label and the code is kept separately. The code
                // is lowercased with the root locale, whatever the device's, before it goes to
                // setCountry.
                PrefUtil.putString(requireContext(), "DefaultCountry", name)
                PrefUtil.putString(requireContext(), "DefaultCountryCode", code)
                picker.dismiss()
                val defaultCountry: String = PrefUtil.getString(requireContext(), "DefaultCountry", "N/A")
                // updateCountry receives the lowercased code and 1. Any exception in this block is
                // swallowed, so the steps after the failure are skipped and the label may keep the
                // old country.
                AccountUtil.getInstance().updateCountry(code.lowercase(Locale.ROOT), 1);
                requireView().findViewById<TextView>(ViewIds.tvCountry).text = defaultCountry
            } catch (exception : Exception) {
            }
        }
        val fm = fragmentManager
        fm?.let { picker.show(it, "COUNTRY_PICKER") }

    }

    /**
     * The icon becomes INVISIBLE so the row keeps its size while the spinner runs. The presenter's
     * callback, onExchangeListRefreshed, restores both views.
     */
    private fun onExchangeListRefreshClicked(inflatedView: View, view: View?) {
        presenter.refreshExchangeList()
        inflatedView.findViewById<ImageView>(ViewIds.ivRefreshExchanges).visibility = View.INVISIBLE
        inflatedView.findViewById<ContentLoadingProgressBar>(ViewIds.pbRefreshExchanges).visibility = View.VISIBLE
    }

    private fun onCoinListRefreshClicked(
        defaultCurrency: String,
        inflatedView: View,
        view: View?
    ) {
        // The refresh uses the currency that was passed in, which the click listener read from
        // preferences at tap time.
        presenter.refreshCoinList(defaultCurrency)
        inflatedView.findViewById<ImageView>(ViewIds.ivRefreshCoins).visibility = View.INVISIBLE
        inflatedView.findViewById<ContentLoadingProgressBar>(ViewIds.pbRefreshCoins).visibility = View.VISIBLE
    }

    /**
     * A logged-in non-VIP user sees the label with a colon and the name. A nick N with username U
     * shows as "N (U)", and an empty nick shows only U. Everyone else sees the not-logged-in
     * label, a hidden name and the login status panel. Any exception leaves the views part-way
     * updated.
     */
    private fun updateLoginState() {
        try {
            if (AccountUtil.getInstance().isLoggedIn(getContext()) == true
                && !AccountUtil.getInstance().isVipUser(requireContext())
            ) {
                userLabel?.setText(resources.getString(R.string.logged_in_user) + ":");
                userNameView?.setVisibility(View.VISIBLE)
                val nick = AccountUtil.getInstance().readString(requireContext(),"nick")
                if (nick != "") {
                    userNameView?.setText(nick + " (" + AccountUtil.getInstance().readUsername(requireContext()) + ")")
                } else {
                    userNameView?.setText(AccountUtil.getInstance().readUsername(requireContext()))
                }
                loginStatusLayout?.setVisibility(View.GONE)
            } else {
                userLabel?.setText(resources.getString(R.string.not_logged_in_yet));
                userNameView?.setVisibility(View.INVISIBLE)
                loginStatusLayout?.setVisibility(View.VISIBLE)
            }
        } catch (exception : Exception) {

        }
    }

    /**
     * The handler runs on the main looper, so replies from CallApiTask may touch views directly.
     * The view captured here is the one inflated in onCreateView. A code starting with "1" is
     * handled by action, "-66" marks a suspended account, and "-2" and all other codes change
     * nothing.
     */
    private fun setupMessageHandler(view: View) {
        val mainLooper: Looper = Looper.getMainLooper()
        handler = object : Handler(mainLooper) {
            override fun handleMessage(message: Message) {
                val data = message.data
                val code = data.getString("code");
                val action = data.getString("action");

                if (code.startsWith("1")) {
                    if (action == "grr") {
                        val answer = data.getString("data");
                        val answerObj = JSONTokener(answer).nextValue() as JSONObject
                        // Only the first redeem request is shown. An empty array shows the redeem
                        // row and hides the existing-request block.
                        val jsonArr = answerObj.getJSONArray("redeemRequests")
                        if (jsonArr.length() == 0) {
                            view.findViewById<ConstraintLayout>(ViewIds.clRedeem).visibility = View.VISIBLE
                            existingRequestLayout?.visibility = View.GONE

                        }else {
                            view.findViewById<ConstraintLayout>(ViewIds.clRedeem).visibility = View.INVISIBLE

                            var customerNote : String
                            val innerObj = jsonArr.getJSONObject(0)
                            if (innerObj == null) {
                                customerNote = waitFinalizeText!!
                                val infoText = view.findViewById<TextView>(ViewIds.tvRedeemInfo)
                                infoText.text = customerNote

                            } else {
                                existingRequestLayout?.visibility = View.VISIBLE
                                var status =""
                                val statusInt = innerObj.getInt("status")
                                // Statuses are checked in this order: 1 received; 2 or 30–39 under
                                // investigation; 3 or 40–49 approved; 50–59 green done text; 4 red
                                // information needed; 20 the server message in red; 21 the server
                                // message as is; anything else a red support notice. For example,
                                // 35 gives the investigation text and 52 gives the green done
                                // text.
                                if (statusInt == 1) {
                                    status = receivedText!!
                                } else if (statusInt == 2 || (statusInt in 30..39)) {
                                    status = underInvestigationText!!
                                } else if (statusInt ==  3 || (statusInt in 40..49)) {
                                    status = approvedWorkingText!!
                                } else if (statusInt in 50 ..59) {
                                    status = "<font color=\"#00ff00\">$transferDoneText</font>"
                                } else if (statusInt == 4) {
                                    status = "<p style=\"color:red\"><font color=\"#ff0000\">$informationNeededText</font></p>"
                                } else if (statusInt == 20) {
                                    status = "<p style=\"color:red\"><font color=\"#ff0000\">" + innerObj.getString("message") + "</font></p>"
                                } else if (statusInt == 21) {
                                    status = innerObj.getString("message")
                                } else {
                                    status = "<p style=\"color:red\"><font color=\"#ff0000\">There is a problem with the request, please contact support at support@company.example</font></p>";
                                }

                                var methodName = ""
                                // transferType is compared as a string. Ids 2 and 8 map to one
                                // name, 4 and 9 to another, and 5 and 7 to a third. Any id not
                                // listed shows "-".
                                val transferTypeId = innerObj.getString("transferType")
                                if (transferTypeId == "2") {
                                    methodName = "Paypal";
                                } else if (transferTypeId == "3") {
                                    methodName = "Cryptocoin Network";
                                } else if (transferTypeId == "4") {
                                    methodName = "BNB Smart Chain Network"
                                } else if (transferTypeId == "5" || transferTypeId == "7") {
                                    methodName = "OKX (OKC-SHIB) Network"
                                } else if (transferTypeId == "8") {
                                    methodName = "Paypal"
                                } else if (transferTypeId == "9") {
                                    methodName = "BNB Smart Chain Network"
                                } else if (transferTypeId == "10") {
                                    methodName = "Venmo"
                                } else if (transferTypeId == "11") {
                                    methodName = "Lobstr & MoneyGram"
                                }else {
                                    methodName = "-";
                                }


                                // Only a completed request (status 50–59) of transfer type "11"
                                // shows the clLobstrRedeem row. In every other case the row keeps
                                // its current visibility. Here the fragment's current view is
                                // used, which may be null.
                                if ( transferTypeId == "11") {
                                    if (statusInt in 50..59) {
                                        this@SettingsFragment.view?.findViewById<ConstraintLayout>(ViewIds.clLobstrRedeem)?.visibility = View.VISIBLE
                                    }
                                }

                                // The note is HTML: lines are split with <br>, and status may
                                // carry font or paragraph tags. For example: "<date label>
                                // 2024-01-01<br>" followed by the id, amount, method and status
                                // lines.
                                customerNote = redeemOnDateLabel + " " + innerObj.getString("requestDate") + "<br>\n" +
                                        requestIdLabel + ": " + innerObj.getString("id") + "<br>\n" +
                                        requestAmountLabel + ": " + innerObj.getString("amount") + "<br>\n" +
                                        transferToLabel + " " +  methodName + "<br>\n" +
                                        statusLabel + ": " + status;

                                val infoText = view.findViewById<TextView>(ViewIds.tvRedeemInfo)

                                // FROM_HTML_MODE_COMPACT needs API 24 (N). Older devices use the
                                // one-argument form.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    infoText.setText(Html.fromHtml(customerNote, Html.FROM_HTML_MODE_COMPACT));
                                } else {
                                    infoText.text = Html.fromHtml(customerNote);
                                }
                                // Lets any links in the rendered note respond to taps.
                                infoText.movementMethod = LinkMovementMethod.getInstance()
                            }



                            // Reached for any non-empty redeemRequests array, after one of the two
                            // branches above has filled the text.
                            view.findViewById<TextView>(ViewIds.tvRedeemInfo).visibility = View.VISIBLE
                        }
                    } else if (action == "loginWithGoogle") {
                        // Missing fields fall back to the opt defaults. A missing "res" becomes
                        // -9, which matches no branch, so nothing happens. res 1 saves the
                        // returned token, res 2 keeps the cached token, and res 3 asks through
                        // UserExistsDialog.
                        val answer = data.getString("data");
                        val answerObj = JSONTokener(answer).nextValue() as JSONObject;
                        val token = answerObj.optString("token", "");
                        val res = answerObj.optInt("res", -9);
                        val e = answerObj.optString("e", "");
                        val d = answerObj.optString("d", "");
                        val isPappa = answerObj.optInt("isPappa", 0);
                        val amount = answerObj.optDouble("b", 0.0);
                        if (res == 1) {
                            // The "e" and "d" fields, isPappa, the shared user id and 1 are passed
                            // to saveLoginUser. updateLoginState then redraws the label from the
                            // saved data.
                            AccountUtil.getInstance().saveLoginUser(
                                view.context,
                                e, token, AccountUtil.getSharedUserId(), d, isPappa, 1
                            )
                            updateLoginState();
                        } else if (res == 2) {
                            val lastToken = AccountUtil.getInstance().getCachedToken()
                            AccountUtil.getInstance().saveLoginUser(
                                view.context,
                                e, lastToken, AccountUtil.getSharedUserId(), d, isPappa, 1
                            )
                            updateLoginState();
                        } else if (res == 3) {
                            val userExistsDialog = UserExistsDialog()
                            userExistsDialog.setListener(this@SettingsFragment) // set listener
                            userExistsDialog.setUserJson(answer)
                            // The dialog gets the raw reply JSON and the "b" amount formatted by
                            // OfferUtil. This fragment is its listener.
                            userExistsDialog.setAmount(OfferUtil.getInstance().formatAmount(amount))
                            // Once the fragment is gone there is no manager to show it in.
                            fragmentManager?.let { userExistsDialog.show(it, "New Aid") }
                        }
                    } else {
                    }
                } else if (code.startsWith("-2")) {
                } else if (code.startsWith("-66")) {
                    // Account suspended
                    redeemInfoLayout?.setVisibility(View.GONE)
                    redeemPanelLayout?.setVisibility(View.GONE)

                    // The status label and the suspended text take the place of the user label and
                    // name. Taps on the error button then show the contact-support toast.
                    userLabel?.setText(statusLabel!!);
                    userNameView?.setText(
                        accountSuspendedText!!
                    );

                    errorButtonLayout?.setOnClickListener {
                        Toast.makeText(getContext(), contactSupportText!!, Toast.LENGTH_LONG).show()
                    }
                } else {

                }
            }

        }




    }

    private fun onDebugGoogleSignInClicked(it: View?) {
        // The debug sign-in asks only for the email, with no extra scope and no server auth code.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build()

        val googleSignInClient: GoogleSignInClient =
            GoogleSignIn.getClient(requireActivity(), gso);

        val signInIntent: Intent = googleSignInClient.getSignInIntent();
        resultLauncher.launch(signInIntent)
    }

    private fun onDebugYoutubeAuthClicked(it: View?) {
        // Builds an authorization URL for a read-only scope with response_type=code and a
        // 78-character code_challenge from OfferUtil.randomString. It is opened as an ACTION_VIEW
        // intent.
        var pageToVisit = "https://accounts.google.com/o/oauth2/v2/auth?" +
                "scope=https%3A%2F%2Fwww.googleapis.com%2Fauth%2Fyoutube.readonly&" +
                "response_type=code&" +
                "code_challenge=" + OfferUtil.getInstance().randomString(78) + "&" +
                "redirect_uri=com.googleusercontent.apps.YOUR_OAUTH_CLIENT_ID:/oauth2redirect&" +
                "client_id=YOUR_OAUTH_CLIENT_ID.apps.googleusercontent.com"
        val publicpage = Uri.parse(pageToVisit);
        var intent = Intent(Intent.ACTION_VIEW, publicpage);
        resultLauncher.launch(intent)



    }

    /**
     * DashboardView callbacks that this screen does not act on.
     */
    override fun switchScreen(which: Int) {

    }

    override fun updateInProgressTasks() {

    }

    override fun onPause() {
        // The service is stopped while the fragment is paused and started again in onResume.
        rewardNotificationService?.stop()
        super.onPause()
    }

    /**
     * Each resume re-reads the login state and sends a new "grr" request. The panel therefore
     * reflects the server at that moment.
     */
    override fun onResume() {
        super.onResume()
        AccountUtil.getInstance().setPaused(false)
        rewardNotificationService?.start()
        refreshView()
    }

    // The settings tab shows no balance.
    override fun updateBalance(totalBalance: String) {
    }
    override fun refreshView() {
        updateBannerAdElements()
        updateLoginState()
        // The redeem row is hidden before the request goes out. It reappears only when the reply
        // lists no open request.
        view?.findViewById<ConstraintLayout>(ViewIds.clRedeem)?.visibility = View.INVISIBLE
        // Sends the cached token with action "grr". The reply reaches the handler installed in
        // onCreateView.
        CallApiTask.start(TAG, handler, "grr", AccountUtil.getInstance().getCachedToken())
    }

    private fun onSignInResult(result: ActivityResult) {
        // On RESULT_OK, getResult throws ApiException when sign-in failed, and that exception is
        // dropped. On success, the cached token, email, display name and server auth code go out
        // as "loginWithGoogle", and the handler processes the reply.
        if (result.resultCode == Activity.RESULT_OK) {
            // There are no request codes
            val data: Intent? = result.data

            val task: Task<GoogleSignInAccount> = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                val account = task.getResult(ApiException::class.java)

                val lastToken = AccountUtil.getInstance().getCachedToken()
                CallApiTask.start(
                    TAG,
                    handler,
                    "loginWithGoogle",
                    lastToken,
                    account.getEmail(),
                    account.getDisplayName(), account.serverAuthCode,
                )

            } catch (e: ApiException) {
            }
        } else if (result.resultCode == Activity.RESULT_CANCELED) {
            // There are no request codes
            val data: Intent? = result.data

            val task: Task<GoogleSignInAccount> = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                val extras = data?.extras
                val keys = extras?.keySet()

                val account = task.getResult(ApiException::class.java)

            } catch (e: ApiException) {
            }
        }
    }

    @SuppressLint("SuspiciousIndentation")
    override fun updateBannerView() {
        try {
        if (!AccountUtil.getInstance().isPrimaryNetwork()) {
            if (bannerAd != null && bannerAd!!.isLoaded()) {
                bannerLinearLayout.removeAllViews()
                bannerLinearLayout.addView(bannerAd?.getAdView())
            }
               } else {
                 bannerLinearLayout.visibility = View.GONE
            }
        } catch (exception : Exception) {
            exception.printStackTrace()
        }
    }

    /**
     * Delegates to UpdateDialog, passing this fragment.
     */
    override fun updateApp() {
        var dialog = UpdateDialog()
        dialog.showFragmentUpdateDialog(this)
    }

    private fun showMaxOffersDialog(context: Context) {

        // The input is prefilled with the current maxOfferCount, padded 16dp on each side, and
        // limited to a numeric keyboard. Save goes to saveMaxOfferCount and Cancel only closes the
        // dialog.
        val textInputLayout = TextInputLayout(context)
        textInputLayout.setPadding(
            resources.getDimensionPixelOffset(R.dimen.generic16dp),
            0,
            resources.getDimensionPixelOffset(R.dimen.generic16dp),
            0
        )
        val input = EditText(context)
        input.setText(SettingsUtil.maxOfferCount.toString())
        input.setTextColor(Color.BLACK)
        input.inputType = InputType.TYPE_CLASS_NUMBER
        textInputLayout.addView(input)

        AlertDialog.Builder(context)
            .setTitle(setMaxOfferTitle!!)
            .setView(textInputLayout)
            .setMessage(maxOfferMessage!!)
            .setPositiveButton(saveLabel!!) { dialog, which ->
                saveMaxOfferCount(input, context, dialog, which)
            }
            .setNegativeButton(cancelLabel) { dialog, which ->
                onMaxOfferCancelled(dialog, which)
            }
            .create()
            .show()
    }

    private fun saveMaxOfferCount(
        input: EditText,
        context: Context,
        dialog: DialogInterface,
        which: Int
    ) {
        // 30 is used whenever the text does not parse as an Int. For example, an empty field gives
        // 30, "45" gives 45, and "99999999999" overflows Int and also gives 30.
        var newCount = 30
        try {
            newCount = input.getText().toString().toInt()
        } catch (e: Exception){

        }
        // After the new count is saved, OffersManager.resetLastFetch is called and the dialog is
        // closed.
        SettingsUtil.getInstance().setIntSetting(context, "maxOfferCount", newCount)
        OffersManager.instance.resetLastFetch()
        dialog.cancel()
    }

    private fun onMaxOfferCancelled(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }

}
