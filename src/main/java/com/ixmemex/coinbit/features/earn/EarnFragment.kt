/*
 * Builds the earn screen: a balance header, a first-reward or daily-bonus panel, and a list of
 * offer cards that starts with a built-in video-ad card under key 0. Offers are requested through
 * OffersManager.fetchOffers with this fragment passed in, and arrive in placeOfferwallOffers,
 * which fills hashMapOffers with keys counting up from 0, saves the map to OfferUtil.offersById
 * and has showOfferwallOffers inflate one card per key. Server calls go through CallApiTask.start
 * with mHandler, a ServerAPIHandler on the main looper, so replies come back on the UI thread.
 * onCreateView sets text and drawable ids and the banner before initializeUI wires the views, and
 * mHandler is assigned last. onResume redraws from the cached offers and restarts the timer and
 * notification service, which onPause stops.
 */
package com.ixmemex.coinbit.features.earn

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.ixmemex.coinbit.R
import com.ixmemex.coinbit.features.CoinRepository
import com.ixmemex.coinbit.features.HomeActivity2
import com.ixmemex.coinbit.features.earn.filter.FilterOptionAdapter
import com.ixmemex.coinbit.features.earn.filter.FilterOption
import com.ixmemex.coinbit.features.earn.sort.SortOptionAdapter
import com.ixmemex.coinbit.features.earn.sort.SortOption
import com.ixmemex.coinbit.features.redeem.RedeemActivity
import com.ixmemex.coinbit.features.referral.ReferralActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.squareup.picasso.Picasso

import app.ads.AdColonyManager
import ads.AdManager
import ads.BannerAd
import ads.AppLovinManager
import app.ui.BaseFragment
import app.ui.UpdateDialog
import app.format.IntentUtil
import dialogs.AccountSetupDialog
import login.AccountSelectionDialogFragment
import country.CountryPickerDialog
import notifications.RewardNotificationService
import earn.offers.OffersManager
import packages.PackageChecker
import prefs.PrefUtil
import privacy.PrivacyOptionsDialog
import app.report.dialogs.NewTaskDialog
import app.tasks.TaskQueue
import unnamed.EarnView
import app.account.AccountUtil
import app.account.CallApiTask
import app.account.NetworkUtils
import app.account.OfferUtil
import app.account.RewardDialogUtil
import app.account.RewardHelper
import app.account.SettingsUtil

import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements EarnView, so EarnPresenter, attached in onCreateView, can drive refreshView,
 * updateBalance, switchScreen, updateApp and updateBannerView. Most view fields are nullable and
 * stay null until initializeUI runs.
 */
class EarnFragment : BaseFragment(), EarnView {

    // Offers
    private var offerCount = 0

    /**
     * An anonymous CoinRepository whose two refresh methods have empty bodies and never invoke
     * their callbacks. It is built lazily, the first time earnPresenter needs it.
     */
    private val coinRepo: CoinRepository by lazy {
        object : CoinRepository {
            override fun refreshCoinList(function: (Boolean) -> Unit) {

            }

            override fun refreshExchangeRates(function: (Boolean) -> Unit) {

            }

        }
    }

    /**
     * Created on first access, which is the attachView call in onCreateView. The same instance is
     * then added as a lifecycle observer.
     */
    private val earnPresenter: EarnPresenter by lazy {
        EarnPresenter(coinRepo)
    }

    /**
     * Public, so other classes can set it. checkEarning acts only when it is above 0 and then
     * resets it to 0.0, so each reward triggers one popup and one counter decrement.
     */
    var lastEarnedReward: Double? = 0.0
    /**
     * Flipped each time a rewarded ad is shown. Only the toggle appears in this class.
     */
    private var videoRewardType: Boolean = false
    /**
     * Both menu items are set in onCreateOptionsMenu. Until then updateBalance's safe calls leave
     * the badges alone and only update the header texts.
     */
    private var rewardAmountMenuItem: MenuItem? = null
    private var networkSizeMenuItem: MenuItem? = null
    private var userId: String? = null
    /**
     * Holds the raw string last passed to updateBalance. The first-reward panel, the daily card
     * and the news dialog each compare it to exactly "0".
     */
    private var userBalance: String? = null
    private var ivCountryFlag: ImageView? = null
    private var sortTasks: ImageView? = null
    private var filterTasks: ImageView? = null
    /**
     * Assigned in initializeUI. addDailyReward and refreshAllTasks read it, so initializeUI must
     * run before either is called.
     */
    private lateinit var hideTasksIcon: ImageView
    /**
     * Holds the offer cards and also the skeleton animation, the load-more button and the VPN
     * card. Each redraw clears it before adding views again.
     */
    private lateinit var newitems_card_list: LinearLayout
    private lateinit var bannerLinearLayout: LinearLayout
    private var tvRefreshButtonText: TextView? = null
    private var tvNoRevenueMessage: TextView? = null
    private var tvLoadMoreText: TextView? = null
    private var tvLoadingText: TextView? = null
    private var tvEarningAmount: TextView? = null
    private var tvEarningAmount2: TextView? = null
    private var clRefreshButton: ConstraintLayout? = null
    private var clEarnings: ConstraintLayout? = null
    private var clLoadMoreButton: ConstraintLayout? = null
    private var clNoRewards: ConstraintLayout? = null
    private var clInstantRewards: ConstraintLayout? = null
    /**
     * Inflated once by addDailyReward, then reused. It is moved in and out of system_rewards
     * rather than inflated again.
     */
    private var dailyBonusView: View? = null
    /**
     * Points at the card drawn for the offer with id 12 in the last showOfferwallOffers pass.
     * updateVideoCard and updateVideoCardReady edit that card in place, and both do nothing until
     * it exists.
     */
    var videoCard: View? = null


    /**
     * These defaults are replaced by string resources in onCreateView. createVideoAdJson reads
     * videoTextWaiting, watchavideo1 and watchavideo2, and updateVideoCardReady reads videoText.
     */
    private var videoText: String = "Watch A Video"
    private var videoTextWaiting: String = "Video is loading, please wait..."
    /**
     * Drawable ids found by name in onCreateView. They are used with !!, so the video card code
     * must run after onCreateView.
     */
    private var videoImageId: Int? = null
    private var videoLoadingImageId: Int? = null
    private var watchavideo1: String = "Watch A Video and Earn"
    private var watchavideo2: String = "Coins"


    /**
     * Inflated in initializeUI without being attached. It joins the list only when showVpnCard
     * replaces everything else with it.
     */
    private var vpnCard: View? = null

    // Add offers to list
    var hashMapOffers = HashMap<Int, JSONObject>()
    /**
     * Number of offers in the list, not counting the video card. The load-more button sends it as
     * the skip offset, so the next page starts after the offers already shown.
     */
    private var listOffersSize: Int? = 0
    /**
     * Last value set by updateLoadMoreButton, and set back to true in initializeUI.
     * placeOfferwallOffers reads it to decide whether the load-more button is added at the end of
     * the list.
     */
    private var moreOffers = true
    /**
     * Container for the daily-bonus card. addDailyReward clears it before placing the card again.
     */
    private lateinit var system_rewards: LinearLayout
    private var clTaskRewards: ConstraintLayout? = null
    /**
     * Skeleton placeholder played while offers load. refreshAllTasks puts it back into the list,
     * and showOfferwallOffers and showVpnCard hide it.
     */
    var newTasksSkeletonLottie: LottieAnimationView? = null
    private lateinit var instantRewardTitle: TextView

    var banner: BannerAd? = null
    /**
     * Created lazily by checkAdInitialization and replaced each time updateRewardAdElements runs.
     * watchAdButtonClickListener shows it only once isLoaded reports true.
     */
    private var rewardAd: BannerAd? = null
    /**
     * Started in initializeUI and onResume, stopped in onPause.
     */
    private var videoCounter: VideoCounter? = null
    /**
     * A ServerAPIHandler assigned at the end of onCreateView and passed to every CallApiTask.start
     * in this class. Click lambdas read the field when the click happens, so they see the handler
     * once onCreateView has finished.
     */
    var mHandler: Handler? = null

    /**
     * Counts taps on the video card made while no rewarded ad was loaded. It is reset to 0 when an
     * ad is shown.
     */
    var notReadyCount = 0

    /**
     * The new key is always the current map size, so keys stay dense from 0 up. For example, a map
     * holding only the video card at key 0 puts the next accepted offer at key 1. The first entry
     * of an empty map skips the in-progress check, which matters when the rewarded video is off
     * and no video card fills key 0.
     */
    private fun addOffer(offer: JSONObject) {
        if (hashMapOffers.size == 0) {
            hashMapOffers[0] = offer
        } else {
            // offers already in progress are skipped unless they are instant offers
            if (offer.optInt("instant") == 1 || !TaskQueue.instance.isInProgress(offer.getInt("id"))) {
                hashMapOffers[hashMapOffers.size] = offer
            }
        }
    }

    private fun addRedBorder(button: View?) {
        val shape = GradientDrawable()
        shape.setStroke(4, ContextCompat.getColor(requireContext(), R.color.red))
        button?.background = shape
    }

