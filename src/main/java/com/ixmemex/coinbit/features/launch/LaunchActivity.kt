/*
 * Drives the launch screen. onCreate logs to Crashlytics, applies a stored settings migration,
 * starts and binds the notification service, and attaches a lazily built presenter. It then shows
 * the intro pager and starts a "createDummyAccount" request on first run, or starts a "ba" request
 * with the stored token on later runs. handleResponse chains further requests from action names
 * and, for any action it does not route elsewhere, opens HomeActivity2 and finishes. openApp ends
 * the intro by saving USD as the currency and marking the intro as shown.
 */
package com.ixmemex.coinbit.features.launch

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import app.account.AccountUtil
import app.account.CallApiTask
import app.account.RewardHelper
import app.account.SettingsUtil
import app.format.DeviceInfo
import ads.AppLovinManager
import com.ixmemex.coinbit.R
import com.ixmemex.coinbit.features.CoinRepository
import com.ixmemex.coinbit.features.HomeActivity2
import com.ixmemex.coinbit.features.earn.ServerAPIHandler
import com.ixmemex.coinbit.utils.notification.NotificationService
import com.google.firebase.crashlytics.FirebaseCrashlytics
import intro.IntroFragment
import prefs.PrefUtil
import transformer.IntroPageTransformer
import unnamed.LaunchView

class LaunchActivity : AppCompatActivity(), LaunchView {
    /**
     * Assigned in onCreate before any CallApiTask.start call that passes it.
     */
    private var serverApiHandler: ServerAPIHandler? = null
    /**
     * True only when this onCreate took the first-run intro path. handleResponse reads it to
     * decide whether a "createDummyAccount" reply also starts a "ba" call.
     */
    private var initialized: Boolean = false
    private var serviceConnection: LaunchServiceConnection? = null

    /**
     * lazy accepts the provider object directly because it is a () -> CoinRepository. The
     * repository is built once per activity instance, on first access.
     */
    private val coinRepoLazy = lazy(CoinRepoProvider)
    private val coinRepo: CoinRepository
        get() = coinRepoLazy.value

    /**
     * Built on first access of presenter, which happens at attachView in onCreate.
     */
    private val presenterLazy = lazy {
        LaunchPresenter(coinRepo)
    }
    private val presenter: LaunchPresenter
        get() = presenterLazy.value

    /**
     * loadSettings runs before the read so getIntSetting sees stored values. With a stored VERSION
     * of 13000 or none, VERSION becomes 13015 and maxOfferCount 250; with 13015 or more, nothing
     * changes.
     */
    private fun checkVersionUpdates() {
        SettingsUtil.instance.loadSettings(applicationContext)
        val version = SettingsUtil.instance.getIntSetting(applicationContext, "VERSION")
        // Stored version older than 13015: store the new version and reset the offer limit
        if (version == null || version < 13015) {
            SettingsUtil.instance.setIntSetting(
                applicationContext,
                "VERSION",
                13015
            )
            SettingsUtil.instance.setIntSetting(
                applicationContext,
                "maxOfferCount",
                250
            )
            // This compares the in-memory SettingsUtil.maxOfferCount, not the 250 just written. If
            // the in-memory value is above the default, both it and the stored value become the
            // default, overwriting the 250.
            if (SettingsUtil.maxOfferCount > SettingsUtil.defaultMaxOfferCount) {
                SettingsUtil.maxOfferCount = SettingsUtil.defaultMaxOfferCount
                SettingsUtil.instance.setIntSetting(
                    applicationContext,
                    "maxOfferCount",
                    SettingsUtil.defaultMaxOfferCount
                )
            }
        }
    }

    /**
     * openApp casts the pager adapter to IntroAdapter, so it relies on this having run.
     */
    private fun initializeUI() {
        findViewById<ViewPager>(R.id.view_pager).adapter = IntroAdapter(supportFragmentManager)
        findViewById<ViewPager>(R.id.view_pager).setPageTransformer(false, IntroPageTransformer())
    }

