/*
 * Shows the user's completed tasks as offer cards, along with the balance in the toolbar menu and
 * an optional banner ad. onCreateView wires up the presenter, the banner ad and a main-looper
 * ServerAPIHandler that every API request is sent through. Each onResume calls refreshView, which
 * asks for tasks with status "completed". When updateInProgressTasks is called, it rebuilds the
 * card list from TaskQueue and the locally stored task definitions, and fetches a missing
 * definition at most once per resume. Tapping a card opens NewTaskDialog, and updateBalance pushes
 * balance text into the menu action views and saved preferences.
 */
package ui.completedtasks

import android.annotation.SuppressLint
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

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout

import com.airbnb.lottie.LottieAnimationView
import com.ixmemex.coinbit.CoinBitApplication
import com.ixmemex.coinbit.R
import com.ixmemex.coinbit.features.CoinRepository
import com.ixmemex.coinbit.features.Feature
import com.ixmemex.coinbit.features.earn.ServerAPIHandler
import com.ixmemex.coinbit.features.tasks.TaskPresenter
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.squareup.picasso.Picasso

import app.ui.BaseFragment
import app.account.AccountUtil
import app.account.CallApiTask
import app.account.NetworkUtils
import app.account.OfferUtil
import app.account.RewardHelper
import ads.AdManager
import ads.BannerAd
import dialogs.AccountSetupDialog
import prefs.PrefUtil
import notifications.RewardNotificationService
import app.tasks.TaskQueue
import app.report.dialogs.NewTaskDialog

import org.json.JSONObject
import org.json.JSONTokener

class CompletedTaskFragment : BaseFragment(), Feature {

    /**
     * Created lazily on first access, with the application instance rather than the fragment's
     * context.
     */
    private val coinRepo: CoinRepository by lazy {
        CoinRepository(CoinBitApplication.getInstance())
    }
    /**
     * Built over coinRepo; onCreateView attaches this fragment and registers the presenter as a
     * lifecycle observer.
     */
    private val taskPresenter: TaskPresenter by lazy {
        TaskPresenter(coinRepo)
    }
    private var cardsLayout: ConstraintLayout? = null
    private lateinit var bannerLinearLayout: LinearLayout
    private lateinit var completedTasksList: LinearLayout
    private var completedTasksView: TextView? = null
    private var inProgressInfoView: TextView? = null
    private var skeletonAnimation: LottieAnimationView? = null
    private var earningAmountView: TextView? = null
    private var bannerAd: BannerAd? = null
    /**
     * Base header text; updateInProgressTasks appends the task count in parentheses.
     */
    private var completedTasksLabel: String? = null
    /**
     * Set in onCreateView with a non-null assertion, so a missing stored "userId" throws there.
     */
    private lateinit var userId: String
    /**
     * Gate for task-definition requests: onResume sets it to true, and the first missing
     * definition in updateInProgressTasks sets it to false.
     */
    private var shouldReportTaskDef: Boolean? = true
    /**
     * Last raw balance string passed to updateBalance, which also saves it.
     */
    private var balance: String? = null
    /**
     * Null until onCreateView; every CallApiTask in this class is given this handler for its
     * response.
     */
    private var apiHandler: Handler? = null
    /**
     * Both menu items are null until onCreateOptionsMenu runs, so updateBalance's safe calls skip
     * the menu text before then.
     */
    private var rewardsMenuItem: MenuItem? = null
    private var networkSizeMenuItem: MenuItem? = null
    private var placeholderCount: Int? = 0
    /**
     * bannerAd is created before initializeUI because initializeUI calls updateBannerView, which
     * reads it.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.fragment_task, container, false)
        // The non-null assertion throws if no userId has been saved.
        userId = AccountUtil.getInstance().readString(requireContext(), "userId")!!
        completedTasksLabel = resources.getString(R.string.completed_tasks)

        val toolbar = rootView.findViewById<Toolbar?>(R.id.toolbar)
        toolbar?.title = resources.getString(R.string.completed_tasks)
        (activity as AppCompatActivity).setSupportActionBar(toolbar)
        taskPresenter.attachView(this)
        FirebaseCrashlytics.getInstance().log(TAG)
        lifecycle.addObserver(taskPresenter)
        this.bannerAd = AdManager.instance.createBannerAd(this)

        initializeUI(rootView)

        setHasOptionsMenu(true)

        FirebaseCrashlytics.getInstance().log("CompletedTaskFragment")


        // Built on the main looper, so its messages are handled on the UI thread, and it is given
        // this fragment to report to.
        val serverAPIHandler =
            ServerAPIHandler(requireContext(), Looper.getMainLooper(), this, null)

        apiHandler = serverAPIHandler
        // Started in onResume and stopped in onPause.
        rewardNotificationService = RewardNotificationService(this)

        return rootView
    }

    @SuppressLint("SetTextI18n")
    private fun initializeUI(inflatedView: View) {
        val defaultCurrency = PrefUtil.getString(requireContext(), "DefaultCurrency", "USD")
        completedTasksView = inflatedView.findViewById(R.id.tv_tasks_left)
        completedTasksView!!.text = resources.getString(R.string.completed_tasks)
        cardsLayout = inflatedView.findViewById(R.id.cl_cards_layout)
        completedTasksList = inflatedView.findViewById(R.id.ll_tasks_card_list)
        earningAmountView = inflatedView.findViewById<TextView?>(R.id.tvEarningAmount)
        inProgressInfoView = inflatedView.findViewById<TextView>(R.id.tvInprogressTasksInfo)
        skeletonAnimation = inflatedView.findViewById<LottieAnimationView>(R.id.animationView)
        skeletonAnimation!!.setAnimation(R.raw.skeleton)
        skeletonAnimation!!.playAnimation()

        // The progress layout from the shared task layout is always hidden on this screen.
        inflatedView.findViewById<ConstraintLayout>(R.id.cl_progress_layout).visibility =
            View.GONE

        val infoLabel = inflatedView.findViewById<ImageView>(R.id.iv_cashout_info)

        infoLabel.setOnClickListener {
            onInfoClick(it)
        }

        // Must be assigned before updateBannerView, which uses this lateinit field.
        bannerLinearLayout = inflatedView.findViewById(R.id.llbannerAd)
        updateBannerView()
    }

    private fun onInfoClick(view: View) {
        AccountUtil.getInstance().isProfileLoaded
    }

    /**
     * Caches both menu items for updateBalance. For a user who is not logged in, it requests a
     * dummy account when a network is available, and shows the account setup dialog when there is
     * none.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.main_menu, menu)
        rewardsMenuItem = menu.findItem(R.id.rewards)
        networkSizeMenuItem = menu.findItem(R.id.networkSize)
        val pappa = AccountUtil.getInstance().isPappa
        // Swaps the rewards action view icon for the logo when isPappa is set.
        if (pappa) {
            val menuLayout = rewardsMenuItem?.actionView
            val pappaImage = menuLayout?.findViewById<ImageView?>(R.id.itemImage)
            pappaImage?.setImageResource(R.drawable.pappa_logo)
        }
        val accountUtil = AccountUtil.getInstance()
        if (!accountUtil.isLoggedIn(requireContext())) {
            if (NetworkUtils.isNetworkAvailable(activity)) {
                CallApiTask.start(
                    "CM_LaunchActivity",
                    apiHandler,
                    "createDummyAccount",
                    accountUtil.readString(requireContext(), "deviceId"),
                    RewardHelper.advertisingId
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
        when (item.itemId) {

        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Reloads the list on every resume and re-arms shouldReportTaskDef, so a new pass may request
     * one missing definition again.
     */
    override fun onResume() {
        super.onResume()
        rewardNotificationService?.start()
        refreshView()
        shouldReportTaskDef = true
    }