    /**
     * Acts only when rewarded video is enabled and at least one of the two ad managers reports
     * ready. It creates rewardAd once and starts a load if it is not loaded yet. A tap that starts
     * the load here still finds the ad unready later in that same tap.
     */
    private fun checkAdInitialization() {
        // Rewarded Video
        if (AccountUtil.instance.isRewardedEnabled && ((AccountUtil.instance.isAppLovinRewarded
                        && AppLovinManager.instance.isUserIdentified())
                        || (AccountUtil.instance.isAdColonyRewarded
                        && AdColonyManager.instance.isAdAvailable))) {

            if (rewardAd == null) {
                rewardAd = AdManager.instance.createRewardAd(this)
            }
            if (rewardAd != null && !rewardAd!!.isLoaded()) {
                rewardAd!!.load()
            }
        }
    }

    /**
     * Called at the end of onResume. The pending id is cleared right after the call, so the next
     * resume does not send it again.
     */
    private fun checkIfTaskIdExists() {
        if (AccountUtil.instance.pendingTaskId != "" && AccountUtil.instance.pendingTaskId != "0") {
            val key = AccountUtil.instance.cachedToken
            CallApiTask.start(TAG, mHandler, "micTActive", key, AccountUtil.instance.pendingTaskId)
            AccountUtil.instance.pendingTaskId = ""
        }
    }

    /**
     * Builds the synthetic offer with id 12 that every id check in this class treats as the video
     * card. The reward range text is read again on each call, so a new object carries the current
     * range. hideAfterClick is false, so the click handler never removes this card.
     */
    private fun createVideoAdJson(): JSONObject {
        val offer = JSONObject()
        offer.put("anchor", videoTextWaiting)
        offer.put("id", 12)
        offer.put("requirements", watchavideo1 + " \n " + RewardHelper.getRewardRangeText() + " " + watchavideo2)
        offer.put("reward", RewardHelper.getRewardRangeText() + " " + AccountUtil.instance.pappaLabel)
        offer.put("icon", "https://cdn.example/images/video_grey.png")
        offer.put("priority", 10000)
        offer.put("hideAfterClick", false)
        return offer

    }