    private fun readApplicationInfo() {
        applicationContext.packageManager.getApplicationInfo(applicationContext.packageName, PackageManager.GET_META_DATA)
    }

    /**
     * Hides the progress group and shows the content group.
     */
    override fun showMainContent() {
        findViewById<Group>(R.id.group_progress).visibility = View.GONE
        findViewById<Group>(R.id.group_content).visibility = View.VISIBLE
    }

    override fun onAllCoinsLoaded() {
        handleResponse("onAllSupportedCoinsLoaded", "")
    }

    /**
     * Branches on the action. "createDummyAccount" starts a "ba" call with "1" only when
     * initialized is false, then always calls presenter.onAccountCreated.
     * "onAllSupportedCoinsLoaded" starts a "ba" call with "0". Every other action goes through the
     * Firebase token step before opening home.
     */
    fun handleResponse(action:String, param1: String) {
        Log.i("LaunchActivity", "getResponse action : $action param1: $param1 initialized: $initialized")
        if (action == "createDummyAccount") {
            if (!initialized) {
                val token = AccountUtil.instance.cachedToken
                val coinFirst = AccountUtil.instance.isCoinFirst(applicationContext)
                    .toString()
                CallApiTask.start(
                    "CM_LaunchActivity",
                    serverApiHandler,
                    "ba",
                    token,
                    "1",
                    coinFirst
                )
            }
            presenter.onAccountCreated()
        } else if (action == "createDummyAccount" || action == "onAllSupportedCoinsLoaded") {
            // Reached for "onAllSupportedCoinsLoaded", which onAllCoinsLoaded sends with an empty
            // param1.
            val token = AccountUtil.instance.cachedToken
            val coinFirst = AccountUtil.instance.isCoinFirst(applicationContext)
                .toString()
            CallApiTask.start("CM_EarnFragment", serverApiHandler, "ba", token, "0", coinFirst)
        }else {
            // An "fbt" response with param1 "1" clears firebaseTokenNew. Any "fbt" response falls
            // through to opening home; while the flag stays true, every other response re-sends
            // the token, and a refused one is sent again on the next launch.
            if (action == "fbt") {
                if (param1 == "1") {
                    AccountUtil.instance.saveBoolean(
                        applicationContext,
                        "firebaseTokenNew",
                        false
                    )
                }
            }
            // Example: a "ba" reply while firebaseTokenNew is true starts an "fbt" call with the
            // cached token and the stored firebaseToken, and home is not opened yet. The "fbt"
            // reply then skips this branch and opens home.
            if (AccountUtil.instance.readBoolean(
                    applicationContext,
                    "firebaseTokenNew"
                ) && action != "fbt"
            ) {
                val token = AccountUtil.instance.cachedToken
                val firebaseToken = AccountUtil.instance.readString(
                    applicationContext,
                    "firebaseToken"
                )
                CallApiTask.start(
                    "CM_LaunchActivity",
                    serverApiHandler,
                    "fbt",
                    token,
                    firebaseToken
                )
            } else {
                // AppLovin is initialized just before home is started. finish removes the launch
                // screen from the back stack.
                AppLovinManager.instance.initialize(this)
                startActivity(HomeActivity2.buildLaunchIntent(this))
                finish()
            }
        }
    }

