/*
 * Shows the user's balance, the list of in-progress tasks and a banner ad, and its toolbar menu
 * items lead to the history and network tabs. onCreateView builds the views and creates the
 * presenter, banner and handler. onResume then re-arms shouldFetchTaskDetails and calls
 * refreshView, which requests the balance through CallApiTask. The Feature overrides
 * (updateBalance, updateBannerView, updateInProgressTasks and the others) redraw their parts of
 * the screen on demand. updateInProgressTasks builds one card per task from its stored definition,
 * and each pass requests at most one missing definition from the server.
 */
package app.tasks

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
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
import app.account.AccountUtil
import app.account.CallApiTask
import app.account.NetworkUtils
import app.account.OfferUtil
import app.account.RewardHelper
import app.report.dialogs.NewTaskDialog
import app.ui.BaseFragment
import app.ui.UpdateDialog
import com.airbnb.lottie.LottieAnimationView
import com.ixmemex.coinbit.CoinBitApplication
import com.ixmemex.coinbit.R
import com.ixmemex.coinbit.features.CoinRepository
import com.ixmemex.coinbit.features.Feature
import com.ixmemex.coinbit.features.HomeActivity2
import com.ixmemex.coinbit.features.earn.ServerAPIHandler
import com.ixmemex.coinbit.features.redeem.RedeemActivity
import com.ixmemex.coinbit.features.tasks.TaskPresenter
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.squareup.picasso.Picasso
import views.ViewIds
import java.util.Vector
import login.AccountSelectionDialogFragment
import org.json.JSONObject
import org.json.JSONTokener
import ads.AdManager
import ads.BannerAd
import dialogs.AccountSetupDialog
import notifications.RewardNotificationService

class TaskFragment : BaseFragment(), Feature {
    private var rewardsMenuItem: MenuItem? = null
    private var networkMenuItem: MenuItem? = null
    /**
     * Holds the last string passed to updateBalance, set even when that string later fails to
     * parse as a number.
     */
    private var balance: String? = null
    private var userId: String? = null
    private lateinit var inProgressTasksList: LinearLayout
    private var earningAmount: TextView? = null
    private var earningAmount2: TextView? = null
    private var noTasksText: TextView? = null
    private var skeletonView: LottieAnimationView? = null
    /**
     * ServerAPIHandler bound to the main looper and to this fragment, and handed to every
     * CallApiTask.start call here. It stays null until the end of onCreateView.
     */
    private var handler: Handler? = null
    private lateinit var bannerLayout: LinearLayout
    private var inProgressTitle: TextView? = null
    private var tasksLayout: ConstraintLayout? = null
    private var hiddenText: TextView? = null
    private var secondaryLayout: ConstraintLayout? = null
    /**
     * Banner created in onCreateView; updateBannerView shows it only once it reports itself
     * loaded.
     */
    private var bannerAd: BannerAd? = null

    /**
     * Both are lazy, so the repository and presenter are built on first use, which is the
     * presenter.attachView call in onCreateView.
     */
    private val coinRepo by lazy { CoinRepository(CoinBitApplication.instance) }
    private val presenter by lazy { TaskPresenter(coinRepo) }

    /**
     * Allows one missing task definition to be requested per rendering pass. updateInProgressTasks
     * clears it after a request and onResume sets it again.
     */
    private var shouldFetchTaskDetails = true

