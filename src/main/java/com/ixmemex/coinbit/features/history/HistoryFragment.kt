/*
 * Shows the signed-in user's reward history as a paged list of cards, with a balance summary, a
 * toolbar menu, a banner ad, a filter dialog and a cashout entry point. onCreateView sets up the
 * toolbar, the presenter and the banner, then initializeUI binds the views, builds a
 * ServerAPIHandler on the main looper and starts the first "hi" history request through
 * CallApiTask. Results come back through the override methods: updateBalance fills the balance
 * views, and updateInProgressTasks turns the JSON array left in AccountUtil.extraArray into cards.
 * clearListOnLoad carries the clear-or-append choice from loadHistory to that later callback.
 * Every resume sends a "ba" request through refreshView.
 */
package com.ixmemex.coinbit.features.history

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout

import com.airbnb.lottie.LottieAnimationView
import com.ixmemex.coinbit.CoinBitApplication
import com.ixmemex.coinbit.R
import com.ixmemex.coinbit.features.CoinRepository
import com.ixmemex.coinbit.features.Feature
import com.ixmemex.coinbit.features.HomeActivity2
import com.ixmemex.coinbit.features.earn.ServerAPIHandler
import com.ixmemex.coinbit.features.redeem.RedeemActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.squareup.picasso.Picasso

import login.AccountSelectionDialogFragment

import org.json.JSONObject

import com.ixmemex.coinbit.features.history.filter.FilterAdapter
import com.ixmemex.coinbit.features.history.filter.FilterOption

import app.account.AccountUtil
import app.account.CallApiTask
import app.account.NetworkUtils
import app.account.OfferUtil
import app.account.RewardHelper

import app.ui.BaseFragment
import app.ui.UpdateDialog

import ads.AdManager
import ads.BannerAd

import dialogs.AccountSetupDialog

import notifications.RewardNotificationService

/**
 * Loading always goes through CallApiTask with serverHandler as the reply target, and the override
 * methods below are how new data reaches the screen.
 */
class HistoryFragment : BaseFragment(), Feature {
    private var rewardRevokedText: String? = null
    private var filterIcon: ImageView? = null
    private var rewardsMenuItem: MenuItem? = null
    private var networkSizeMenuItem: MenuItem? = null
    private var userId: String? = null
    private var serverHandler: Handler? = null
    private var balance: String? = null
    private var isResumed = true
    private lateinit var bannerLinearLayout: LinearLayout
    private var earningAmountView: TextView? = null
    private var earningAmount2View: TextView? = null
    private var summaryLayout: ConstraintLayout? = null
    private var secondaryLayout: ConstraintLayout? = null
    private var cardListLayout: LinearLayout? = null
    private var inProgressInfoView: TextView? = null
    private var subtitleView: TextView? = null
    private var headerTextView: TextView? = null
    private var bannerAd: BannerAd? = null
    private var loadMoreButton: ConstraintLayout? = null
    /**
     * Holds the clear flag of the most recent loadHistory call, so that updateInProgressTasks,
     * which runs later, knows whether to rebuild the list or append a page to it.
     */
    private var clearListOnLoad = false
    /**
     * Lazy, so the repository is first built when the presenter is, inside onCreateView.
     */
    private val coinRepo by lazy {
        CoinRepository(CoinBitApplication.getInstance())
    }
    private val presenter by lazy {
        HistoryPresenter(coinRepo)
    }

