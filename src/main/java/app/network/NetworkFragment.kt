/*
 * Shows the user's referral network: a referral code with copy and share actions, three summary
 * counters that double as tabs, and a paged list of referral or reward cards. Building the view
 * sets up the widgets and sends the first requests through CallApiTask, tagged TAG_VALUE and bound
 * to the handler created in initializeUI. The public update methods take the JSON replies;
 * updateEarnings sets totalReferrals and then asks for the first referral page, which
 * updateReferralList needs to decide on its load-more button. currentTab chooses which list the
 * shared load-more button pages, and each reply rebinds the button with its own cursor. Balance
 * and banner state come from the options menu, refreshView and updateBannerView.
 */
package app.network

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import com.airbnb.lottie.LottieAnimationView
import com.ixmemex.coinbit.CoinBitApplication
import com.ixmemex.coinbit.R
import com.ixmemex.coinbit.features.CoinRepository
import com.ixmemex.coinbit.features.Feature
import com.ixmemex.coinbit.features.HomeActivity2
import com.ixmemex.coinbit.features.network.NetworkPresenter
import com.ixmemex.coinbit.features.earn.ServerAPIHandler
import com.ixmemex.coinbit.features.referral.ReferralActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.squareup.picasso.Picasso
import org.json.JSONArray
import org.json.JSONObject
import ads.AdManager
import ads.BannerAd
import app.account.AccountUtil
import app.account.CallApiTask
import app.account.NetworkUtils
import app.account.OfferUtil
import app.account.RewardHelper
import app.ui.BaseFragment
import app.ui.UpdateDialog
import dialogs.AccountSetupDialog
import notifications.RewardNotificationService

class NetworkFragment : BaseFragment(), Feature {
    /**
     * Last string handed to updateBalance, kept as given before it is formatted.
     */
    private var balance: String? = null
    /**
     * Both menu items exist only after onCreateOptionsMenu; until then updateBalance finds them
     * null and only saves the balance.
     */
    private var rewardsMenuItem: MenuItem? = null
    private var networkSizeMenuItem: MenuItem? = null
    /**
     * Handler for every TAG_VALUE request; it is created in initializeUI, so no request may be
     * sent before that point.
     */
    private var handler: Handler? = null
    private var resumed = true
    // 1 = referral list, 2 = rewards of the last 24 hours, 3 = lifetime rewards
    private var currentTab = 1
    /**
     * Built on first access; presenterLazy reads it through coinRepo, so the repository is created
     * when the presenter is.
     */
    private val coinRepoLazy: Lazy<CoinRepository> = lazy {
        CoinRepository(
            CoinBitApplication.getInstance()
        )
    }
    /**
     * First read in onCreateView through presenter.attachView, which creates both lazy objects at
     * that moment.
     */
    private val presenterLazy = lazy {
        NetworkPresenter(
            coinRepo
        )
    }
    private val coinRepo: CoinRepository
        get() = coinRepoLazy.value
    private val presenter: NetworkPresenter
        get() = presenterLazy.value
    private var userId: String? = null
    private var bannerAd: BannerAd? = null
    /**
     * lateinit: updateBannerView touches it before anything else, and its catch also takes the
     * UninitializedPropertyAccessException if it runs before initializeUI.
     */
    private lateinit var bannerLinearLayout: LinearLayout
    private var cardList: LinearLayout? = null
    private var referralCountText: TextView? = null
    private var earning24hText: TextView? = null
    private var lifetimeEarningText: TextView? = null
    private var loadingAnimation: LottieAnimationView? = null
    /**
     * The label strings are read once in onCreateView so that updateRewardList can reuse them for
     * every card.
     */
    private var completedTaskLabel: String? = null
    private var watchedVideoLabel: String? = null
    private var otherLabel: String? = null
    private var dailyBonusLabel: String? = null
    private var registrationBonusLabel: String? = null
    private var referrerAddedBonusLabel: String? = null
    private var referralLabel: String? = null
    private var referralCompletedLabel: String? = null
    private var rewardRevokedLabel: String? = null
    private var rewardedReportingLabel: String? = null
    /**
     * One shared view: it is appended as the last child of cardList after a page, and the next
     * page removes it again.
     */
    private var loadMoreButton: ConstraintLayout? = null
    private var referralCodeText: TextView? = null
    /**
     * Set by updateEarnings from key "c" and compared by updateReferralList with the number of
     * shown cards.
     */
    private var totalReferrals = 0