    /**
     * The order matters: setContentView comes before any findViewById, and serverApiHandler is
     * created before the first CallApiTask.start.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        RewardHelper.fetchAdvertisingId(applicationContext)
        FirebaseCrashlytics.getInstance().log("CM_LaunchActivity")

        setContentView(R.layout.activity_launch)

        try {
            // The country is only logged, and any exception from the lookup is swallowed so launch
            // continues.
            val country = DeviceInfo.getUserCountry(this) ?: ""
            Log.i("LaunchActivity", "country found:$country")
        } catch (e: Exception) {
        }

        readApplicationInfo()
        // The settings migration runs before any account request starts.
        checkVersionUpdates()
        try {
            // Start and bind the notification service
            val serviceIntent = Intent(applicationContext, NotificationService::class.java)
            startService(serviceIntent)
            // The connection is stored in serviceConnection so onDestroy can unbind it. If
            // startService or bindService throws, the error is printed and launch continues.
            bindService(serviceIntent, LaunchServiceConnection().also { serviceConnection = it }, Context.BIND_AUTO_CREATE)
        } catch (e:Exception) {
            e.printStackTrace()
        }

        presenter.attachView(this)
        // Registering the presenter as a lifecycle observer lets it follow this activity's
        // lifecycle events.
        lifecycle.addObserver(presenter)

        serverApiHandler = ServerAPIHandler(applicationContext, mainLooper, null, this)
        initialized = false
        // "LaunchFtuShown" stays false until openApp sets it, so every launch before that shows
        // the intro again.
        val isLaunchFtuShown = PrefUtil.getBoolean(this, "LaunchFtuShown", false)
        if (!isLaunchFtuShown) {
            initialized = true
            initializeUI()
            val deviceId = AccountUtil.instance.readString(
                applicationContext,
                "deviceId"
            )
            CallApiTask.start(
                "CM_LaunchActivity",
                serverApiHandler,
                "createDummyAccount",
                deviceId,
                RewardHelper.advertisingId
            )
        } else {
            // If the stored token is null or empty, onCreate starts no request on this path.
            val token = AccountUtil.instance.loadToken(applicationContext)
            if ((token != null) && token.isNotEmpty()) {
                val coinFirst = AccountUtil.instance.isCoinFirst(applicationContext)
                    .toString()
                CallApiTask.start(
                    "CM_LaunchActivity",
                    serverApiHandler,
                    "ba",
                    token,
                    "1",
                    coinFirst
                )
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unbinds only when a connection object was created in onCreate.
        serviceConnection?.let { unbindService(it) }
    }

    /**
     * Saves "USD" both in prefs and through the presenter. It marks the intro as shown so the next
     * launch takes the token path, and shows the loading screen on the adapter's current fragment.
     */
    fun openApp() {

        PrefUtil.putString(this, "DefaultCurrency", "USD")
        val adapter = findViewById<ViewPager>(R.id.view_pager).adapter as IntroAdapter
        // currentFragment is the fragment most recently created by getItem, not always the visible
        // page, because FragmentPagerAdapter creates neighbouring pages ahead of time.
        val fragment = adapter.currentFragment
        if (fragment is IntroFragment) {
            fragment.showLoadingScreen()
        }
        // beginFakeDrag starts a programmatic drag on the pager.
        findViewById<ViewPager>(R.id.view_pager).beginFakeDrag()
        presenter.setCurrency("USD")
        PrefUtil.putBoolean(this, "LaunchFtuShown", true)
        fragmentManager.popBackStack()
    }

    /**
     * Supplies the four intro pages and records the last fragment it created.
     */
    private inner class IntroAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        var currentFragment: Fragment? = null
            private set

        override fun getCount(): Int {
            // Four pages: positions 0 to 2 have their own cases and the else case covers 3.
            return 4
        }

        override fun getItem(position: Int): Fragment {
            var fragment: Fragment
            when (position) {
                0 -> {
                    fragment = IntroFragment.newInstance(
                        R.raw.smiley_stack,
                        getString(R.string.intro_coin_title),
                        getString(R.string.intro_coin_message),
                        position,
                        false
                    )
                }
                1 -> {
                    fragment = IntroFragment.newInstance(
                        R.raw.btcwallet,
                        getString(R.string.intro_earn_title),
                        getString(R.string.intro_earn_message),
                        position,
                        false
                    )
                }
                2 -> {
                    fragment = IntroFragment.newInstance(
                        R.raw.graph,
                        getString(R.string.intro_track_title),
                        getString(R.string.intro_track_message),
                        position,
                        false
                    )
                }
                else -> {
                    fragment = IntroFragment.newInstance(
                        R.raw.lock,
                        getString(R.string.intro_secure_title),
                        getString(R.string.intro_secure_message),
                        position,
                        true
                    )
                }
            }
            // Overwritten on every getItem call, so it tracks creation order rather than page
            // order.
            currentFragment = fragment
            return fragment
        }

    }
}