    /**
     * Looks up the views kept in fields and shows the banner if it is ready. It restores the saved
     * balance and starts the skeleton animation, which stays until updateInProgressTasks hides it.
     */
    private fun initializeUI(rootView: View) {
        bannerLayout = rootView.findViewById(ViewIds.llbannerAd)
        updateBannerView()
        inProgressTitle = rootView.findViewById(ViewIds.tvInprogressTitle)
        tasksLayout = rootView.findViewById(ViewIds.clTasks)
        hiddenText = rootView.findViewById(ViewIds.tvHiddenInfo)
        hiddenText?.visibility = View.GONE
        secondaryLayout = rootView.findViewById(ViewIds.clTasks)
        inProgressTasksList = rootView.findViewById(R.id.ll_tasks_card_list)
        earningAmount = rootView.findViewById(R.id.tvEarningAmount)
        earningAmount2 = rootView.findViewById(R.id.tvEarningAmount2)

        // The menu items don't exist yet, so this fills only the two earning TextViews;
        // onCreateOptionsMenu repeats the call for the menu.
        AccountUtil.getInstance().readString(requireContext(), "balance")?.let { updateBalance(it) }
        noTasksText = rootView.findViewById(R.id.tvInprogressTasksInfo)
        skeletonView = rootView.findViewById(R.id.animationView)
        skeletonView!!.setAnimation(R.raw.skeleton)
        skeletonView!!.playAnimation()

        val cashoutButton = rootView.findViewById<ImageView>(R.id.ivCashout)
        cashoutButton.setOnClickListener {
            // Only a logged-in, non-VIP user reaches the redeem screen. Everyone else gets the
            // account selection dialog.
            if (AccountUtil.getInstance().isLoggedIn(context)
                && !AccountUtil.getInstance().isVipUser(requireContext())
            ) {
                try {
                    startActivity(RedeemActivity.createIntent(requireActivity()))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                AccountSelectionDialogFragment().also { newFragment ->
                    newFragment.setCreatorFragment(this)
                    newFragment.show(requireFragmentManager(), "New Aid")
                }
            }
        }
    }

    /**
     * The context check skips clicks while the fragment is detached. The cast throws if the host
     * activity is not a HomeActivity2.
     */
    private fun onRewardsClick(view: View?) {
        if (context != null) {
            (activity as HomeActivity2).switchToHistory()
            (activity as HomeActivity2).selectTab(2)
        }
    }

    private fun onNetworkClick(view: View?) {
        if (context != null) {
            (activity as HomeActivity2).switchToNetwork()
            (activity as HomeActivity2).selectTab(3)
        }
    }

    /**
     * Opens NewTaskDialog in mode 1 for the tapped task. A null task does nothing, and any
     * exception while building or showing the dialog becomes a short toast.
     */
    private fun onTaskClick(localTaskJSON: JSONObject?, localThis: TaskFragment, localView: View?) {
        try {
            if (localTaskJSON != null) {
                NewTaskDialog().also { newFragment ->
                    newFragment.offer = localTaskJSON
                    newFragment.mode = 1
                    newFragment.creatorFragment = localThis
                    newFragment.show(localThis.requireFragmentManager(), "New Aid")
                }
            }
        } catch (e: Exception) {
            Toast.makeText(context, "Cannot display the task at the moment. ", Toast.LENGTH_SHORT)
                .show()
        }
    }

    /**
     * Inflates the menu and wires the rewards and network items to tab switching. It then starts
     * creating an account if the user is not logged in.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.main_menu, menu)
        rewardsMenuItem = menu.findItem(R.id.rewards)
        networkMenuItem = menu.findItem(R.id.networkSize)

        // When isPappa is true, the rewards item shows the pappa logo instead of its default icon.
        if (AccountUtil.getInstance().isPappa()) {
            val menuView: View? = rewardsMenuItem?.actionView
            val icon: ImageView? = menuView?.findViewById(ViewIds.ivMenuIcon)
            icon?.setImageResource(R.drawable.pappa_logo)
        }

        // The !! requires main_menu to contain both ids; a missing item throws here.
        rewardsMenuItem!!.actionView?.setOnClickListener { onRewardsClick(it) }
        networkMenuItem!!.actionView?.setOnClickListener { onNetworkClick(it) }

        // Runs again now that the menu items exist, so their TextViews also get the stored balance
        // and user level.
        AccountUtil.getInstance().readString(requireContext(), "balance")?.let { updateBalance(it) }

        // Logged out and online, a dummy account is requested with the stored deviceId and the
        // advertising id. Offline, the setup dialog is shown instead.
        if (!AccountUtil.getInstance().isLoggedIn(requireContext())) {
            if (NetworkUtils.isNetworkAvailable(activity)) {
                CallApiTask.start(
                    "CM_LaunchActivity",
                    handler,
                    "createDummyAccount",
                    AccountUtil.getInstance().readString(requireContext(), "deviceId"),
                    RewardHelper.advertisingId
                )
            } else {
                AccountSetupDialog().also { newFragment ->
                    newFragment.setCreatorFragment(this)
                    newFragment.show(requireFragmentManager(), "")
                }
            }
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Sets up the toolbar, presenter, banner, views, handler and notification service in that
     * order, and returns the inflated layout.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_task, container, false)
        userId = AccountUtil.getInstance().readString(requireContext(), "userId")
        AccountUtil.getInstance().setPaused(false)
        setHasOptionsMenu(true)
        val toolbar = rootView.findViewById<Toolbar>(ViewIds.toolbar)
        toolbar?.title = resources.getString(R.string.inprogress_tasks)
        (activity as AppCompatActivity).setSupportActionBar(toolbar)

        presenter.attachView(this)
        // The presenter observes this fragment's lifecycle, so it receives the lifecycle events
        // from here on.
        lifecycle.addObserver(presenter)

        // The banner must be requested before initializeUI, because updateBannerView reads
        // bannerAd.
        bannerAd = AdManager.instance.createBannerAd(this)
        initializeUI(rootView)

        FirebaseCrashlytics.getInstance().log("TaskFragment")
        FirebaseCrashlytics.getInstance().log(TAG)
        // Created after initializeUI. Nothing called above it in this method passes handler to
        // CallApiTask, while refreshView and onCreateOptionsMenu do.
        handler = ServerAPIHandler(requireContext(), Looper.getMainLooper(), this, null)
        rewardNotificationService = RewardNotificationService(this)
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        item.itemId
        return super.onOptionsItemSelected(item)
    }

    /**
     * Stops the reward notification service while the fragment is in the background; onResume
     * starts it again.
     */
    override fun onPause() {
        rewardNotificationService?.stop()
        super.onPause()
    }

    /**
     * Each return to the foreground re-arms the single definition fetch and asks for a fresh
     * balance.
     */
    override fun onResume() {
        super.onResume()
        AccountUtil.getInstance().setPaused(false)
        rewardNotificationService?.start()
        shouldFetchTaskDetails = true
        refreshView()
    }

    /**
     * With the profile loaded, the tasks area replaces the empty text. It then asks the server for
     * the balance, or shows the setup dialog when offline.
     */
    override fun refreshView() {
        if (AccountUtil.getInstance().isProfileLoaded) {
            tasksLayout?.visibility = View.VISIBLE
            noTasksText?.visibility = View.GONE
        }
        if (NetworkUtils.isNetworkAvailable(activity)) {
            // Sends the "ba" call with the cached token, the fixed argument "0" and the
            // isCoinFirst flag as "true" or "false".
            CallApiTask.start(
                TAG,
                handler,
                "ba",
                AccountUtil.getInstance().cachedToken,
                "0",
                AccountUtil.getInstance().isCoinFirst(requireContext()).toString()
            )
        }
        else {
            // Uses the child fragment manager, and any failure to show the dialog, for example
            // after the state is saved, is ignored.
            try {
                AccountSetupDialog().also { newFragment ->
                    newFragment.setCreatorFragment(this)
                    newFragment.show(childFragmentManager, "")
                }
            } catch (e: Exception) {}
        }
    }

    override fun switchScreen(i: Int) {}

    override fun updateApp() {
        UpdateDialog().showFragmentUpdateDialog(this)
    }

    @SuppressLint("SetTextI18n")
    override fun updateBalance(balance: String) {
        this.balance = balance
        try {
            val offerUtil = OfferUtil.getInstance()
            val balanceWithName = offerUtil.formatAmount(balance.toDouble())

            rewardsMenuItem?.actionView?.findViewById<TextView>(ViewIds.tvMenuText)?.text = balanceWithName
            earningAmount?.text = AccountUtil.getInstance().getPappalongCurrency() + "   " + balanceWithName
            earningAmount2?.text = "$  " + offerUtil.formatRewardAmount(balance.toDouble())

            // Saved only after formatting succeeds, so the stored value always parses as a number.
            AccountUtil.getInstance().saveString(requireContext(), "balance", this.balance)
            networkMenuItem?.actionView?.findViewById<TextView>(ViewIds.tvMenuText)?.text =
                AccountUtil.getInstance().userLevel.toString()
        } catch (e: Exception) {
        }
    }

    /**
     * Off the primary network, a loaded banner replaces whatever the banner layout holds. An
     * unloaded one leaves the layout unchanged.
     */
    override fun updateBannerView() {
        try {
            if (!AccountUtil.getInstance().isPrimaryNetwork()) {

                if (bannerAd?.isLoaded() == true && bannerAd?.getAdView() != null) {
                    bannerLayout.removeAllViews()
                    bannerLayout.addView(bannerAd?.getAdView())
                }
            } else {
                // On the primary network the banner area is hidden.
                bannerLayout.visibility = View.GONE
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Rebuilds the in-progress list from TaskQueue. Cards are built only when the profile is
     * loaded. Otherwise the skeleton keeps playing and nothing changes.
     */
    override fun updateInProgressTasks() {
        val tasksVector: Vector<JSONObject> =
            TaskQueue.instance.getInProgressTasks()
        // An empty queue ends the skeleton and shows the no-tasks text, whatever the profile
        // state.
        if(tasksVector.size == 0) {
            skeletonView?.visibility = View.GONE
            noTasksText?.visibility = View.VISIBLE
            return
        }
        if (AccountUtil.getInstance().isProfileLoaded) {
            tasksLayout?.visibility = View.VISIBLE
            noTasksText?.visibility = View.GONE
            skeletonView!!.visibility = View.GONE
            // The title carries the task count; three tasks give the inprogress_tasks string
            // followed by " (3)".
            inProgressTitle!!.text =
                resources.getString(R.string.inprogress_tasks) + " (${tasksVector.size})"
            // Cleared first so that repeated calls don't stack duplicate cards.
            inProgressTasksList.removeAllViews()

            val cachedToken = AccountUtil.getInstance().cachedToken
            // Offline, one setup dialog stands for every task without a cached definition.
            var setupDialogShown = false
            // Walks the queue from its last element to its first, so cards appear in reverse queue
            // order.
            for (i in tasksVector.size - 1 downTo 0) {
                try {

                    val taskString = OfferUtil.getStoredTask(tasksVector[i].optString("taskId", ""), requireContext())
                    // A task with no taskId gets the default "0" here and is never fetched. Its
                    // lookup above used "", so its definition is usually missing too.
                    if (taskString == null && tasksVector[i].optString("taskId", "0") != "0") {
                        if (NetworkUtils.isNetworkAvailable(activity)) {
                            if (shouldFetchTaskDetails) {
                                // Ids longer than seven characters send their first three
                                // characters as the second argument with mode "2". For example
                                // "45012345" sends "450". Shorter ids send "301" with mode "0".
                                if (tasksVector[i].optString("taskId", "").length > 7) {
                                    val firstThreeDigits = (tasksVector[i].optString("taskId", "")
                                            ).substring(0, 3)
                                    if (firstThreeDigits.length > 1) {
                                        CallApiTask.start(
                                                TAG,
                                                handler,
                                                "micTgetTaskDef",
                                                cachedToken,
                                                firstThreeDigits,
                                                tasksVector[i].getString("taskId"),
                                                "2"
                                        )
                                    }
                                } else CallApiTask.start(
                                        TAG,
                                        handler,
                                        "micTgetTaskDef",
                                        cachedToken,
                                        "301",
                                        tasksVector[i].getString("taskId"),
                                        "0"
                                )
                                // The card for this task is skipped for now. Because the flag is
                                // cleared, later missing definitions in the same pass fall through
                                // with a null string.
                                shouldFetchTaskDetails = false
                                continue
                            }
                        } else if (!setupDialogShown) AccountSetupDialog().also { newFragment ->
                            setupDialogShown = true
                            newFragment.setCreatorFragment(this)
                            newFragment.show(requireFragmentManager(), "")
                        }
                    }
                    // A null taskString makes this parse throw, and the outer catch skips that
                    // card without a message.
                    val localTaskJSON = (JSONTokener(taskString).nextValue()) as JSONObject
                    // Inflated without attaching, so a card that fails below never appears in the
                    // list.
                    val view = layoutInflater.inflate(R.layout.offer_card, inProgressTasksList, false)

                    val tokenCardButton = view.findViewById<TextView>(R.id.tvWatchButtonSHIB)
                    tokenCardButton.text = AccountUtil.getInstance().getPappaLabel()

                    val tvOffercardName = view.findViewById<TextView>(R.id.tvOffercardName)
                    // Uses FROM_HTML_MODE_COMPACT from API 24 onward; older versions use the
                    // deprecated one-argument call.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        tvOffercardName.text = Html.fromHtml(OfferUtil.getInstance().getDescription(localTaskJSON),
                                Html.FROM_HTML_MODE_COMPACT)
                    } else {
                        tvOffercardName.text = Html.fromHtml(OfferUtil.getInstance().getDescription(localTaskJSON))
                    }

                    val ivHighChance : ImageView = view.findViewById(R.id.ivHighChance)
                    // The high-chance mark shows only if the label contains "best". A missing
                    // label yields "" and hides the mark.
                    if(localTaskJSON.optString("label").toString().indexOf("best") < 0) {
                        ivHighChance.visibility = View.INVISIBLE
                    } else {
                        ivHighChance.visibility = View.VISIBLE
                    }

                    // Either key reveals the completion row. "continuous" also switches its text
                    // to each_level and paints the card yellow.
                    if (localTaskJSON.has("completion") || localTaskJSON.has("continuous")) {
                        view.findViewById<LinearLayout>(R.id.llOfferCompletion).visibility =
                            View.VISIBLE
                    }

                    if (localTaskJSON.has("continuous")) {
                        view.findViewById<TextView>(R.id.tvCompletion).text =
                            resources.getString(R.string.each_level)
                        view.findViewById<LinearLayout>(R.id.llOfferCardMain)
                            .setBackgroundColor(resources.getColor(R.color.colorYellow))
                    }
                    // getString throws when "description" is absent, which drops the whole card
                    // through the outer catch.
                    view.findViewById<TextView>(R.id.tvOffercardShortDesc).text =
                            localTaskJSON.getString("description")
                    // If the reward text or the icon load throws here, the card is left out of the
                    // list and the loop moves on.
                    try {
                        view.findViewById<TextView>(R.id.tvRewardAmount).text =
                            "+" + OfferUtil.getInstance().getRewardText(localTaskJSON)
                        val ivOfferIcon = view.findViewById<ImageView>(R.id.ivOfferIcon)
                        Picasso.get()
                                .load(OfferUtil.getInstance().getIconUrl(localTaskJSON))
                                .into(ivOfferIcon)
                        inProgressTasksList.addView(view)
                    } catch (e: Exception) {
                    }
                    // The listener captures this card's parsed task, so a tap opens exactly that
                    // task in NewTaskDialog.
                    view.setOnClickListener {
                        onTaskClick(localTaskJSON, this@TaskFragment, it)
                    }
                } catch (e: Exception) {
                }
            }
        }
    }
}