    /**
     * Runs once from onCreateView, after the banner ad has been created, and finds every view the
     * later update methods write to.
     */
    private fun initializeUI(view: View) {
        bannerLinearLayout = view.findViewById(R.id.llbannerAd)
        updateBannerView()
        // A new handler per view; requests already started hold the handler that was current when
        // they were sent.
        handler = ServerApiHandler(requireContext(), Looper.getMainLooper()!!, this)
        // The skeleton animation stands in for the list until the first reply replaces the list's
        // children.
        loadingAnimation = view.findViewById(R.id.animationView)
        loadingAnimation?.setAnimation(R.raw.skeleton)
        loadingAnimation?.playAnimation()
        earning24hText = view.findViewById(R.id.tvEarning24hours)
        // The three counters start empty and are filled by updateEarnings.
        earning24hText?.text = ""
        lifetimeEarningText = view.findViewById(R.id.tvEarningLifetime)
        lifetimeEarningText?.text = ""
        cardList = view.findViewById(R.id.ll_card_list)
        referralCountText = view.findViewById(R.id.tvReferralCount)
        referralCountText?.text = ""
        referralCodeText = view.findViewById(R.id.tvReferralCode)
        // A stored code is shown at once; an empty one triggers a "refco" request, and
        // reloadReferralCode later shows the stored result.
        var referralCode = AccountUtil.getInstance().readString(requireContext(), "referral_code")
        if (referralCode == "") {
            val deviceToken = AccountUtil.getInstance().cachedToken
            CallApiTask.start(TAG_VALUE, handler, "refco", deviceToken, "0")
        } else {
            referralCodeText?.text = referralCode
        }
        val shareReferralCode = view.findViewById<ImageView>(R.id.ivReferralCodeCopy)
        shareReferralCode?.setOnClickListener {
            copyReferralCode( it)
        }
        val ivReferralCodeShare = view.findViewById<ImageView>(R.id.ivReferralCodeShare)
        ivReferralCodeShare?.setOnClickListener { v ->
            shareReferralCode(v)
        }
        val ivReferralInfo = view.findViewById<ImageView>(R.id.ivReferralInfo)
        ivReferralInfo?.setOnClickListener { v ->
            openReferralInfo(v)
        }
        loadMoreButton = view.findViewById(R.id.clLoadMoreButton)
        referralCountText?.setOnClickListener { v ->
            selectFirstTab(v)
        }
        earning24hText?.setOnClickListener { v ->
            selectSecondTab(v)
        }
        lifetimeEarningText?.setOnClickListener { v ->
            selectThirdTab(v)
        }
        // With a connection the first "ri" request goes out; without one the setup dialog is shown
        // and no list data is requested.
        if (NetworkUtils.isNetworkAvailable(activity)) {
            val deviceToken = AccountUtil.getInstance().cachedToken
            CallApiTask.start(TAG_VALUE, handler, "ri", deviceToken)
        } else {
            val dialog = AccountSetupDialog()
            dialog.setCreatorFragment(this)
            fragmentManager?.let { dialog.show(it, "") }
        }
    }

    /**
     * Copies whatever the code text view shows, so before a code arrives it copies the layout's
     * own text.
     */
    private fun copyReferralCode( view: View) {
        val clipboard =
            requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("text", referralCodeText?.text)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(
            requireActivity(),
            resources.getString(R.string.referral_code_copied),
            Toast.LENGTH_LONG
        ).show()
    }