    /**
     * Finds the views and wires their listeners, chooses between the first-reward panel and the
     * daily card, starts the first offer fetch, starts VideoCounter and registers this fragment
     * with the ad managers. It needs the banner created in onCreateView, because updateBannerView
     * reads it.
     */
    private fun initializeUI(rootView: View) {

        // clEarnings
        clEarnings = rootView.findViewById(R.id.clEarnings)

        tvEarningAmount = rootView.findViewById(R.id.tvEarningAmount)
        tvEarningAmount2 = rootView.findViewById(R.id.tvEarningAmount2)
        // Goes through updateBalance, which also sets userBalance. The first-reward check further
        // down reads userBalance, so this line must stay above it.
        updateBalance(AccountUtil.instance.readString(requireContext(), "balance")!!)

        tvRefreshButtonText = rootView.findViewById(R.id.tvRefreshButtonText)
        clTaskRewards = rootView.findViewById(R.id.clTaskRewards)

        // The skeleton keeps playing until showOfferwallOffers or showVpnCard hides it.
        newTasksSkeletonLottie = rootView.findViewById(R.id.animationView)
        newTasksSkeletonLottie?.setAnimation(R.raw.skeleton)
        newTasksSkeletonLottie?.playAnimation()

        clRefreshButton = rootView.findViewById(R.id.clRefreshButton)
        // The second argument passed along is isCoinFirst as the text "true" or "false".
        clRefreshButton?.setOnClickListener {
            val key = AccountUtil.instance.cachedToken
            val isCoinFirst = AccountUtil.instance.isCoinFirst(requireContext()).toString()
            CallApiTask.start(TAG, mHandler, "ba", key, "0", isCoinFirst)
        }

        tvNoRevenueMessage = rootView.findViewById(R.id.tvNoRevenueMessage)
        clNoRewards = rootView.findViewById<ConstraintLayout>(R.id.clNoRewards)
        clNoRewards?.visibility = View.GONE

        ivCountryFlag = rootView.findViewById<ImageView>(R.id.ivCountryFlag)

        newitems_card_list = rootView.findViewById(R.id.ll_newitems_card_list)
        system_rewards = rootView.findViewById(R.id.llSystemRewardButtons)

        clInstantRewards = rootView.findViewById(R.id.clInstantRewards)
        instantRewardTitle = rootView.findViewById(R.id.tvInstantRewardTitle)
        hideTasksIcon = rootView.findViewById(R.id.ivHideTasksIcon)
        // Hidden at first. addDailyReward makes it visible only when the daily bonus has been
        // claimed (rewardValue equals 0.0), and tapping it hides the first-reward panel.
        hideTasksIcon.visibility = View.INVISIBLE
        hideTasksIcon.setOnClickListener {
            rootView.findViewById<ConstraintLayout>(R.id.clFirstReward).visibility = View.GONE
        }

        clLoadMoreButton = rootView.findViewById(R.id.clLoadMoreButton)
        tvLoadMoreText = rootView.findViewById<TextView>(R.id.tvLoadMoreText)
        tvLoadingText = rootView.findViewById(R.id.tvLoadingText)
        // No duration is set on this fade. It plays on the refresh icon as tap feedback.
        val anim = AlphaAnimation(1.0f, 0.1f)


        val ivRefreshTasks = rootView.findViewById<ImageView>(R.id.ivRefreshTasksIcon)
        // A full reload: skip offset "0" and the cached offers deleted. When offline, the setup
        // dialog opens instead, as in the filter, sort and load-more listeners below.
        ivRefreshTasks.setOnClickListener {
            ivRefreshTasks.startAnimation(anim)
            if (NetworkUtils.isNetworkAvailable(activity)) {
                refreshAllTasks("0", true, false)
            } else {
                val dialog = AccountSetupDialog()
                dialog.setCreatorFragment(this)
                dialog.show(requireFragmentManager(), "")
            }
        }

        filterTasks = rootView.findViewById<ImageView>(R.id.ivFilterTaskIcon)
        filterTasks?.setOnClickListener {
            if (NetworkUtils.isNetworkAvailable(activity)) {
                showFilterDialog()
            } else {
                val dialog = AccountSetupDialog()
                dialog.setCreatorFragment(this)
                dialog.show(requireFragmentManager(), "")
            }
        }
        sortTasks = rootView.findViewById<ImageView>(R.id.ivSortTaskIcon)
        sortTasks?.setOnClickListener {
            if (NetworkUtils.isNetworkAvailable(activity)) {
                showSortDialog()
            } else {
                val dialog = AccountSetupDialog()
                dialog.setCreatorFragment(this)
                dialog.show(requireFragmentManager(), "")
            }
        }
        // Must be set before the load-more listener and the first fetch further down read it.
        offerCount = SettingsUtil.maxOfferCount
        // Sends listOffersSize as the skip offset, so the server returns the page that follows.
        // The button is hidden until placeOfferwallOffers adds it back to the end of the list.
        clLoadMoreButton!!.setOnClickListener {
            if (NetworkUtils.isNetworkAvailable(activity)) {
                OffersManager.instance.fetchOffers(offerCount.toString(), listOffersSize.toString(), true, true, this)
                clLoadMoreButton?.visibility = View.INVISIBLE
            } else {
                val dialog = AccountSetupDialog()
                dialog.setCreatorFragment(this)
                dialog.show(requireFragmentManager(), "")
            }
        }

        // Only when not on the production server: tapping the balance starts Google sign-in with
        // email, the YouTube read-only scope and a server auth code request, and launches it
        // through resultLauncher. Tapping the second text signs out. The text turns white after
        // the first tap and red after the second.
        if (CallApiTask.useProdServer == false) {
            rootView.findViewById<TextView>(R.id.tvEarningAmount).setOnClickListener {
                val readOnlyScope = Scope("https://www.googleapis.com/auth/youtube.readonly")
                val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestScopes(readOnlyScope).requestServerAuthCode("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com", true).build()
                val googleSignInClient = GoogleSignIn.getClient(requireActivity(), gso)
                val signInIntent = googleSignInClient.signInIntent
                resultLauncher.launch(signInIntent)
                rootView.findViewById<TextView>(R.id.tvEarningAmount2).setTextColor(Color.WHITE)
            }

            rootView.findViewById<TextView>(R.id.tvEarningAmount2).setOnClickListener {

                val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build()
                val googleSignInClient = GoogleSignIn.getClient(requireActivity(), gso)
                googleSignInClient.signOut()
                rootView.findViewById<TextView>(R.id.tvEarningAmount2).setTextColor(Color.RED)
            }
        }

        val ivRedeem = rootView.findViewById<ImageView>(R.id.ivRedeem)
        ivRedeem.setOnClickListener {
            // Only logged-in users who are not VIP reach RedeemActivity. Everyone else, VIP users
            // included, gets the account selection dialog.
            if (AccountUtil.instance.isLoggedIn(context) && !(AccountUtil.instance.isVipUser(requireContext()))) {
                try {
                    startActivity(RedeemActivity.createIntent(requireActivity()))
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            } else {
                val dialog = AccountSelectionDialogFragment()
                dialog.setCreatorFragment(this)
                dialog.show(requireFragmentManager(), "New Aid")
            }
        }

        val inflater = layoutInflater

        // Inflated with attachToRoot false, so the VPN card stays out of the list until
        // showVpnCard adds it.
        vpnCard = inflater.inflate(R.layout.offer_card_vpn, newitems_card_list, false)

        bannerLinearLayout = rootView.findViewById(R.id.llbannerAd)
        try {
            // Runs before updateBannerAdElements has run, so a banner appears here only if the one
            // created in onCreateView has already loaded.
            updateBannerView()

            // The first-reward panel appears only while the coinFirst flag is false and the
            // balance string is exactly "0". A stored "0.0" does not match.
            if (!AccountUtil.instance.isCoinFirst(requireContext()) && userBalance == "0") {

                rootView.findViewById<TextView>(R.id.tvTerms).text = resources.getString(R.string.your_first_reward)
                if (AccountUtil.instance.isPappa())
                    // The label joins the tap text, maxCount and the currency word. With maxCount
                    // 100 it reads tap_to_earn + " 100 " + pappa.
                    rootView.findViewById<TextView>(R.id.tvPrivacy).text = resources.getString(R.string.tap_to_earn) + " " + RewardHelper.maxCount + " " + resources.getString(R.string.pappa)
                else
                    rootView.findViewById<TextView>(R.id.tvPrivacy).text = resources.getString(R.string.tap_to_earn) + " " + RewardHelper.maxCount + " " + resources.getString(R.string.shib)

                rootView.findViewById<ConstraintLayout>(R.id.clFirstReward).visibility = View.VISIBLE
                val clWatchButton = rootView.findViewById<ConstraintLayout>(R.id.clWatchButton)
                // The flag is saved first, so the panel does not return on the next initializeUI.
                // The handler then sends the reward, shows the popup, hides and stops animating
                // the button, and shows the daily card.
                clWatchButton.setOnClickListener {
                    AccountUtil.instance.saveBoolean(requireContext(), "coinFirst", true)
                    val key = AccountUtil.instance.cachedToken
                    // A Unix timestamp in seconds, sent as text next to the reward.
                    val timestamp = System.currentTimeMillis() / 1000
                    // Reward sent to the server is maxCount times lastCoinValue. For example, 100
                    // × 0.02 gives 2.0.
                    val reward = RewardHelper.maxCount * AccountUtil.instance.lastCoinValue
                    CallApiTask.start(TAG, mHandler, "re", key, RewardHelper.maxCount.toString(),
                            RewardHelper.code100,
                            "11",
                            timestamp.toString(),
                            reward.toString(),
                            "5")
                    RewardDialogUtil.showRewardDialog(requireContext(), this@EarnFragment, RewardHelper.maxCount.toString(), "", 1, -1, 0)

                    rootView.findViewById<ConstraintLayout>(R.id.clWatchButton).visibility = View.GONE
                    RewardDialogUtil.instance.clearRewardAnimation(rootView.findViewById<ConstraintLayout>(R.id.clWatchButton))

                    addDailyReward(true, false, "0")
                }
                // The shake repeats until the tap, and the daily card stays hidden (showDailyView
                // false) while the first reward is pending.
                clWatchButton.startAnimation((AnimationUtils.loadAnimation(activity, R.anim.buttonshakecontinuous)))
                addDailyReward(false, false, "0")
            } else {
                // The usual path: the watch button is stopped and hidden, and the daily card is
                // shown.
                RewardDialogUtil.instance.clearRewardAnimation(rootView.findViewById<ConstraintLayout>(R.id.clWatchButton))
                rootView.findViewById<ConstraintLayout>(R.id.clWatchButton).visibility = View.GONE
                addDailyReward(true, false, "0")
            }

        } catch (ex: java.lang.Exception) {
        }

        // Created here, started in onResume and stopped in onPause.
        rewardNotificationService = RewardNotificationService(this@EarnFragment)
        moreOffers = true
        // First fetch with skip offset "0". The third argument is true only while listOffersSize
        // is 0. When fetchOffers returns true, listOffersSize is reset to 0.
        if (OffersManager.instance.fetchOffers(offerCount.toString(), "0", (listOffersSize == 0), false, this)) {
            listOffersSize = 0
        }
        videoCounter = VideoCounter(this)
        videoCounter?.startTimer()

        // Both ad managers keep a reference to this fragment, and only after that is AdManager
        // initialized with the activity.
        AppLovinManager.instance.earnFragment = this
        AdColonyManager.instance.earnFragment = this
        AdManager.instance.initialize(requireActivity())

    }

    /**
     * Builds the filter options: "show all" first, with the total when key 0 is present, then
     * every category other than 0 and 1 in the map's key order, then "no category" last when key 1
     * is present. For counts {0:30, 1:4, 5:10} the list is "Show all [ 30 ]", "name5: desc5 [ 10
     * ]", "No category [ 4 ]". If any step throws, no dialog is shown.
     */
    private fun showFilterDialog() {
        try {
            val inflater = layoutInflater
            val dialogLayout = inflater.inflate(R.layout.sort_and_filter_dialog, null)
            val dialogBuilder = AlertDialog.Builder(requireContext())

            dialogLayout.findViewById<TextView>(R.id.tvSortBy).text = resources.getString(R.string.filter_by_)
            dialogLayout.findViewById<TextView>(R.id.tvDialogTitle).text = resources.getString(R.string.filter_options)
            val questionMark = dialogLayout.findViewById<View>(R.id.ivQuestionMark) as ImageView
            questionMark.setOnClickListener {
                IntentUtil.openUrl(context?.resources?.getString(R.string.knowledgeBaseUrl), activity)
            }
            dialogBuilder.setView(dialogLayout)

            val itemList = ArrayList<FilterOption>()

            val categoryNames = OffersManager.instance.categoryNames
            val offerCategoryCounts = OffersManager.instance.categoryCounts

            if (offerCategoryCounts.containsKey(0)) {
                itemList.add(FilterOption(0, (context?.resources?.getString(R.string.show_all) + " [ " + offerCategoryCounts[0] + " ]")))
            } else {
                itemList.add(FilterOption(0, (context?.resources?.getString(R.string.show_all))))
            }
            for (cat in offerCategoryCounts.keys) {
                if (cat != 0 && cat != 1) {
                    itemList.add(FilterOption(cat, (categoryNames[cat] + ": " + OffersManager.instance.categoryDescriptions[cat] + " [ " + offerCategoryCounts[cat] + " ]")))
                }
            }

            if (offerCategoryCounts.containsKey(1)) {
                itemList.add(FilterOption(1, (context?.resources?.getString(R.string.no_category) + " [ " + offerCategoryCounts[1] + " ]")))
            }

            val alert = dialogBuilder.create()
            // The adapter receives the dialog and this fragment along with the options.
            val adapter = FilterOptionAdapter(requireContext(), this, alert, itemList)
            val listView = dialogLayout.findViewById<ListView>(R.id.sortListView)
            listView.adapter = adapter

            alert.show()
        } catch (ex: Exception) {
        }
    }

    /**
     * Uses the same dialog layout as the filter, but leaves its title texts unchanged. It offers
     * five fixed options with ids 0 to 4 in the order added.
     */
    private fun showSortDialog() {
        val inflater = layoutInflater
        val dialogLayout = inflater.inflate(R.layout.sort_and_filter_dialog, null)
        val dialogBuilder = AlertDialog.Builder(requireContext())

        dialogBuilder.setView(dialogLayout)

        val itemList = ArrayList<SortOption>()
        itemList.add(SortOption(0, (context?.resources?.getString(R.string.best_offers))))
        itemList.add(SortOption(1, (context?.resources?.getString(R.string.lowest_reward))))

        itemList.add(SortOption(2, (context?.resources?.getString(R.string.highest_reward))))
        itemList.add(SortOption(3, (context?.resources?.getString(R.string.title_ascending))))

        itemList.add(SortOption(4, (context?.resources?.getString(R.string.title_descending))))

        val alert = dialogBuilder.create()
        val adapter = SortOptionAdapter(requireContext(), this, alert, itemList)
        val listView = dialogLayout.findViewById<ListView>(R.id.sortListView)
        listView.adapter = adapter

        alert.show()

    }

    /**
     * Creates a banner only when none exists and the default banner is enabled, starts a load if
     * needed, and attaches the banner only if it is already loaded. A load started here therefore
     * shows only on a later call.
     */
    private fun updateBannerAdElements() {

        if (banner == null && AccountUtil.instance.isBannerDefault()) {
            banner = (AdManager.instance.createBannerAd(this))

        }
        if (banner != null && !banner!!.isLoaded()) {
            banner?.load()
        }
        if (banner != null && banner!!.isLoaded()) {
            updateBannerView()
        }
    }

    /**
     * The drawable name is "zz_flag_" followed by the stored country code. getIdentifier returns 0
     * when no drawable has that name.
     */
    private fun updateFlag() {
        val context = requireContext()
        val resources = context.resources

        val resourceId = resources.getIdentifier("zz_flag_" + AccountUtil.instance.country, "drawable", requireContext().packageName)
        ivCountryFlag?.setImageDrawable(resources.getDrawable(resourceId))

        // The tag stores the country code. A tag of "vpn" makes a tap show a toast instead of
        // opening the country picker.
        ivCountryFlag?.tag = AccountUtil.instance.country

        ivCountryFlag?.setOnClickListener {
            if (ivCountryFlag?.tag == "vpn") {
                Toast.makeText(requireContext(), resources.getString(R.string.connected_to_vpn), Toast.LENGTH_LONG).show()
            } else {
                openCountryPicker()
            }
        }
    }

    /**
     * Draws one slot for each of maxRetries. The first (maxRetries - counter) slots get the
     * animated star and the rest get the static one. With maxRetries 5 and counter 2, slots 1 to 3
     * animate and slots 4 and 5 are static.
     */
    private fun updateStars(vw: View) {

        val starsLayout = vw.findViewById<View>(R.id.llstars) as LinearLayout
        // Cleared first so a redraw does not stack a second row of stars.
        starsLayout.removeAllViews()

        var remainingTaskCount = AccountUtil.instance.counter

        for (i in 1..AccountUtil.instance.maxRetries) {

            val startContainer = RelativeLayout(requireContext())
            // The size values are in pixels, and the weight of 1 shares the row equally among the
            // slots.
            val containerParams = LinearLayout.LayoutParams(
                    48,
                    120,
                    1f
            )
            startContainer.layoutParams = containerParams
            startContainer.removeAllViews()

            if (i > AccountUtil.instance.maxRetries - remainingTaskCount) {
                // static star
                val starImg = ImageView(requireContext())
                val starParams = RelativeLayout.LayoutParams(
                        120,
                        120
                )
                starParams.addRule(RelativeLayout.CENTER_IN_PARENT)
                starImg.layoutParams = starParams
                starImg.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.star))

                startContainer.addView(starImg)
            } else {
                // animated star
                val starAnimationView = LottieAnimationView(requireContext())
                val animParams = RelativeLayout.LayoutParams(
                        120,
                        120
                )
                animParams.addRule(RelativeLayout.CENTER_IN_PARENT)
                starAnimationView.layoutParams = animParams
                startContainer.addView(starAnimationView)

                starAnimationView.setAnimation(R.raw.star_play)
                // Repeats twice after the first play.
                starAnimationView.repeatCount = 2
                starAnimationView.playAnimation()
            }

            starsLayout.addView(startContainer)
        }
    }

    /**
     * Does nothing for logged-out users except open the account dialog, and does nothing at all
     * when canShowRewardedVideo says no. If the ad is loaded it is shown and the counter reset.
     * Otherwise each tap counts: taps 1 to 7 in a row get "please wait" and report "21", and from
     * the 8th tap on the break message and "22" are sent instead.
     */
    private fun watchAdButtonClickListener() {
        checkAdInitialization()

        if (AccountUtil.instance.isLoggedIn(requireContext())) {
            if (RewardHelper.canShowRewardedVideo(requireContext(), false)) {

                if (AccountUtil.instance.isRewardedEnabled && rewardAd != null && rewardAd!!.isLoaded()) {
                    rewardAd?.show()
                    videoRewardType = !videoRewardType
                    RewardHelper.recordRewardShown(requireContext())
                    notReadyCount = 0
                } else {
                    notReadyCount++
                    if (notReadyCount > 7) {
                        Toast.makeText(context, resources.getString(R.string.please_consider_giving_a_break), Toast.LENGTH_SHORT).show()
                        CallApiTask.start(TAG, mHandler, "lua", AccountUtil.instance.cachedToken, "22")
                    } else {
                        Toast.makeText(context, resources.getString(R.string.please_wait_ad_not_ready), Toast.LENGTH_SHORT).show()
                        CallApiTask.start(TAG, mHandler, "lua", AccountUtil.instance.cachedToken, "21")
                    }
                }
                // Runs whether or not the ad was shown, so the next tap has a chance of finding an
                // ad ready.
                if (AccountUtil.instance.isRewardedEnabled) rewardAd?.preload()
            }
        } else {
            val dialog = AccountSelectionDialogFragment()
            dialog.setCreatorFragment(this)
            dialog.show(requireFragmentManager(), "New Aid")
        }
    }

    // daily reward
    fun addDailyReward(showDailyView: Boolean, showEarningAnimation: Boolean, amount: String) {
        try {
            if (showEarningAnimation) {
                // The earning popup shows before the card logic, whatever happens to the card
                // afterwards.
                RewardDialogUtil.showRewardDialog(requireContext(), this, amount, "", 2, R.raw.coinpopup, 0)
            }

            if (dailyBonusView == null) {
                dailyBonusView = layoutInflater.inflate(R.layout.daily_bonus_card, system_rewards, false)
            }
            // Shown on every call, then hidden again on the hide paths at the end.
            dailyBonusView?.visibility = View.VISIBLE
            if (showDailyView) {
                if ((AccountUtil.instance.isCoinFirst(requireContext()) || (userBalance != "0")) && amount != "-789") {
                    // Cleared on every visible path. In the claimed (0.0) branch the card is not
                    // added back, so the row stays empty.
                    system_rewards.removeAllViews()
                    val amt = dailyBonusView?.findViewById<View>(R.id.tvWatchButtonSHIB) as TextView
                    amt.text = AccountUtil.instance.pappaLabel

                    if (AccountUtil.instance.rewardValue > 0) {

                        clInstantRewards?.visibility = View.VISIBLE
                        instantRewardTitle.text = resources.getString(R.string.new_direct_reward)

                        hideTasksIcon.visibility = View.INVISIBLE
                        // A View can have only one parent, and addView throws
                        // IllegalStateException otherwise. The card is therefore detached from
                        // wherever it sits before being added again.
                        if (dailyBonusView?.parent != null) (dailyBonusView?.parent as ViewGroup).removeView(dailyBonusView)
                        system_rewards.addView(dailyBonusView)

                        (dailyBonusView?.findViewById<View>(R.id.tvOffercardShortDesc) as TextView).text = resources.getString(R.string.click_and_get_daily_reward)

                        val rw = dailyBonusView?.findViewById<View>(R.id.tvRewardAmount) as TextView
                        rw.text = AccountUtil.instance.rewardValue.toString()

                        val bonusAnimationView = dailyBonusView?.findViewById<LottieAnimationView>(R.id.bonusAnimationView)!!
                        bonusAnimationView.setAnimation(R.raw.bonusgift)
                        bonusAnimationView.playAnimation()

                        // The value sent is read when the tap happens, not when the listener is
                        // set.
                        dailyBonusView?.setOnClickListener {
                            try {
                                val key = AccountUtil.instance.cachedToken
                                CallApiTask.start(TAG, mHandler, "db", key, AccountUtil.instance.rewardValue.toString())
                            } catch (e: Exception) {
                            }
                        }

                    } else if (AccountUtil.instance.rewardValue == 0.0) {
                        instantRewardTitle.text = resources.getString(R.string.daily_bonus_rewarded_already)
                        hideTasksIcon.visibility = View.VISIBLE
                        // A setting value of 1 hides the whole instant-rewards section once the
                        // bonus is claimed.
                        if (SettingsUtil.hideDailyBonusCompleted == 1) {
                            clInstantRewards?.visibility = View.GONE
                        }

                    } else if (AccountUtil.instance.rewardValue < 0) {

                        clInstantRewards?.visibility = View.VISIBLE
                        instantRewardTitle.text = resources.getString(R.string.new_direct_reward)

                        hideTasksIcon.visibility = View.INVISIBLE

                        if (dailyBonusView?.parent != null) (dailyBonusView?.parent as ViewGroup).removeView(dailyBonusView)
                        system_rewards.addView(dailyBonusView)

                        val rw = dailyBonusView?.findViewById<View>(R.id.tvRewardAmount) as TextView
                        if (AccountUtil.instance.isPappa()) {
                            // Fixed range texts, picked by currency mode.
                            rw.text = "0.1-10"
                        } else {
                            rw.text = "60-500"
                        }

                        val card_desc = dailyBonusView?.findViewById<View>(R.id.tvOffercardShortDesc) as TextView

                        val re = AccountUtil.instance.counter
                        // Chooses the singular or plural ending. Counter 1 uses
                        // need_to_complete_task2, and counter 3 builds need_to_complete_task1 + "
                        // 3 " + need_to_complete_task3.
                        if (re == 1) {
                            card_desc.text = resources.getString(R.string.need_to_complete_task1) + " " + re + " " + resources.getString(R.string.need_to_complete_task2)
                        } else {
                            card_desc.text = resources.getString(R.string.need_to_complete_task1) + " " + re + " " + resources.getString(R.string.need_to_complete_task3)
                        }

                        val bonusAnimationView = dailyBonusView?.findViewById<LottieAnimationView>(R.id.bonusAnimationView)!!
                        bonusAnimationView.setAnimation(R.raw.bonusgift)
                        bonusAnimationView.setRepeatCount(2)
                        bonusAnimationView.playAnimation()

                        updateStars(dailyBonusView!!)

                        // The listener sits on the system_rewards container rather than the card,
                        // so a tap on the row replays the gift animation and shakes the
                        // description.
                        system_rewards.setOnClickListener {
                            bonusAnimationView.repeatCount = 2
                            bonusAnimationView.playAnimation()

                            card_desc.startAnimation((AnimationUtils.loadAnimation(activity, R.anim.buttonshake)))

                        }
                    }
                } else {
                    dailyBonusView?.visibility = View.GONE
                }
            } else {
                dailyBonusView?.visibility = View.GONE
            }

        } catch (ex: Exception) {
        }

    }

    /**
     * Called at the end of refreshView. For a pending reward it lowers counter by one and sends
     * "dbs" when counter reaches exactly 0. It then shows the formatted amount, clears
     * lastEarnedReward so later refreshes skip it, and redraws the balance. With counter 1 and a
     * reward of 2.5, counter becomes 0, "dbs" is sent and the popup shows 2.5 formatted.
     */
    fun checkEarning() {
        if (lastEarnedReward!! > 0) {

            AccountUtil.instance.counter -= 1
            if (AccountUtil.instance.counter == 0) {
                val key = AccountUtil.instance.cachedToken
                CallApiTask.start(TAG, mHandler, "dbs", key)
            }

            val formattedReward = OfferUtil.instance.formatAmount(lastEarnedReward!!)
            RewardDialogUtil.showRewardDialog(requireContext(), this, formattedReward, "", 3, -1, 0)
            lastEarnedReward = 0.0

            val currentBalanceStr = AccountUtil.instance.readString(requireContext(), "balance")
            updateBalance(currentBalanceStr!!)
        }
    }

    /**
     * rawOffers null redraws from cached offers, or from the video card alone. Otherwise the list
     * is rebuilt from the new offers, or appended to the current map when loadMore is true. The
     * body runs as a later main-thread message, after the daily card set up above.
     */
    fun placeOfferwallOffers(rawOffers: JSONArray?, loadMore: Boolean) {

        // Hidden right away, before the posted block runs.
        tvLoadingText?.visibility = View.GONE

        addDailyReward(true, false, "0")
        Handler(Looper.getMainLooper()).post {
            try {
                // Set to 1 when the video card takes key 0, so that card is left out of
                // listOffersSize.
                var offerOffset = 0
                if (rawOffers == null) {
                    // Cached offers get a fresh video card in key 0 before drawing, if they have one.
                    if (OfferUtil.instance.offersById.size > 0) {

                        // use locally stored offers from before; key 0 is refreshed only when it
                        // holds the video card
                        val offersById = OfferUtil.instance.offersById
                        if (offersById[0]?.optInt("id") == 12) offersById[0] = createVideoAdJson()
                        showOfferwallOffers(offersById)
                    } else if (!AccountUtil.instance.isProfileLoaded) {

                        // show nothing
                    } else if (AccountUtil.instance.isRewardedEnabled) {
                        // No cache and the profile is loaded: the list holds only the video card.
                        hashMapOffers[0] = createVideoAdJson()
                        showOfferwallOffers(hashMapOffers)
                    }
                } else {
                    if (!loadMore) {
                        // start a new offer list
                        hashMapOffers = HashMap<Int, JSONObject>()
                    }
                    if (AccountUtil.instance.isProfileLoaded) {
                        if (AccountUtil.instance.isRewardedEnabled) {
                            // Key 0 is always the video card when rewarded video is on, including
                            // on load-more, where it overwrites whatever key 0 held.
                            hashMapOffers[0] = createVideoAdJson()
                            offerOffset++
                        }
                    }

                    val count = rawOffers.length()
                    for (i in 0 until count) {
                        val offer = rawOffers.getJSONObject(i)
                        // Each offer passes through addOffer, which drops offers already in
                        // progress unless they are instant.
                        addOffer(offer)

                    }
                    // For example, the video card plus 20 accepted offers gives size 21 and offset
                    // 1, so listOffersSize becomes 20, the skip offset for the next page.
                    listOffersSize = hashMapOffers.size - offerOffset

                    // Saved so that a later call with null offers, such as the one in onResume,
                    // can redraw the same list.
                    OfferUtil.instance.offersById = hashMapOffers
                    showOfferwallOffers(hashMapOffers)

                }

                if (moreOffers) {

                    clLoadMoreButton?.visibility = View.VISIBLE

                    tvLoadMoreText?.visibility = View.VISIBLE

                    // The button is detached from its current parent so it can be appended after
                    // the cards. Adding a view that already has a parent throws.
                    if (clLoadMoreButton?.parent != null) {
                        try {
                            val vParent = (clLoadMoreButton?.parent as? ViewGroup)
                            vParent?.removeView(clLoadMoreButton)
                        } catch (e: Exception) {
                        }
                    }
                    newitems_card_list.addView(clLoadMoreButton)
                } else {

                    clLoadMoreButton?.visibility = View.GONE
                    tvLoadMoreText?.visibility = View.GONE
                }
            } catch (e: Exception) {
                throw e
            }
        }

    }

    /**
     * Clears the list and shows the skeleton, optionally drops the cached offers, fetches again
     * and hides load-more. It then tints the filter and sort icons blue whenever a non-default
     * choice is stored. A sort field of "priority" counts as the default.
     */
    public fun refreshAllTasks(skipCount: String, deleteOldOffers: Boolean, autoRefresh: Boolean) {
        newitems_card_list.removeAllViews()
        // The skeleton is put back right after the list is cleared, so it is the only thing
        // visible until the offers arrive.
        newitems_card_list.addView(newTasksSkeletonLottie)

        newTasksSkeletonLottie?.visibility = View.VISIBLE
        newTasksSkeletonLottie?.setAnimation(R.raw.skeleton)
        newTasksSkeletonLottie?.playAnimation()
        if (deleteOldOffers) {
            OfferUtil.instance.clearOffers()
        }
        OffersManager.instance.fetchOffers(offerCount.toString(), skipCount, deleteOldOffers, autoRefresh, this)
        clLoadMoreButton?.visibility = View.INVISIBLE

        if (AccountUtil.instance.getFilterCategory() == "") {
            filterTasks?.setColorFilter(resources.getColor(R.color.colorwhite))
        } else {
            filterTasks?.setColorFilter(resources.getColor(R.color.com_facebook_blue))
        }

        if (AccountUtil.instance.getSortField() == "" || AccountUtil.instance.getSortField() == "priority") {
            sortTasks?.setColorFilter(resources.getColor(R.color.colorwhite))
        } else {
            sortTasks?.setColorFilter(resources.getColor(R.color.com_facebook_blue))
        }

    }

    /**
     * With the profile loaded, the task section is swapped for the no-rewards message when neither
     * tasks nor rewarded video are enabled, and shown again otherwise. checkEarning runs at the
     * end whether or not the profile has loaded.
     */
    override fun refreshView() {
        if (AccountUtil.instance.isProfileLoaded) {
            if (!AccountUtil.instance.isTaskBased() && !AccountUtil.instance.isRewardedEnabled) {
                clTaskRewards?.visibility = View.GONE
                clNoRewards?.visibility = View.VISIBLE
                if (AccountUtil.instance.getProfileMessage() != "") {
                    // The Html.fromHtml overload that takes a flag exists only from API 24 (N)
                    // onward.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        tvNoRevenueMessage?.text = Html.fromHtml(AccountUtil.instance.getProfileMessage(), Html.FROM_HTML_MODE_COMPACT)
                    } else {
                        tvNoRevenueMessage?.text = Html.fromHtml(AccountUtil.instance.getProfileMessage())
                    }
                    tvRefreshButtonText?.text = AccountUtil.instance.getProfileMessage()
                    tvRefreshButtonText?.setOnClickListener {
                        // open the link contained in the message
                        val linkStart = AccountUtil.instance.getProfileMessage().toString().indexOf("https")
                        if (linkStart < 0) return@setOnClickListener
                        // the link ends before the first space, quote or tag after it
                        val pageToVisit = AccountUtil.instance.getProfileMessage().toString().substring(linkStart).takeWhile { !it.isWhitespace() && it !in "\"'<>" }
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(pageToVisit))
                        // When no app can handle the link, the tap does nothing.
                        if (intent.resolveActivity(requireActivity().packageManager) != null) {
                            startActivity(intent)
                        }
                    }
                }
            } else if (AccountUtil.instance.isTaskBased() || AccountUtil.instance.isRewardedEnabled) {
                clTaskRewards?.visibility = View.VISIBLE
                clNoRewards?.visibility = View.GONE
            }
        }
        checkEarning()
    }

    /**
     * Code 9 gets the "no longer valid" text, and every other code, null included, gets the
     * generic error.
     */
    fun showNotificationToast(result: Int?) {
        // Task processing error occurred
        when (result) {
            null -> Toast.makeText(context, resources.getString(R.string.task_return_error), Toast.LENGTH_SHORT).show()
            9 -> {
                Toast.makeText(context, resources.getString(R.string.task_no_longer_valid), Toast.LENGTH_SHORT).show()
            }
            else -> Toast.makeText(context, resources.getString(R.string.task_return_error), Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * Reads keys 0 to size-1 with getValue, so the map must have no gaps. addOffer and the key-0
     * video card keep it that way. Each card is built inside its own try, and one bad offer is
     * logged and skipped while the loop goes on.
     */
    @SuppressLint("LogNotTimber")
    fun showOfferwallOffers(hashMapOffers: HashMap<Int, JSONObject>) {
        newTasksSkeletonLottie!!.visibility = View.GONE
        newitems_card_list.removeAllViews()

        val size = hashMapOffers.size
        for (i in 0 until size) {
            val currentOffers = hashMapOffers.getValue(i)
            try {
                // && binds tighter than ||, so a card is skipped when it is a non-instant offer
                // already in progress, or when it is the video card and the country is "vpn2".
                if (currentOffers.optInt("instant") != 1 && TaskQueue.instance.isInProgress(currentOffers.getInt("id"))
                        || currentOffers.getInt("id") == 12 && AccountUtil.instance.country == "vpn2") {
                    continue
                }

                // skip offers whose package is already installed
                if (currentOffers.has("completion")) {
                    val completion = currentOffers.getJSONObject("completion")
                    if (completion.has("package_installed")) {
                        val packageInstalled = completion.getJSONObject("package_installed")
                        // Only offers whose completion.package_installed block has a first_time
                        // entry are checked against the installed packages.
                        if (packageInstalled.has("first_time")) {
                            val installedPackageName: String = packageInstalled.optString("package")
                            if (PackageChecker.getInstance().isPackageInstalled(activity, installedPackageName)) {
                                continue
                            }
                        }
                    }
                }

                val layoutInflater = layoutInflater
                // Inflated without attaching. The card joins the list only if the reward and icon
                // block below finishes, but its click listener is set either way.
                val llButtomLayer: View = layoutInflater.inflate(R.layout.offer_card,
                        newitems_card_list,
                        false)
                val offerIcon = llButtomLayer.findViewById<View>(R.id.ivOfferIcon) as ImageView
                val tvRewardAmount = llButtomLayer.findViewById<View>(R.id.tvWatchButtonSHIB) as TextView
                tvRewardAmount.text = AccountUtil.instance.pappaLabel

                val listTextView = llButtomLayer.findViewById<View>(R.id.tvOffercardName) as TextView
                // The anchor is parsed as HTML. A matching translation below replaces it with
                // plain, unparsed text.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    listTextView.text = Html.fromHtml(currentOffers.optString("anchor"), Html.FROM_HTML_MODE_COMPACT)
                } else {
                    listTextView.text = Html.fromHtml(currentOffers.optString("anchor"))
                }

                val desTextView = llButtomLayer.findViewById<View>(R.id.tvOffercardShortDesc) as TextView
                desTextView.text = currentOffers.getString("requirements")

                // The field name read from each translation object.
                val languageCode = "lang"
                val translations = currentOffers.optJSONArray("translations")

                if (translations != null && translations.length() > 0) {
                    for (k in 0 until translations.length()) {
                        var item = translations.getJSONObject(k)
                        val iso3Language = Locale.getDefault().isO3Language
                        // A translation matches the device's three-letter or two-letter language
                        // code, compared in lower case. A later match overwrites an earlier one.
                        // On a German device ("de" / "deu") an entry with lang "DE" matches.
                        if (iso3Language == item.optString(languageCode).lowercase(Locale.getDefault()) || Locale.getDefault().language == item.optString(languageCode).lowercase(Locale.getDefault())) {
                            listTextView.text = item.optString("anchor")
                            desTextView.text = item.getString("requirements")
                        }
                    }

                }

                try {
                    val newContainer = llButtomLayer.findViewById<View>(R.id.ll_offer_icons) as LinearLayout
                    // Holds category ids. Each id that OffersManager can name becomes a small bold
                    // 9sp chip, with margins and padding in pixels, and ids with no name are
                    // skipped.
                    val cats = currentOffers.optJSONArray("cat")

                    if (cats != null) {
                        newContainer.removeAllViews()
                        for (i in 0 until cats.length()) {
                            var oCategory = OffersManager.instance.getCategoryName(cats.getInt(i))
                            if (oCategory != null) {

                                val imgIcon = TextView(requireContext())
                                imgIcon.text = oCategory
                                val params = LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT
                                )
                                params.setMargins(0, 0, 10, 0)
                                imgIcon.layoutParams = params
                                imgIcon.background = ContextCompat.getDrawable(requireContext(), R.drawable.label_rounded)
                                imgIcon.setTypeface(imgIcon.typeface, Typeface.BOLD)
                                imgIcon.setTextColor(resources.getColor(R.color.colorBlack))
                                imgIcon.setPadding(6, 4,  6, 4)

                                imgIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9f)

                                newContainer.addView(imgIcon)
                            }
                        }

                    }

                } catch (ex: Exception) {
                }

                val highIcon = llButtomLayer.findViewById<View>(R.id.ivHighChance) as ImageView
                // The icon shows when the label contains "best" anywhere. For example,
                // "best_offer" shows it and "good" hides it.
                if (currentOffers.optString("label").toString().indexOf("best") < 0) {
                    highIcon.visibility = View.INVISIBLE
                } else {
                    highIcon.visibility = View.VISIBLE
                }

                // Any completion or continuous data shows the completion row. Continuous offers
                // also get the "each level" text and the yellow background.
                if (currentOffers.has("completion") || currentOffers.has("continuous")) {
                    (llButtomLayer.findViewById<View>(R.id.llOfferCompletion) as LinearLayout).visibility = View.VISIBLE
                }

                if (currentOffers.has("continuous")) {
                    (llButtomLayer.findViewById<View>(R.id.tvCompletion) as TextView).text = resources.getString(R.string.each_level)
                    (llButtomLayer.findViewById<View>(R.id.llOfferCardMain) as LinearLayout).setBackgroundColor(resources.getColor((R.color.colorYellow)))
                }
                var offerReward: String

                try {

                    val tvRewardShibAmount = llButtomLayer.findViewById<View>(R.id.tvRewardAmount) as TextView

                    // Uses rewardPappa in pappa mode and reward otherwise, with "0" when the field
                    // is missing. When OfferUtil.isUrl returns true for that string, the value is
                    // reformatted through formatAmount as a double or formatInteger as an int.
                    // Otherwise the string is shown as received.
                    offerReward = if (AccountUtil.instance.isPappa()) {
                        currentOffers.optString("rewardPappa", "0").let {
                            if (OfferUtil.instance.isUrl(currentOffers.optString("rewardPappa", "0"))) {
                                OfferUtil.instance.formatAmount(currentOffers.optDouble("rewardPappa", 0.0))
                            } else it
                        }
                    } else {
                        currentOffers.optString("reward", "0").let {
                            if (OfferUtil.instance.isUrl(currentOffers.optString("reward", "0"))) {
                                OfferUtil.instance.formatInteger(currentOffers.optInt("reward", 0))
                            } else it
                        }
                    }
                    tvRewardShibAmount.text = offerReward

                    // The video card is kept in videoCard so the timer can update it later. It
                    // starts with the grey icon until updateVideoCard or updateVideoCardReady swaps
                    // it.
                    if (currentOffers.getInt("id") == 12) {
                        // The card is made visible only when another video may be shown now.
                        // Otherwise its visibility is left as inflated.
                        val showVideoCard = RewardHelper.canShowRewardedVideo(requireContext(), true)
                        if (showVideoCard) {
                            llButtomLayer.visibility = View.VISIBLE
                        }

                        videoCard = llButtomLayer
                        // Starts with the grey icon. updateVideoCard or updateVideoCardReady swap
                        // it later.
                        setImageView(offerIcon, videoLoadingImageId!!)

                        // Runs each time the video card is drawn, refreshing the ad network, the
                        // reward ad and the banner.
                        reviewAdNetwork()
                    } else {
                        // Icon URLs containing ".gif" after the first character are loaded with
                        // Glide, which plays animated GIFs, and all others with Picasso.
                        if (currentOffers.optString("icon", "").toString().indexOf(".gif") > 0)
                            Glide.with(this@EarnFragment).load(currentOffers.optString("icon", "").toString()).into(offerIcon)
                        else
                            Picasso.get().load(currentOffers.getString("icon")).into(offerIcon)
                    }

                    newitems_card_list.addView(llButtomLayer)

                } catch (ex: java.lang.Exception) {

                }

                // The checks run in order: hideAfterClick removes the card with a toast; the video
                // card starts an ad; instant offers open their URL; offers already in progress are
                // removed with a toast; anything else opens NewTaskDialog in mode 0. Any exception
                // reports "28", and a toast is added only for the one exact message compared
                // below.
                llButtomLayer.setOnClickListener {
                    try {
                        val hideAfterClick = currentOffers.optBoolean("hideAfterClick", false)
                        if (hideAfterClick) {
                            Toast.makeText(requireContext(), "This task is already started", Toast.LENGTH_LONG).show()
                            newitems_card_list.removeView(llButtomLayer)
                        } else {

                            if (currentOffers.getInt("id") == 12) {
                                watchAdButtonClickListener()
                            } else if (currentOffers.optInt("instant") == 1) {
                                // The URL is built by OfferUtil from the offer and this fragment,
                                // then opened through PrivacyOptionsDialog.
                                val pageToVisit = OfferUtil.getOfferUrl(currentOffers, this)
                                PrivacyOptionsDialog.openUrl(requireContext(), pageToVisit)
                            } else if (TaskQueue.instance.isInProgress(currentOffers.getInt("id"))) {
                                Toast.makeText(requireContext(), "This task is already started", Toast.LENGTH_LONG).show()
                                newitems_card_list.removeView(llButtomLayer)
                            } else {
                                try {
                                    val dialog = NewTaskDialog()
                                    dialog.offer = currentOffers
                                    dialog.creatorFragment = this
                                    dialog.mode = 0
                                    dialog.show(this.requireFragmentManager(), "New Aid")
                                } catch (e: Exception) {
                                    Toast.makeText(context, "Cannot display the task at the moment. ", Toast.LENGTH_SHORT).show()
                                }

                            }
                        }
                    } catch (ex: Exception) {
                        if (ex.message == "Ad failed to display! Please disable the \"Don't Keep Activities\" setting in your developer settings!") {
                            Toast.makeText(context, "Video cannot be displayed. " + ex.message, Toast.LENGTH_SHORT).show()
                        }
                        CallApiTask.start(TAG, mHandler, "lua", AccountUtil.instance.cachedToken, "28")
                    }
                }
            } catch (e: Exception) {
                Log.d(TAG, "CallAPI 1 error:" + e.message)
                Log.d(TAG, "CallAPI 2 error:$currentOffers")

            }
        }

    }

    /**
     * Result 1 or 2 opens NewTaskDialog at position 1. Result 1 uses mode 2 when status is 90 and
     * mode 1 otherwise, and result 2 uses mode 0. Result 9 shows "no longer valid", and any other
     * result shows the generic error. For example, result 1 with status 90 opens mode 2.
     */
    public fun showTask(result: Int, status: Int, task: JSONObject?) {
        when (result) {
            1, 2 -> {
                val dialog = NewTaskDialog()
                dialog.offer = task
                dialog.creatorFragment = this
                dialog.position = 1
                when (result) {
                    1 -> {
                        if (status == 90)
                            dialog.mode = 2
                        else
                            dialog.mode = 1
                    }

                    2 -> {
                        dialog.mode = 0
                    }
                }
                dialog.show(this.requireFragmentManager(), "New Aid")
            }
            9 -> {
                Toast.makeText(context, resources.getString(R.string.task_no_longer_valid), Toast.LENGTH_LONG).show()
            }
            else -> Toast.makeText(context, resources.getString(R.string.task_return_error), Toast.LENGTH_LONG).show()
        }
    }

    override fun onCoinListRefreshed() {
    }

    /**
     * Besides inflating the menu, this caches the two items, swaps the badge logo in pappa mode
     * and redraws the balance now that the badges exist. A user who is not logged in gets a dummy
     * account request, or the setup dialog when offline.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.main_menu, menu)
        rewardAmountMenuItem = menu.findItem(R.id.rewards)
        networkSizeMenuItem = menu.findItem(R.id.networkSize)
        if (AccountUtil.instance.isPappa()) {
            rewardAmountMenuItem?.actionView?.findViewById<ImageView>(R.id.ivCustomBadge)?.setImageResource(R.drawable.pappa_logo)
        }

        try {
            // Menu items with a custom action view do not pass taps on to onOptionsItemSelected,
            // so each action view needs its own listener. Rewards goes to history tab 2 and
            // network size to tab 3.
            rewardAmountMenuItem!!.actionView?.setOnClickListener {
                if (activity is HomeActivity2 && context != null) {
                    (activity as HomeActivity2).switchToHistory()
                    (activity as HomeActivity2).selectTab(2)
                }
            }

            networkSizeMenuItem!!.actionView?.setOnClickListener {
                if (activity is HomeActivity2 && context != null) {
                    (activity as HomeActivity2).switchToNetwork()
                    (activity as HomeActivity2).selectTab(3)
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        val currentBalanceStr = AccountUtil.instance.readString(requireContext(), "balance")
        // Skipped when no balance is stored, so the badge keeps its layout text.
        if (currentBalanceStr != null && currentBalanceStr != "") {
            updateBalance(currentBalanceStr)
        }

        if (!(AccountUtil.instance.isLoggedIn(requireContext()))) {
            if (NetworkUtils.isNetworkAvailable(activity)) {
                // Logged under its own tag, with the stored device id and the advertising id.
                CallApiTask.start("CM_LaunchActivity", mHandler, "createDummyAccount", AccountUtil.instance.readString(requireContext(), "deviceId"), RewardHelper.advertisingId)
            } else {
                val dialog = AccountSetupDialog()
                dialog.setCreatorFragment(this)
                dialog.show(requireFragmentManager(), "")
            }
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * The order matters: strings and drawable ids are set before initializeUI builds the video
     * card, the banner is created before initializeUI calls updateBannerView, and mHandler is
     * assigned only after everything else.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val mView = inflater.inflate(R.layout.fragment_earn, container, false)


        // Setup userId
        userId = AccountUtil.instance.readString(requireContext(), "userId")
        AccountUtil.instance.setUserId(userId!!)
        AccountUtil.instance.paused = false
        // Setup ToolBar
        val toolbar = mView.findViewById<Toolbar>(R.id.toolbar)
        toolbar?.title = resources.getString(R.string.new_offers)
        (activity as AppCompatActivity).setSupportActionBar(toolbar)
        // Needed so onCreateOptionsMenu gets called for this fragment.
        setHasOptionsMenu(true)
        videoText = resources.getString(R.string.watch_a_video)
        videoTextWaiting = resources.getString(R.string.video_loading)
        watchavideo1 = resources.getString(R.string.watch_a_video_and_earn_1)

        // Looked up by name. getIdentifier returns 0 when no drawable has that name.
        videoImageId = resources.getIdentifier("video", "drawable", requireActivity().packageName)
        videoLoadingImageId = resources.getIdentifier("video_grey", "drawable", requireActivity().packageName)

        watchavideo2 = resources.getString(R.string.watch_a_video_and_earn_2)
        // The presenter can call back into this view from here on, and the lifecycle observer set
        // two lines below lets it follow this fragment's lifecycle.
        earnPresenter.attachView(this)

        FirebaseCrashlytics.getInstance().log(TAG)

        lifecycle.addObserver(earnPresenter)

        banner = AdManager.instance.createBannerAd(this)

        initializeUI(mView)

        FirebaseCrashlytics.getInstance().log("EarnFragment")

        // userBalance was set by initializeUI's updateBalance call. The news dialog opens only for
        // a non-zero balance, while the referral news is not dismissed and no referral code is
        // stored.
        if (userBalance != "0") {
            if (!AccountUtil.instance.readBoolean(requireContext(), "referral_news_hide") && AccountUtil.instance.readString(requireContext(), "referral_code") == "") {
                val newsDialog = NewsDialog()
                newsDialog.creatorFragment = this
                newsDialog.show(requireFragmentManager(), "New Dialog")

            }
        }
        // Replies to CallApiTask calls are delivered on the main looper with this fragment as
        // their target.
        mHandler = ServerAPIHandler(requireContext(), Looper.getMainLooper(), this, null)
        return mView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onExchangeListRefreshed() {
    }

    /**
     * Needs the view to exist, because requireView throws once the view is gone.
     */
    override fun onNetworkError(errorMessage: String) {
        val layout = requireView().findViewById<LinearLayout>(R.id.llTransactionList)
        Snackbar.make(layout, errorMessage, Snackbar.LENGTH_LONG).show()
    }

    /**
     * Handles the same two items as the action-view listeners, returning true so the tap counts as
     * consumed. Any other item goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.networkSize -> {

                if (context != null) {
                    (activity as HomeActivity2).switchToNetwork()
                    (activity as HomeActivity2).selectTab(3)
                }
                return true
            }
            R.id.rewards -> {
                if (context != null) {
                    (activity as HomeActivity2).switchToHistory()
                    (activity as HomeActivity2).selectTab(2)
                }
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Both stop before super.onPause, and onResume starts them again.
     */
    override fun onPause() {
        rewardNotificationService?.stop()
        videoCounter?.stopTimer()
        super.onPause()
    }

    /**
     * The order of steps: mark unpaused, start notifications, reset the video card, refresh the ad
     * network, run refreshView (which consumes lastEarnedReward), redraw from cached offers,
     * restart the timer, update the flag once a country is known, then send any pending task id.
     */
    override fun onResume() {
        super.onResume()
        AccountUtil.instance.paused = false
        rewardNotificationService?.start()
        // Zero seconds puts the video card in its ready state. The call does nothing if no card
        // has been drawn yet.
        updateVideoCard(0)
        reviewAdNetwork()
        refreshView()

        placeOfferwallOffers(null, false)
        videoCounter?.startTimer()

        try {
            if (AccountUtil.instance.country != "") {
                updateFlag()
            }

        } catch (ex: java.lang.Exception) {
        }

        checkIfTaskIdExists()
    }

    /**
     * Network errors are ignored, and the reward ad and banner are refreshed afterwards in every
     * case.
     */
    private fun reviewAdNetwork() {
        try {
            AdManager.instance.refreshNetwork(requireActivity())
        } catch (ex: Exception) {

        }

        updateRewardAdElements()
        updateBannerAdElements()
    }

    /**
     * Errors from setImageResource are ignored, so the image view keeps its previous image.
     */
    private fun setImageView(imageView: ImageView, id: Int) {
        try {
            imageView.setImageResource(id)
        } catch (ex: Exception) {
        }
    }

    /**
     * On selection this saves the country name and code, closes the picker, stores the lower-cased
     * code through updateCountry and redraws the flag. No picker is shown when fragmentManager is
     * null.
     */
    private fun openCountryPicker() {
        val picker = CountryPickerDialog.newInstance(
                getString(R.string.select_country)
        )
        picker.setListener { name, code, dialCode, flagDrawableResId ->
            Log.d(TAG, "Country  selected $name,$code")
            PrefUtil.putString(requireContext(), "DefaultCountry", name)
            PrefUtil.putString(requireContext(), "DefaultCountryCode", code)
            picker.dismiss()
            // Android resource names are lower case, and updateFlag builds a drawable name from
            // this code.
            AccountUtil.instance.updateCountry(code.lowercase(Locale.getDefault()), 1)

            updateFlag()

        }
        val supportFragmentManager = fragmentManager
        if (supportFragmentManager != null) {
            picker.show(supportFragmentManager, "COUNTRY_PICKER")
        }

    }

    /**
     * Screen 4 switches to history and selects tab 4, screen 13 opens ReferralActivity, and all
     * other values are ignored.
     */
    override fun switchScreen(screen: Int) {
        try {
            if (context != null) {
                if (screen == 4) {
                    (activity as HomeActivity2).switchToHistory()
                    (activity as HomeActivity2).selectTab(4)
                } else if (screen == 13) {
                    startActivity(ReferralActivity.createIntent(requireActivity()))
                }
            }
        } catch (ex: Exception) {
        }
    }

    override fun updateApp() {
        val dialog = UpdateDialog()
        dialog.showFragmentUpdateDialog(this)
    }

    override fun updateBalance(balance: String) {
        userBalance = balance
        try {
            val newBalanceStr = OfferUtil.instance.formatAmount(balance.toDouble())

            rewardAmountMenuItem?.actionView?.findViewById<TextView>(R.id.tvCustomBadge)?.text = newBalanceStr
            tvEarningAmount?.text = AccountUtil.instance.pappalongCurrency + "   " + newBalanceStr
            tvEarningAmount2?.text = "$  " + OfferUtil.instance.formatRewardAmount(balance.toDouble())


            networkSizeMenuItem?.actionView?.findViewById<TextView>(R.id.tvCustomBadge)?.text = "" + AccountUtil.instance.userLevel

        } catch (ex: java.lang.Exception) {
        }
    }

    /**
     * When the primary network is off, the layout's contents are replaced with the ad view once
     * the banner is loaded. When it is on, the layout is hidden, and nothing here makes it visible
     * again.
     */
    override fun updateBannerView() {
        try {
            val isPrimaryNetwork = AccountUtil.instance.isPrimaryNetwork
            if (!isPrimaryNetwork) {
                if (banner != null && banner!!.isLoaded() && banner?.getAdView() != null) {
                    bannerLinearLayout.removeAllViews()
                    bannerLinearLayout.addView(banner?.getAdView())
                }
            } else {
                bannerLinearLayout.visibility = View.GONE
            }
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
        }
    }

    override fun updateInProgressTasks() {
    }

    /**
     * Stores the values the next placeOfferwallOffers uses. listOffersSize is also written there,
     * so whichever call runs last sets the skip offset.
     */
    fun updateLoadMoreButton(newOffersSize: Int, moreOffers: Boolean) {

        tvLoadingText?.visibility = View.GONE
        if (moreOffers) {
            tvLoadMoreText?.visibility = View.VISIBLE
        } else {
            tvLoadMoreText?.visibility = View.GONE
        }
        listOffersSize = newOffersSize
        this.moreOffers = moreOffers

    }

    /**
     * Unlike checkAdInitialization, this creates a new reward ad on every call and then both loads
     * and preloads it.
     */
    fun updateRewardAdElements() {
        if (AccountUtil.instance.isRewardedEnabled) {

            if ((AccountUtil.instance.isAppLovinRewarded
                            && AppLovinManager.instance.isUserIdentified())
                    || (AccountUtil.instance.isAdColonyRewarded
                            && AdColonyManager.instance.isAdAvailable)) {

                rewardAd = (AdManager.instance.createRewardAd(this))

                if (rewardAd != null) {
                    rewardAd!!.load()
                    rewardAd!!.preload()
                }
            }

        }
    }

    /**
     * Refreshes the reward range, the description and the key-0 entry on every call. Zero or less
     * shows the ready text and play icon, and any positive count shows a countdown with the grey
     * icon. For example, 1 gives "1 second", 45 gives "45 seconds", 90 gives "1 minute", 300 gives
     * "5 minutes", and 3700 gives hours 1 and minutes (3700 - 3600) / 60 = 1, joined with the
     * short hour and minute strings.
     */
    fun updateVideoCard(seconds: Long) {
        if (videoCard != null) {

            var offercard = videoCard?.findViewById<View>(R.id.tvOffercardName) as TextView
            var offerIcon = videoCard?.findViewById<View>(R.id.ivOfferIcon) as ImageView
            var offerReward = videoCard?.findViewById<View>(R.id.tvRewardAmount) as TextView
            offerReward.text = RewardHelper.getRewardRangeText()

            val offer = createVideoAdJson()

            // Keeps key 0 in the map up to date with the current reward range, so a later redraw
            // uses it. Key 0 holds a real offer when the list was built without the video card.
            if (hashMapOffers[0]?.optInt("id") == 12) hashMapOffers[0] = offer

            (videoCard?.findViewById<View>(R.id.tvOffercardShortDesc) as TextView).text = offer.optString("requirements")

            if (seconds <= 0) {
                offercard.text = resources.getString(R.string.watch_a_video)

                setImageView(offerIcon, videoImageId!!)
            } else {
                val secondsString = resources.getString(R.string.seconds)
                val secondString = resources.getString(R.string.second)

                val minuteString = resources.getString(R.string.minute)

                val minutesString = resources.getString(R.string.minutes)

                val hourString = resources.getString(R.string.hour_short)

                val minuteShortString = resources.getString(R.string.minute_short)
                // Compares the count's text form with "1" to choose the singular word.
                val timeString: String = if (seconds.toString() == "1") {
                    seconds.toString() + " " + secondString
                } else if (seconds > 60 && seconds < 120) {
                    (seconds / 60).toString() + " " + minuteString
                } else if (seconds > 120 && seconds <= 3600) {
                    (seconds / 60).toString() + " " + minutesString
                } else if (seconds > 3600) {
                    val hours = seconds / 3600
                    val minutes = (seconds - 3600 * hours) / 60
                    hours.toString() + hourString + ":" + minutes + minuteShortString
                } else {
                    seconds.toString() + " " + secondsString
                }
                val nextVideo = resources.getString(R.string.next_video_in)

                offercard.text = "$nextVideo $timeString"

                setImageView(offerIcon, videoLoadingImageId!!)
            }
        }

    }

    /**
     * Refreshes the same three parts as updateVideoCard. It then shows the play text and icon when
     * showPlayButton is true, and the waiting text and grey icon when it is false.
     */
    fun updateVideoCardReady(showPlayButton: Boolean) {
        if (videoCard == null) {
            return
        }

        var offercard = videoCard?.findViewById<View>(R.id.tvOffercardName) as TextView
        var offerIcon = videoCard?.findViewById<View>(R.id.ivOfferIcon) as ImageView
        var offerReward = videoCard?.findViewById<View>(R.id.tvRewardAmount) as TextView
        offerReward.text = RewardHelper.getRewardRangeText()
        val offer = createVideoAdJson()

        if (hashMapOffers[0]?.optInt("id") == 12) hashMapOffers[0] = offer

        (videoCard?.findViewById<View>(R.id.tvOffercardShortDesc) as TextView).text = offer.optString("requirements")

        if (showPlayButton) {
            offercard.text = videoText
            setImageView(offerIcon, videoImageId!!)
        } else {
            offercard.text = videoTextWaiting
            setImageView(offerIcon, videoLoadingImageId!!)
        }

    }


    /**
     * Hides the instant rewards, the loading text and the skeleton, then leaves the VPN card as
     * the list's only child. Clearing the list first detaches the card from any earlier call, so
     * adding it again does not throw.
     */
    fun showVpnCard() {

        clInstantRewards?.visibility = View.GONE
        tvLoadingText?.visibility = View.GONE
        newTasksSkeletonLottie!!.visibility = View.GONE
        newitems_card_list.removeAllViews()
        newitems_card_list.addView(vpnCard)

    }

    companion object {
        /**
         * Used in log lines and as the first argument to the CallApiTask.start calls in this
         * class.
         */
        const val TAG = "CM_EarnFragment"
    }

}