    /**
     * Stops notifications before the superclass pause, reversing the order used in onResume.
     */
    override fun onPause() {
        rewardNotificationService?.stop()
        super.onPause()
    }

    /**
     * Requests the "completed" task list with the cached token; the response arrives through
     * apiHandler.
     */
    override fun refreshView() {
        CallApiTask.start(
            TAG,
            apiHandler,
            "micTget",
            AccountUtil.getInstance().cachedToken,
            "completed"
        )
    }

    override fun switchScreen(screen: Int) {

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun updateApp() {}

    override fun updateBalance(balance: String) {
        this.balance = balance
        val formattedBalance = OfferUtil.getInstance().formatAmount(balance.toDouble())
        val menuLayout = rewardsMenuItem?.actionView
        val balanceView = menuLayout?.findViewById<TextView?>(R.id.itemText)
        balanceView?.text = formattedBalance

        earningAmountView?.text =
            AccountUtil.getInstance().pappalongCurrency + "   " + formattedBalance
        AccountUtil.getInstance().saveString(requireContext(), "balance", this.balance)
        val networkMenuLayout = networkSizeMenuItem?.actionView
        val networkView = networkMenuLayout?.findViewById<TextView?>(R.id.itemText)
        // The network-size menu item shows the user's level, not a balance.
        networkView?.text = AccountUtil.getInstance().userLevel.toString()
        try {
            AccountUtil.getInstance()
                .saveString(requireContext(), "balance", this.balance)
        } catch (e: Exception) {
        }
    }

    /**
     * Off the primary network, it clears the container only when a loaded ad view exists, then
     * adds the ad view. On the primary network, it hides the container. Any exception, such as
     * from addView, is printed and ignored.
     */
    override fun updateBannerView() {
        try {
            val pn = AccountUtil.getInstance().isPrimaryNetwork
            if (!pn) {
                if (bannerAd?.isLoaded() == true) {
                    if (bannerAd?.getAdView() != null) {
                        bannerLinearLayout.removeAllViews()
                    }
                }
                bannerLinearLayout.addView(bannerAd?.getAdView())
            } else {
                bannerLinearLayout.visibility = View.GONE
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @SuppressLint("InflateParams")
    override fun updateInProgressTasks() {
        skeletonAnimation!!.visibility = View.GONE
        completedTasksList.removeAllViews()
        inProgressInfoView!!.visibility = View.GONE
        val taskQueue = TaskQueue.instance
        val tasks = taskQueue.getCompletedTasks()
        if (tasks.size > 0) {
            completedTasksView!!.text = completedTasksLabel + " (" + tasks.size + ")"
            completedTasksList.removeAllViews()
            val min = 0
            val max = tasks.size
            for (i in min until max) {
                try {
                    // Any failure in this task, such as a missing "taskId" or bad JSON, is
                    // swallowed by the outer catch and the loop moves on to the next task.
                    val task: JSONObject = tasks.get(i)

                    val offerJson: String? = OfferUtil.getStoredTask(
                        task.getString("taskId"), requireContext()
                    )
                    // A task with no stored definition, or one whose stored anchor is "N/A", gets
                    // no card in this pass.
                    if (offerJson == null || offerJson.indexOf("\"anchor\": \"N/A\"") > 0) {
                        // Report a missing task definition only once per resume
                        if (shouldReportTaskDef!!) {
                            val authToken = AccountUtil.getInstance().cachedToken
                            // Ids longer than 7 characters send their first three characters and
                            // "2" (for example, "12345678" sends "123"). Shorter ids send "301"
                            // and "0".
                            if (task.getString("taskId").length > 7) {
                                CallApiTask.start(
                                    "CM_TaskFragment",
                                    apiHandler,
                                    "micTgetTaskDef",
                                    authToken,
                                    task.getString("taskId").substring(
                                        0,
                                        3
                                    ),
                                    task.getString("taskId"),
                                    "2"
                                )
                            } else {
                                CallApiTask.start(
                                    "CM_TaskFragment",
                                    apiHandler,
                                    "micTgetTaskDef",
                                    authToken,
                                    "301",
                                    task.getString("taskId"),
                                    "0"
                                )
                            }
                        }
                        // Cleared even when no request was sent, so later tasks in this pass, and
                        // later passes before the next onResume, send no further requests.
                        shouldReportTaskDef = false
                    } else {

                        // The stored definition string is parsed into the offer JSON that fills
                        // the card and is handed to the click handler.
                        var localTaskJSON = JSONTokener(offerJson).nextValue() as JSONObject
                        val layoutInflater = this.layoutInflater
                        val view: View =
                            layoutInflater.inflate(R.layout.offer_card, completedTasksList, false)
                        val accountUtil = AccountUtil.getInstance()
                        val watchButton = view.findViewById<TextView>(R.id.tvWatchButtonSHIB)
                        watchButton.text = accountUtil.pappaLabel
                        val offerName = view.findViewById<TextView>(R.id.tvOffercardName)
                        offerName.text = OfferUtil.getInstance().getAnchor(localTaskJSON)
                        val offerDescription =
                            view.findViewById<TextView>(R.id.tvOffercardShortDesc)
                        offerDescription.text = OfferUtil.getInstance()
                            .getRequirements(localTaskJSON)
                        // The card is added only if the reward text and the icon load succeed; a
                        // failure silently drops this card.
                        try {
                            val rewardAmount =
                                view.findViewById<TextView>(R.id.tvRewardAmount)
                            rewardAmount.text = "+" + OfferUtil.getInstance()
                                .getRewardText(localTaskJSON)
                            val ivOfferIcon =
                                view.findViewById<ImageView>(R.id.ivOfferIcon)
                            Picasso.get().load(OfferUtil.getInstance().getIconUrl(localTaskJSON))
                                .into(ivOfferIcon)
                            completedTasksList.addView(view)
                        } catch (iae: Exception) {

                        }
                        // The listener is attached even if the card was never added to the list.
                        view.setOnClickListener { onTaskCardClick(localTaskJSON, this@CompletedTaskFragment, it) }
                    }
                } catch (e: Exception) {
                }
            }
        } else {

            inProgressInfoView!!.visibility = View.VISIBLE
        }
    }


    @SuppressLint("SetTextI18n")
    private fun onTaskCardClick(
        localTaskJson: JSONObject,
        fragment: CompletedTaskFragment,
        view: View
    ) {
        val newTaskDialog = NewTaskDialog()
        newTaskDialog.offer = localTaskJson
        newTaskDialog.mode = 2 // 2 to show completed task
        newTaskDialog.creatorFragment = fragment
        newTaskDialog.show(fragment.requireFragmentManager(), "New Aid")
    }

    companion object {

    }
}