    private fun shareReferralCode( view: View) {
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        // The shared text is the first string, the store link with the code as the referrer
        // parameter, then the second string.
        sendIntent.putExtra(
            Intent.EXTRA_TEXT,
            resources.getString(R.string.use_my_referral_code1)
                    + " https://play.google.com/store/apps/details?id=com.ixmemex.coinbit&referrer="
                    + referralCodeText?.text + " " + resources.getString(R.string.use_my_referral_code2)
        )
        sendIntent.type = "text/plain"
        startActivity(
            Intent.createChooser(
                sendIntent,
                resources.getString(R.string.share_to)
            )
        )
    }

    private fun openReferralInfo( view: View) {
        val intent: Intent = ReferralActivity.createIntent(requireActivity())
        startActivity(intent)
    }

    /**
     * Tapping the tab that is already selected sends nothing, so repeated taps on tab 1 cause no
     * new request.
     */
    private fun selectFirstTab( view: View) {
        // removeAllViews runs first so that the list shows only the loading animation while the
        // request is pending.
        if (currentTab != 1) {
            cardList?.removeAllViews()
            cardList?.addView(loadingAnimation)
            loadingAnimation?.playAnimation()
            val userToken = AccountUtil.getInstance().cachedToken
            CallApiTask.start(TAG_VALUE, handler, "ri", userToken)
        }
        // Set after the request so that onLoadMoreRewards and later taps see the new tab.
        currentTab = 1
    }

    /**
     * Tab 2 asks "rrl" for the last 24 hours at offset "0"; tab 3 passes "0" for both.
     */
    private fun selectSecondTab( view: View) {
        if (currentTab != 2) {
            cardList?.removeAllViews()
            cardList?.addView(loadingAnimation)
            loadingAnimation?.playAnimation()
            val deviceToken = AccountUtil.getInstance().cachedToken
            CallApiTask.start(TAG_VALUE, handler, "rrl", deviceToken, "24", "0")
        }
        currentTab = 2
    }

    private fun selectThirdTab( view: View) {
        if (currentTab != 3) {
            cardList?.removeAllViews()
            cardList?.addView(loadingAnimation)
            loadingAnimation?.playAnimation()
            val deviceToken = AccountUtil.getInstance().cachedToken
            CallApiTask.start(TAG_VALUE, handler, "rrl", deviceToken, "0", "0")
        }
        currentTab = 3
    }

    /**
     * Casts the host to HomeActivity2 and opens its history, then tab index 2; it does nothing
     * when the fragment is detached.
     */
    private fun openHomeTab( view: View) {
        if (context != null) {
            (activity as HomeActivity2).switchToHistory()
            (activity as HomeActivity2).selectTab(2)
        }
    }

    /**
     * Bound to the load-more button by updateReferralList; lastChildUserId is the "li" cursor of
     * the page that bound it.
     */
    private fun onLoadMoreReferrals(
        referralList: JSONArray,
        lastChildUserId: Int,
        view: View
    ) {
        var userToken: String? = null
        // An empty current page sends no request, so the button then does nothing.
        if (referralList.length() > 0) {
            userToken = AccountUtil.getInstance().cachedToken
            CallApiTask.start(
                TAG_VALUE, handler, "rl", userToken,
                lastChildUserId.toString()
            )
        }
    }

    /**
     * Uses the "lr" cursor of the last reward page; the 24/0 window follows currentTab, and tab 1
     * sends nothing.
     */
    private fun onLoadMoreRewards(lastRecord: Int, view: View) {
        val userToken = AccountUtil.getInstance().cachedToken
        if (currentTab == 2) {
            CallApiTask.start(
                TAG_VALUE, handler, "rrl", userToken, "24",
                lastRecord.toString()
            )
        } else if (currentTab == 3) {
            CallApiTask.start(
                TAG_VALUE, handler, "rrl", userToken, "0",
                lastRecord.toString()
            )
        }
    }