    /**
     * These labels are assigned in onCreateView and read while cards are built; reading one before
     * it is assigned throws UninitializedPropertyAccessException.
     */
    private lateinit var completedTaskText: String
    private lateinit var watchedVideoText: String
    private lateinit var otherText: String
    private lateinit var dailyBonusText: String
    private lateinit var rewardedReportingText: String
    private lateinit var registrationBonusText: String
    private lateinit var referrerBonusText: String
    private lateinit var friendText: String
    private lateinit var referralCompletedText: String
    private var skeletonAnimation: LottieAnimationView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_history, container, false)
        // Reads the stored "userId" value for this user.
        userId = AccountUtil.getInstance().readString(requireContext(), "userId")
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        if (toolbar != null) {
            toolbar.title = resources.getString(R.string.new_rewards)
        }
        // The host must be an AppCompatActivity; a null activity fails at the non-null assertion
        // below.
        val baseActivity = activity as AppCompatActivity?
        baseActivity!!.setSupportActionBar(toolbar)

        // The view is attached before the presenter is registered as a lifecycle observer, so it
        // already has a view when lifecycle events reach it.
        presenter.attachView(this)
        lifecycle.addObserver(presenter)


        // Must run before initializeUI, because updateBannerView, called from there, reads
        // bannerAd.
        bannerAd = AdManager.instance.createBannerAd(this)

        initializeUI(view)
        // Without this, onCreateOptionsMenu is never called and the rewards and network items stay
        // null.
        setHasOptionsMenu(true)
        FirebaseCrashlytics.getInstance().log("HistoryFragment")
        FirebaseCrashlytics.getInstance().log(TAG)

        // Started in onResume and stopped in onPause, so it only runs while the screen is in the
        // foreground.
        rewardNotificationService = RewardNotificationService(this)

        // Labels are composed once here, for example the task label is the localized string
        // followed by " :", and the daily bonus is two strings joined by a space.
        completedTaskText = resources.getString(R.string.you_completed_a_task) + " :"
        watchedVideoText = resources.getString(R.string.you_watched_a_video)
        otherText = resources.getString(R.string.other)
        dailyBonusText =
            resources.getString(R.string.daily_bonus) + " " + resources.getString(R.string.earned)
        registrationBonusText =
            resources.getString(R.string.registration_bonus) + " " + resources.getString(R.string.earned)
        referrerBonusText = resources.getString(R.string.referrer_addd_bonus)
        friendText = resources.getString(R.string.your_friend)
        referralCompletedText =
            resources.getString(R.string.referral_completed_task) + " :"
        rewardedReportingText = resources.getString(R.string.rewarded_reporting_rewards)

        rewardRevokedText = resources.getString(R.string.reward_revoked)


        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun initializeUI(view: View) {

        // Must be bound before updateBannerView, which uses this lateinit field directly.
        bannerLinearLayout = view.findViewById(R.id.llbannerAd)
        updateBannerView()

        headerTextView = view.findViewById(R.id.clt_information)

        summaryLayout = view.findViewById(R.id.clt_summary)
        subtitleView = view.findViewById(R.id.subTitleTextView)
        subtitleView?.visibility = View.GONE

        val tvSummaryTasksLabel = view.findViewById<TextView>(R.id.tvCompletedTasksLabel)
        tvSummaryTasksLabel.text = resources.getString(R.string.completed_tasks) + " :"

        secondaryLayout = view.findViewById(R.id.clt_summary)
        earningAmountView = view.findViewById(R.id.tvEarningAmount)
        earningAmount2View = view.findViewById(R.id.tvEarningAmount2)
        // Shows the cached balance at once. The menu does not exist yet, so only the two summary
        // text views are filled here; the toolbar points are filled again in onCreateOptionsMenu.
        val balance = AccountUtil.getInstance().readString(requireContext(), "balance")
        if (balance != null) {
            updateBalance(balance)
        }
        cardListLayout = view.findViewById(R.id.ll_card_list)
        inProgressInfoView = view.findViewById(R.id.tvInprogressTasksInfo)

        // The skeleton placeholder plays until the first list callback hides it in
        // updateInProgressTasks.
        skeletonAnimation = view.findViewById<LottieAnimationView>(R.id.animationView)
        skeletonAnimation!!.setAnimation(R.raw.skeleton)
        skeletonAnimation!!.playAnimation()

        // Replies are dispatched on the main looper, so callbacks that touch views run on the UI
        // thread. This fragment is passed in as the target.
        serverHandler = ServerAPIHandler(
            requireContext(),
            android.os.Looper.getMainLooper(),
            this,
            null
        )

        val refreshButton = view.findViewById<ImageView>(R.id.ivRefreshIcon)
        refreshButton?.setOnClickListener {
            // A manual refresh restarts from offset "0" and clears the list.
            loadHistory(true, "0")
        }
        filterIcon = view.findViewById<ImageView>(R.id.ivFilter)

        filterIcon?.setOnClickListener {
            // The filter needs the network; offline, the account setup dialog is shown instead.
            if (NetworkUtils.isNetworkAvailable(activity)) {
                showFilterDialog()
            } else {
                val accountSetupDialog = AccountSetupDialog()
                accountSetupDialog.setCreatorFragment(this)
                accountSetupDialog.show(requireFragmentManager(), "")
            }


        }

        val cashoutButton = view.findViewById<ImageView>(R.id.ivCashout)
        cashoutButton.setOnClickListener {
            // Cashout opens RedeemActivity only for logged-in users who are not VIP. Everyone else
            // gets the account selection dialog.
            if (AccountUtil.getInstance().isLoggedIn(context) && !AccountUtil.getInstance()
                    .isVipUser(requireContext())
            ) {
                try {
                    startActivity(
                        RedeemActivity.createIntent(
                            requireActivity()
                        )
                    )
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            } else {
                val selectionDialog = AccountSelectionDialogFragment()

                selectionDialog.setCreatorFragment(this)
                selectionDialog.show(requireFragmentManager(), "New Aid")
            }
        }
        loadMoreButton = view.findViewById<ConstraintLayout>(R.id.clLoadMoreButton)
        loadMoreButton?.setOnClickListener {
            // The button is hidden while a page loads and is appended again by
            // updateInProgressTasks if the page has records. The offset is the number of cards
            // shown: with a header, 10 cards and the button there are 12 children, so "10" is
            // sent.
            loadMoreButton?.visibility = View.INVISIBLE
            // skip the header and the load-more button when counting loaded records
            loadHistory(false, (cardListLayout?.childCount?.minus(2)).toString())
        }
        // The first page is requested as soon as the views are bound, or the setup dialog is shown
        // when offline.
        if (NetworkUtils.isNetworkAvailable(activity)) {
            loadHistory(true, "0")
        } else {
            val accountSetupDialog = AccountSetupDialog()
            accountSetupDialog.setCreatorFragment(this)
            // If the fragment manager is null, no dialog is shown.
            fragmentManager?.let { accountSetupDialog.show(it, "") }

        }
    }

    /**
     * Offers five filter options with ids 0 to 4. Handling the choice is left to FilterAdapter,
     * which receives this fragment and the dialog.
     */
    private fun showFilterDialog() {
        val view = layoutInflater.inflate(R.layout.history_filter_dialog, null)
        val builder = AlertDialog.Builder(requireContext())
        builder.setView(view)

        val sortOptions = java.util.ArrayList<FilterOption>()
        sortOptions.add(FilterOption(0, context?.resources?.getString(R.string.all)))
        sortOptions.add(FilterOption(1, context?.resources?.getString(R.string.only_videos)))
        sortOptions.add(FilterOption(2, context?.resources?.getString(R.string.only_tasks)))
        sortOptions.add(FilterOption(3, context?.resources?.getString(R.string.only_system)))
        sortOptions.add(FilterOption(4, context?.resources?.getString(R.string.only_referral)))


        // The dialog is created before the adapter so the adapter can hold it.
        val dialog = builder.create()
        val adapter = FilterAdapter(
            requireContext(),
            this,
            dialog,
            sortOptions
        )

        val listView = view.findViewById<ListView>(R.id.sortListView)
        listView.setAdapter(adapter)
        dialog.show()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {


        inflater.inflate(R.menu.main_menu, menu)
        rewardsMenuItem = menu.findItem(R.id.rewards)
        networkSizeMenuItem = menu.findItem(R.id.networkSize)

        val accountUtil = AccountUtil.getInstance()
        // For this account flavour, the rewards item shows a different logo.
        if (accountUtil.isPappa) {
            rewardsMenuItem?.actionView?.findViewById<ImageView>(R.id.imageRewards)
                ?.setImageResource(R.drawable.pappa_logo)
        }
        // The click casts the host to HomeActivity2 and opens tab 3, the network tab.
        networkSizeMenuItem!!.actionView?.setOnClickListener {
            if (context != null) {
                (activity as HomeActivity2).switchToNetwork()
                (activity as HomeActivity2).selectTab(3)
            }
        }

        // Filled again now that the menu items exist, so the toolbar points view shows the cached
        // balance.
        val balance = accountUtil.readString(requireContext(), "balance")
        if (balance != null) {
            updateBalance(balance)
        }

        // A user who is not logged in gets a "createDummyAccount" request built from the stored
        // device id and the advertising id, or the setup dialog when offline.
        if (!accountUtil.isLoggedIn(requireContext())) {
            if (NetworkUtils.isNetworkAvailable(activity)) {
                val deviceId = accountUtil.readString(requireContext(), "deviceId")
                CallApiTask.start(
                    "CM_LaunchActivity", serverHandler, "createDummyAccount",
                    deviceId, RewardHelper.advertisingId
                )
            } else {
                val accountSetupDialog = AccountSetupDialog()
                accountSetupDialog.setCreatorFragment(this)
                accountSetupDialog.show(requireFragmentManager(), "")

            }
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        val id = item.itemId

        return super.onOptionsItemSelected(item)
    }

    /**
     * Pairs with onResume, so the notification service only runs while the fragment is resumed.
     */
    override fun onPause() {
        rewardNotificationService?.stop()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        rewardNotificationService?.start()
        isResumed = true
        // Each resume fetches fresh data from the server.
        refreshView()
    }

    /**
     * Shows the summary once a profile is loaded, then sends a "ba" request with the cached token,
     * "0" and the coin-first flag as "true" or "false".
     */
    override fun refreshView() {
        val accountUtil = AccountUtil.getInstance()
        if (accountUtil.isProfileLoaded) {
            summaryLayout?.visibility = View.VISIBLE
            inProgressInfoView?.visibility = View.GONE
        }

        if (NetworkUtils.isNetworkAvailable(activity)) {
            CallApiTask.start(
                TAG,
                serverHandler,
                "ba",
                accountUtil.cachedToken,
                "0",
                accountUtil.isCoinFirst(requireContext()).toString()
            )
        } else {
            // Any exception from showing the dialog is swallowed, and the screen then simply has
            // no dialog.
            try {
                val accountSetupDialog = AccountSetupDialog()
                accountSetupDialog.setCreatorFragment(this)
                accountSetupDialog.show(childFragmentManager, "")
            } catch (ignored: java.lang.Exception) {
            }
        }
    }

    /**
     * Maps the stored clientId filter to a server record type, tints the filter icon and requests
     * one page from startCount. For example, "videos" sends "4", "tasks" "3", "referrals" "5" and
     * "system" "1". An empty value, "all" or any other value sends "" for the type.
     */
    fun loadHistory(clear: Boolean, startCount: String) {
        val accountUtil = AccountUtil.getInstance()

        // The icon is white when no filter is set and blue otherwise, including for a value that
        // maps to no record type.
        if (accountUtil.clientId == "" || accountUtil.clientId == "all") {
            filterIcon?.setColorFilter(resources.getColor(R.color.colorwhite))
        } else {
            filterIcon?.setColorFilter(resources.getColor(R.color.colorblue))

        }

        var recordType = ""
        if (accountUtil.clientId != "" && accountUtil.clientId != "all") {
            if (accountUtil.clientId == "videos") {
                recordType = "4"
            } else if (accountUtil.clientId == "tasks") {
                recordType = "3"
            } else if (accountUtil.clientId == "referrals") {
                recordType = "5"
            } else if (accountUtil.clientId == "system") {
                recordType = "1"
            }
        }
        // Set before the request so that the callback handling the reply sees this call's choice.
        clearListOnLoad = clear
        CallApiTask.start(
            "CM_TaskFragment",
            serverHandler,
            "hi",
            accountUtil.cachedToken,
            recordType,
            startCount
        )
    }

    override fun updateBalance(balance: String) {

        this.balance = balance
        try {
            val formattedBalance = OfferUtil.getInstance().formatNumber(
                balance.toDouble()
            )

            val rewardsActionView =
                rewardsMenuItem?.getActionView()
            val pointsView =
                rewardsActionView?.findViewById<TextView>(R.id.tvPoints)

            pointsView?.setText(formattedBalance)


            // The first summary line shows the currency label, three spaces, then the formatted
            // balance. The second shows "$" with the reward-formatted amount.
            earningAmountView?.text =
                AccountUtil.getInstance().pappalongCurrency + "   " + formattedBalance
            earningAmount2View?.setText(
                "$  " +
                        OfferUtil.getInstance().formatRewardAmount(balance.toDouble())
            )

            val accountUtil = AccountUtil.getInstance()
            // Persisted so that the next onCreateView and onCreateOptionsMenu can show the value
            // before the server answers.
            accountUtil.saveString(requireContext(), "balance", this.balance)

            val networkSizeView = networkSizeMenuItem?.actionView
            val sizeView = networkSizeView?.findViewById<TextView>(R.id.tvPoints)
            // The network item shows the user's level in the tvPoints view of its own action view.
            sizeView?.text =
                AccountUtil.getInstance().userLevel.toString()
        } catch (ignored: Exception) {
        }
    }

    /**
     * Builds one card per record in the pending array. When clearing, the list is emptied and a
     * header is added; when appending, the trailing load-more button is removed before the new
     * cards are added.
     */
    override fun updateInProgressTasks() {
        skeletonAnimation?.visibility = View.GONE
        // Each "hi" page is drawn once: the "ba" reply also lands here and finds the page taken.
        val cardListArray = AccountUtil.getInstance().extraArray ?: return
        AccountUtil.getInstance().extraArray = null
        if (clearListOnLoad) {
            cardListLayout?.removeAllViews()
        }

        if (clearListOnLoad) {
            val itemView = layoutInflater.inflate(
                R.layout.history_card_header,
                cardListLayout,
                false
            )

            cardListLayout?.addView(itemView)
        } else {
            // drop the load-more button, it is appended again after the new records
            cardListLayout?.removeViewAt(cardListLayout!!.childCount - 1)
        }

        var i = 0
        var jsonObject: JSONObject

        while (i < cardListArray.length()) {
            // Each record's "type" selects the label and text. 1 is registration, 2 daily bonus, 3
            // a task, 40 a referral's task, 35 a referral's video, 4 a video, 24 the referrer
            // bonus, 101 to 299 reporting rewards, and anything else "other". A missing type
            // counts as 0.
            jsonObject = cardListArray.getJSONObject(i)

            val itemView = layoutInflater.inflate(
                R.layout.history_card,
                cardListLayout,
                false
            )

            val ivIcon = itemView.findViewById<ImageView>(R.id.ivIcon)
            val tvDescLabel = itemView.findViewById<TextView>(R.id.tvDescLabel)
            val tvDesc = itemView.findViewById<TextView>(R.id.tvDesc)
            val tvAmount = itemView.findViewById<TextView>(R.id.tvAmount)
            val tvDate = itemView.findViewById<TextView>(R.id.tvDate)
            var icon = ""
            val recordType = jsonObject.optInt("type", 0)
            tvDescLabel.text = ""
            if (recordType == 1) {
                tvDesc.text = registrationBonusText
                tvDescLabel.visibility = View.GONE
            } else if (recordType == 2) {
                tvDesc.text = dailyBonusText
                tvDescLabel.visibility = View.GONE
            } else if (recordType == 3) {
                // A nonzero level is added to the anchor, so the anchor "Survey" with level 2
                // shows "Survey (Level:2)".
                val level = jsonObject.optInt("level_completed", 0)
                tvDescLabel.text = completedTaskText
                if (level == 0) {
                    tvDesc.text = jsonObject.optString("anchor", "")
                } else {
                    tvDesc.text = jsonObject.optString("anchor", "") + " (Level:" + level + ")"
                }
                if (jsonObject.has("icon")) {
                    icon = jsonObject.optString("icon", "")
                }
            } else if (recordType == 40) {
                val level = jsonObject.optInt("level_completed", 0)
                tvDescLabel.text = referralCompletedText
                if (level == 0) {
                    tvDesc.text = jsonObject.optString("anchor", "")
                } else {
                    tvDesc.text = jsonObject.optString("anchor", "") + " (Level:" + level + ")"
                }
                // A present but empty "rname" falls back to the friend label, and a missing one is
                // replaced by it, so the text always starts with a name.
                if (jsonObject.has("rname")) {
                    var name = jsonObject.optString("rname", "")
                    if (name == "") {
                        name = friendText
                    }
                    tvDesc.text = "$name " + tvDesc.text
                } else {
                    tvDesc.text = friendText + " " + tvDesc.text
                }
                if (jsonObject.has("icon")) {
                    icon = jsonObject.optString("icon", "")
                }
            } else if (recordType == 35) {

                tvDescLabel.text = referralCompletedText
                if (jsonObject.has("rname")) {
                    tvDesc.text =
                        jsonObject.optString("rname", friendText) + " " + watchedVideoText
                } else {
                    tvDesc.text = watchedVideoText
                }
                ivIcon.setImageResource(R.drawable.videox96)
            } else if (recordType == 4) {
                tvDesc.text = watchedVideoText
                ivIcon.setImageResource(R.drawable.videox96)
                tvDescLabel.visibility = View.GONE
            } else if (recordType == 24) {
                tvDesc.text = referrerBonusText
                ivIcon.setImageResource(R.drawable.referral_bonus)
                tvDescLabel.visibility = View.GONE
            } else if (recordType > 100 && recordType < 300) {
                tvDesc.text = rewardedReportingText
                tvDescLabel.visibility = View.GONE
            } else {
                tvDesc.text = otherText
                tvDescLabel.visibility = View.GONE
            }


            // A negative amount shows the revoked label, which makes the label visible again even
            // for types that hid it above.
            val amount = jsonObject.optDouble("amount", 0.0)
                try {
                    tvAmount.text = OfferUtil.getInstance().formatNumber(amount, 2, true)
                    if (amount < 0.0) {
                        tvDescLabel.text = rewardRevokedText
                        tvDescLabel.visibility = View.VISIBLE
                    }
                    // Only types 3 and 40 set an icon URL, and only when the "icon" key is
                    // present; other cards keep their layout or drawable icon.
                    if (icon != "") Picasso.get().load(icon).into(ivIcon)

                } catch (e: Exception) {
                    e.printStackTrace()
                }


            // A missing date shows "-".
            tvDate.text = jsonObject.optString("rDate", "-")

            cardListLayout?.addView(itemView)
            i++
        }

        // The load-more button comes back only when this page had records, so an empty page leaves
        // it off and paging ends.
        if (cardListArray.length() > 0) {
            loadMoreButton?.visibility = View.VISIBLE
            cardListLayout?.addView(loadMoreButton)
        }
    }

    @SuppressLint("SuspiciousIndentation")
    override fun updateBannerView() {
        try {
            var showNativeAd = false

            showNativeAd = AccountUtil.getInstance()
                .isPrimaryNetwork()

            if (!showNativeAd) {
                if (bannerAd != null) {
                    if (bannerAd!!.isLoaded()) {
                        bannerLinearLayout.removeAllViews()
                        bannerLinearLayout.addView(bannerAd!!.getAdView())
                    }
                }
            } else {
                bannerLinearLayout.visibility = View.GONE
            }
        } catch (ignored: Exception) {
            ignored.printStackTrace()
        }
    }

    /**
     * Screen switching does nothing here.
     */
    override fun switchScreen(pos: Int) {
    }

    /**
     * Shows the update dialog over this fragment.
     */
    override fun updateApp() {
        UpdateDialog().showFragmentUpdateDialog(this)
    }
}