    override
    /**
     * Inflates the toolbar menu and shows the saved balance. Without a login it also starts the
     * dummy-account request.
     */
    fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.main_menu, menu)
        rewardsMenuItem = menu.findItem(R.id.rewards)
        networkSizeMenuItem = menu.findItem(R.id.networkSize)
        // Swaps the logo inside the rewards action view for the alternate one when isPappa is set.
        if (AccountUtil.getInstance().isPappa) {
            rewardsMenuItem?.actionView?.findViewById<ImageView>(R.id.ivLogo)
                ?.setImageResource(R.drawable.pappa_logo)
        }
        // Tapping the balance opens the home activity's history tab through openHomeTab.
        rewardsMenuItem!!.actionView
            ?.setOnClickListener { v ->
                    openHomeTab( v)
            }
        // Shows the last saved balance until a newer one arrives; updateBalance also saves the
        // value again.
        val savedBalance = AccountUtil.getInstance().readString(requireContext(), "balance")
        if (savedBalance != null) {
            updateBalance(savedBalance)
        }
        // Without a login, a dummy account is requested with the stored device id and the
        // advertising id. This request carries the tag "CM_LaunchActivity" rather than TAG_VALUE; it
        // and "ba" go to the earn ServerAPIHandler, which handles both replies.
        if (!AccountUtil.getInstance().isLoggedIn(requireContext())) {
            if (NetworkUtils.isNetworkAvailable(activity)) {
                val deviceId = AccountUtil.getInstance().readString(
                    requireContext(), "deviceId")
                val advId = RewardHelper.getInstance().getAdvertisingId()
                CallApiTask.start(
                    "CM_LaunchActivity", ServerAPIHandler(requireContext(), Looper.getMainLooper(), this, null), "createDummyAccount", deviceId,
                    advId
                )
            } else {
                val networkDialog = AccountSetupDialog()
                networkDialog.setCreatorFragment(this)
                networkDialog.show(requireFragmentManager(), "")
            }
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Order matters here: the labels, presenter and banner ad must exist before initializeUI,
     * which may call updateBannerView and start requests.
     */
    override fun   onCreateView(  inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_network,
            container, false)
        userId = AccountUtil.getInstance().readString(requireContext(), "userId")
        val myToolbar = view.findViewById<Toolbar>(R.id.toolbar)
        myToolbar?.title = resources.getString(R.string.your_network)
        // Two labels get " :" appended, and two get the "earned" string joined with a space.
        completedTaskLabel = resources.getString(R.string.completed_task) + " :"
        watchedVideoLabel = resources.getString(R.string.watched_a_video)
        otherLabel = resources.getString(R.string.other)
        dailyBonusLabel = resources.getString(R.string.daily_bonus) + " " + resources.getString(
            R.string.earned
        )
        registrationBonusLabel =
            resources.getString(R.string.registration_bonus) + " " + resources.getString(R.string.earned)
        referrerAddedBonusLabel = resources.getString(R.string.referrer_addd_bonus)
        referralLabel = resources.getString(R.string.referral)
        referralCompletedLabel = resources.getString(R.string.referral_completed_task) + " :"
        rewardRevokedLabel = resources.getString(R.string.reward_revoked)
        rewardedReportingLabel = resources.getString(R.string.rewarded_reporting_rewards)
        (activity as AppCompatActivity).setSupportActionBar(myToolbar)
        // The presenter is attached as a view and also registered as a lifecycle observer of this
        // fragment.
        presenter.attachView(this)
        lifecycle.addObserver(presenter)
        // The ad must be created before initializeUI, whose updateBannerView call checks whether
        // it has loaded.
        bannerAd = AdManager
            .instance.createBannerAd(this)

        initializeUI(view)

        setHasOptionsMenu(true)
        FirebaseCrashlytics.getInstance().log("NetworkFragment")
        FirebaseCrashlytics.getInstance().log(TAG)
        // The service is created here, started in onResume and stopped in onPause.
        rewardNotificationService = RewardNotificationService(this)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    override
    fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.networkSize -> {}
        }
        return super.onOptionsItemSelected(item)
    }

    override fun switchScreen(screen: Int) {
    }

    /**
     * Stops the reward notification service before the fragment pauses; onResume starts it again.
     */
    override fun onPause() {
        rewardNotificationService?.stop()
        super.onPause()
    }

    /**
     * Every resume, the first one included, refreshes the balance through refreshView.
     */
    override fun onResume() {
        super.onResume()
        rewardNotificationService?.start()
        resumed = true
        refreshView()
    }

    /**
     * Shows the stored code only when it is non-empty, so an empty store keeps the current text.
     */
    fun reloadReferralCode() {
        try {
            val referralCode =
                AccountUtil.getInstance()
                    .readString(requireContext(), "referral_code")
            if (referralCode != "") {
                referralCodeText?.text = referralCode
            }
        } catch (e: Exception) {
            // requireContext throws when the fragment is not attached; the retry reads the store
            // through the activity's application context instead.
            try {
                val referralCode = activity?.applicationContext?.let {
                    AccountUtil.getInstance()
                        .readString(
                            it,
                            "referral_code"
                        )
                }
                if (referralCode != "") {
                    referralCodeText?.text = referralCode
                }
            } catch (e2: Exception) {
                e2.printStackTrace()
            }
        }
    }

    /**
     * The "ba" request uses the TAG tag and an earn ServerAPIHandler rather than TAG_VALUE and the
     * fragment's handler.
     */
    override fun refreshView() {
        if (NetworkUtils.isNetworkAvailable(activity)) {
            val userToken = AccountUtil.getInstance().cachedToken
            // The coin-first flag goes out as the string "true" or "false".
            val isCoinFirst = AccountUtil.getInstance().isCoinFirst(requireContext()).toString()
            CallApiTask.start(TAG, ServerAPIHandler(requireContext(), Looper.getMainLooper(), this, null), "ba", userToken, "0", isCoinFirst)
        } else {
            // Without a connection the setup dialog goes to the child fragment manager, and any
            // exception thrown while showing it is ignored.
            try {
                val dialog = AccountSetupDialog()
                dialog.setCreatorFragment(this)
                dialog.show(childFragmentManager, "")
            } catch (e: Exception) {
            }
        }
    }

    override fun updateBalance(balance: String) {
        this.balance = balance
        try {
            // Example: "1234.5" is parsed to 1234.5 and then formatted by OfferUtil for the
            // rewards item.
            val formattedBalance = OfferUtil.getInstance().formatNumber(
                balance.toDouble()
            )
            val userNetworkBalanceText =
                rewardsMenuItem?.actionView
                    ?.findViewById<TextView>(R.id.tvCoinBalance)
            userNetworkBalanceText?.text = formattedBalance
            // Saved only after formatting succeeds, so the stored "balance" is always a parseable
            // value.
            AccountUtil.getInstance().saveString(requireContext(), "balance", this.balance)
            // The network-size item reuses the tvCoinBalance id in its own action view, and it
            // shows the user level.
            val userNetworkLevelText =
                networkSizeMenuItem?.actionView?.findViewById<TextView>(R.id.tvCoinBalance)
            userNetworkLevelText?.text =
                AccountUtil.getInstance().userLevel.toString()
        } catch (e: Exception) {
        }
    }

    @SuppressLint("SuspiciousIndentation")
    override fun updateBannerView() {
        try {
            val isPRO: Boolean = AccountUtil.getInstance().isPrimaryNetwork
            // Outside the primary network the banner is shown only once the ad has loaded; in it,
            // the container is hidden.
            if (!isPRO) {
                if (bannerAd != null && bannerAd?.isLoaded() == true) {
                    bannerLinearLayout.removeAllViews()
                    bannerLinearLayout.addView(bannerAd?.getAdView())
                }
            } else {
                // Hiding the container keeps it hidden; nothing here makes it visible again.
                bannerLinearLayout.visibility = View.GONE
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Reads the summary reply: "c" is the referral count, "d" the 24-hour earning and "li" the
     * lifetime earning. Missing keys count as zero.
     */
    fun updateEarnings(userNetworkObject: JSONObject) {
        totalReferrals = userNetworkObject.optInt("c", 0)
        val earning24h = userNetworkObject.optDouble("d", 0.0)
        val valLifetime = userNetworkObject.optDouble("li", 0.0)
        // Each amount is shown as the formatted number, a space, then the label from
        // getPappaLabel.
        if (earning24hText != null) earning24hText!!.text = (OfferUtil.getInstance()
            .formatNumber(earning24h) + " "
                + AccountUtil.getInstance().getPappaLabel())
        if (lifetimeEarningText != null) lifetimeEarningText!!.text = (OfferUtil.getInstance()
            .formatNumber(valLifetime) + " "
                + AccountUtil.getInstance().getPappaLabel())
        if (referralCountText != null)
        referralCountText!!.text = "" + totalReferrals
        val deviceToken = AccountUtil.getInstance().cachedToken
        // The first referral page is asked for only after totalReferrals is set, because
        // updateReferralList compares against it.
        CallApiTask.start(TAG_VALUE, handler, "rl", deviceToken, "0")
    }

    /**
     * Renders one page of referrals. "more" of 0 starts a fresh list under a header; any other
     * value appends the page in place of the load-more button.
     */
    fun updateReferralList(jsonObject: JSONObject) {
        try {
            val referralList = jsonObject.optJSONArray("r")
            val lastChildUserId = jsonObject.optInt("li", 0)
            val isMore = jsonObject.optInt("more", 0)
            // On a first page the list is cleared, which also removes the loading animation and
            // any earlier cards.
            if (isMore == 0) {
                cardList?.removeAllViews()
                val view =
                    layoutInflater.inflate(R.layout.referral_card_header, cardList, false)
                cardList?.addView(view)

                // An empty first page gets a single card with the icon and nickname hidden and the
                // no-referral text.
                if (referralList.length() == 0) {
                    val view = layoutInflater.inflate(R.layout.referral_card, cardList, false)
                    val imageViewIcon = view.findViewById<ImageView>(R.id.ivIcon)
                    imageViewIcon.visibility = View.GONE
                    val tvNickname = view.findViewById<TextView>(R.id.tvNickname)
                    tvNickname.visibility = View.GONE
                    val tvDate = view.findViewById<TextView>(R.id.tvDate)
                    tvDate.text = resources.getString(R.string.no_referral_yet)
                    cardList?.addView(view)
                }
            } else {
                // Later pages drop the last child, which is the load-more button appended after
                // the previous page.
                if (cardList != null) {
                    cardList!!.removeViewAt(cardList!!.childCount - 1)
                }
            }

            // Rebinding on each page makes the button carry the newest "li" cursor.
            loadMoreButton?.setOnClickListener { v ->
                onLoadMoreReferrals(referralList!!, lastChildUserId, v)
            }
            val referrals_count = referralList!!.length()
                for (i in 0 until referrals_count) {
                    val referralObject = referralList.getJSONObject(i)
                    val view = layoutInflater.inflate(R.layout.referral_card, cardList, false)
                    val imageViewIcon = view.findViewById<ImageView>(R.id.ivIcon)
                    val textViewNickname = view.findViewById<TextView>(R.id.tvNickname)
                    val textViewDate = view.findViewById<TextView>(R.id.tvDate)
                    val picUrl = referralObject!!.optString("pic", "")
                    var nickname = referralObject.optString("n", "")
                    // An empty "n" becomes "(not set)" in gray.
                    if (nickname == "") {
                        nickname = "(not set)"
                        textViewNickname.setTextColor(Color.GRAY)
                    }
                    textViewNickname.text = nickname
                    // "d" is passed only to the dialog; the card itself shows "re".
                    val date = referralObject.optString("d", "")
                    val lastRewardDate = referralObject.optString("re", "")
                    textViewDate.text = lastRewardDate
                    if (picUrl != "") {
                        Picasso.get().load(picUrl).into(imageViewIcon)
                    }
                    val referralCount = view.findViewById<TextView>(R.id.tvCount)
                    // "cnt" and "sum" are read as ints, so fractional values are truncated.
                    referralCount.text = "" + referralObject.optInt("cnt", 0)
                    val referralReward = view.findViewById<TextView>(R.id.tvReward)
                    referralReward.text = "" + referralObject.optInt("sum", 0)
                    // Each card's listener captures that card's own object, nickname and dates for
                    // showUserDialog.
                    view.setOnClickListener { v ->
                        showUserDialog(
                            referralObject,
                            nickname,
                            date,
                            lastRewardDate,
                            picUrl,
                            this,
                            v
                        )
                    }
                    cardList?.addView(view)
                }
                // The header row counts as a child, so one is taken off the child count. With
                // totalReferrals 21 and a first page of 20, 20 < 21 adds the button. Once all 21
                // are shown, 21 ≥ 21 leaves it off.
                if (cardList!!.childCount - 1 < totalReferrals) {
                    cardList?.addView(loadMoreButton)
                }
        } catch (e2: java.lang.Exception) {
        }
    }

    override fun updateApp() {
        val dialog = UpdateDialog()
        dialog.showFragmentUpdateDialog(this)
    }

    override fun updateInProgressTasks() {}

    /**
     * Renders one page of rewards in the same way as updateReferralList, keyed by "rewards", "lr"
     * and "more". A failure anywhere on the page is swallowed by the outer catch.
     */
    fun updateRewardList(jsonObject: JSONObject) {
        try {
            val rewardObjectList = jsonObject.optJSONArray("rewards")
            val lastRecord = jsonObject.optInt("lr", 0)
            val isMore = jsonObject.optInt("more", 0)
            // The button is bound before any view work, so it holds this page's "lr" even if
            // rendering later fails.
            loadMoreButton?.setOnClickListener { v ->
                onLoadMoreRewards(lastRecord, v)
            }
            // A fresh page replaces everything with the reward header; later pages remove the
            // trailing load-more button.
            if (isMore == 0) {
                cardList?.removeAllViews()
                val view = layoutInflater.inflate(
                    R.layout.referral_reward_card_header,
                    cardList, false
                )
                cardList?.addView(view)
            } else {
                if (cardList != null) {
                    cardList!!.removeViewAt(cardList!!.childCount - 1)
                }
            }
            // Each card is freshly inflated, so visibility set for one record never carries over
            // to the next.
            val rewards_count = rewardObjectList.length()
                for (i in 0 until rewards_count) {
                    val rewardObject = rewardObjectList.getJSONObject(i)
                    val view =
                        layoutInflater.inflate(R.layout.referral_reward_card, cardList, false)
                    val imageViewIcon = view.findViewById<ImageView>(R.id.ivIcon)
                    val textViewNickname = view.findViewById<TextView>(R.id.tvUserNick)
                    val textViewDescLabel = view.findViewById<TextView>(R.id.tvDescLabel)
                    val textViewDescription = view.findViewById<TextView>(R.id.tvDesc)
                    val textViewAmount = view.findViewById<TextView>(R.id.tvAmount)
                    val textViewDate = view.findViewById<TextView>(R.id.tvDate)
                    // Types 3, 35 and 40 keep the description label visible and fill it; all other
                    // types hide it.
                    val recordType = rewardObject.optInt("type", 0)
                    val nickname = rewardObject.optString("nick", "")
                    if (nickname == "") {
                        textViewNickname.text = "(not set)"
                    } else {
                        textViewNickname.text = nickname
                    }
                    textViewDescLabel.text = ""
                    var iconUrl = ""
                    // Types 1 and 2 show the bonus labels built in onCreateView with " earned"
                    // appended.
                    if (recordType == 1) {
                        textViewDescription.text = registrationBonusLabel
                        textViewDescLabel.visibility = View.GONE
                    } else if (recordType == 2) {
                        textViewDescription.text = dailyBonusLabel
                        textViewDescLabel.visibility = View.GONE
                    } else if (recordType == 3) {
                        // Example: anchor A with level_completed 2 shows "A (Level:2)"; level 0
                        // shows just A.
                        val level_completed = rewardObject.optInt("level_completed", 0)
                        textViewDescLabel.text = completedTaskLabel
                        if (level_completed == 0) textViewDescription!!.text =
                            rewardObject.optString(
                                "anchor", ""
                            ) else textViewDescription!!.text =
                            rewardObject.optString(
                                "anchor", ""
                            ) + " (Level:" + level_completed + ")"
                        if (rewardObject.has("icon")) iconUrl =
                            rewardObject.optString("icon", "") else iconUrl = ""
                    } else if (recordType == 40) {
                        val level_completed = rewardObject.optInt("level_completed", 0)
                        textViewDescLabel!!.text = referralCompletedLabel
                        // For type 40 with rname R, anchor A and level 2, the text becomes "R A
                        // (Level:2)"; without rname it becomes referralLabel, a space, then "A
                        // (Level:2)".
                        if (level_completed == 0) textViewDescription!!.text =
                            rewardObject.optString(
                                "anchor", ""
                            ) else textViewDescription.text =
                            rewardObject.optString(
                                "anchor", ""
                            ) + " (Level:" + level_completed + ")"
                        if (rewardObject.has("rname")) textViewDescription.text =
                            rewardObject.optString(
                                "rname",
                                referralLabel
                            ) + " " + textViewDescription.text else textViewDescription.text =
                            referralLabel + " " + textViewDescription.text
                        if (rewardObject.has("icon")) iconUrl =
                            rewardObject.optString("icon", "") else iconUrl = ""
                    } else if (recordType == 35) {
                        // Type 35 uses the video drawable; with rname R the text reads R, a space,
                        // then the watched-video label.
                        textViewDescLabel!!.text = referralCompletedLabel
                        if (rewardObject.has("rname")) textViewDescription!!.text =
                            rewardObject.optString(
                                "rname",
                                referralLabel
                            ) + " " + watchedVideoLabel else textViewDescription!!.text =
                            watchedVideoLabel
                        imageViewIcon.setImageResource(R.drawable.videox96)
                    } else if (recordType == 4) {
                        textViewDescription!!.text = watchedVideoLabel
                        imageViewIcon.setImageResource(R.drawable.videox96)
                        textViewDescLabel!!.visibility = View.GONE
                    } else if (recordType == 24) {
                        textViewDescription!!.text = referrerAddedBonusLabel
                        imageViewIcon.setImageResource(R.drawable.referral_bonus)
                        textViewDescLabel.visibility = View.GONE
                    } else if (recordType > 100 && recordType < 300) {
                        textViewDescription!!.text = rewardedReportingLabel
                        textViewDescLabel.visibility = View.GONE
                    } else {
                        textViewDescription!!.text = otherLabel
                        textViewDescLabel.visibility = View.GONE
                    }
                    // A negative amount sets the revoked text on the description label, but it is
                    // seen only on types that keep that label visible.
                    val amount = rewardObject.optDouble("amount", 0.0)
                    try {
                        textViewAmount.text =
                            OfferUtil.getInstance().formatNumber(amount, 2, true)
                        if (amount < 0) {
                            textViewDescLabel!!.text = rewardRevokedLabel
                        }
                        // Only types 3 and 40 set iconUrl, so only their icons are loaded from a
                        // URL; a failed load call is caught here without losing the card.
                        if (iconUrl != "") {
                            Picasso.get().load(iconUrl).into(imageViewIcon)
                        }
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                    // A missing "rDate" shows "-".
                    val date = rewardObject.optString("rDate", "-")
                    textViewDate.text = date
                    cardList?.addView(view)
                }
                // The button is added whenever a page holds rewards, so the first empty page after
                // it removes the button and adds none back.
                if (rewards_count > 0) {
                    cardList?.addView(loadMoreButton)
                }
        } catch (e2: java.lang.Exception) {
        }
    }

    companion object {
        /**
         * Tag on every request that goes to the fragment's own handler.
         */
        private const val TAG_VALUE = "CM_TaskFragment"

        /**
         * Opens the reward dialog with the card's values; mode comes from the referral object's
         * "c" and defaults to 0.
         */
        private fun showUserDialog(userNetworkObject:JSONObject, nickname:String, dateTime:String, rewardDateTime:String, imagePath: String, callerFragment: NetworkFragment, view: View){
            val mode = userNetworkObject.optInt("c",0)

            val rewardDialog = RewardDialogFragment()
            rewardDialog.nickname = nickname
            rewardDialog.mode = mode
            rewardDialog.date = dateTime
            rewardDialog.lastRewardDate = rewardDateTime
            rewardDialog.profilePicUrl = imagePath
            rewardDialog.show(callerFragment.requireFragmentManager(), "User Dialog")

       }


    }

}
