/*
 * Runs the app's launch screen: it shows a first-run intro or goes straight to the account check,
 * and ends by opening the home screen. onCreate loads settings, starts and binds the notification
 * service, and creates mHandler. It then sends either a createDummyAccount or a "ba" request
 * through checkNetworkAndGetData. getResponse sorts each reply by its action and param1, and can
 * chain a further "ba" or "fbt" request before it starts HomeActivity2. On the first-run path,
 * openApp and openCurrencyPicker end the intro by saving a currency and the LaunchFtuShown flag,
 * then sending "ba".
 */
package com.ixmemex.coinbit.features.launchsimple

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.IBinder
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager

import com.ixmemex.coinbit.CoinBitApplication
import com.ixmemex.coinbit.R
import com.ixmemex.coinbit.features.CoinRepository
import com.ixmemex.coinbit.features.Feature
import com.ixmemex.coinbit.features.HomeActivity2
import com.ixmemex.coinbit.features.earn.ServerAPIHandlerSimple
import com.ixmemex.coinbit.utils.notification.NotificationService
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.crashlytics.FirebaseCrashlytics

import app.account.AccountUtil
import app.account.CallApiTask
import app.account.NetworkUtils
import app.account.RewardHelper
import app.account.SettingsUtil
import formatting.NumberFormatter
import app.referrer.GooglePlayReferrer
import login.NewAidFragment

import currency.CurrencyPickerDialog
import views.ViewIds
import prefs.PrefUtil
import pager.PageTransformer
import logging.Logger
import dialogs.AccountSetupDialog

class LaunchActivitySimple : AppCompatActivity(), Feature {
    /**
     * Built on first use, which is the presenter's attachView call in onCreate.
     */
    private val coinRepo by lazy { CoinRepository(CoinBitApplication.instance) }
    private val launchPresenter by lazy { LaunchSimplePresenter(coinRepo) }

    /**
     * Passed to every CallApiTask request; it is null until onCreate creates it, so no request may
     * be sent before that point.
     */
    private var mHandler: ServerAPIHandlerSimple? = null
    private var serviceConnection: ServiceConnection? = null
    /**
     * True only when this onCreate built the intro pager; getResponse checks it before switching
     * the button groups.
     */
    var initialized: Boolean = false


    /**
     * src picks one of three requests; an unknown src sends nothing when the network is up. When
     * the network is down, every src shows AccountSetupDialog instead and no request goes out.
     */
    private fun checkNetworkAndGetData(src: String) {
        if (NetworkUtils.isNetworkAvailable(this)) {
            when (src) {
                "ba" -> CallApiTask.start("CM_LaunchActivity", mHandler, "ba", AccountUtil.getInstance().loadToken(applicationContext), "1", AccountUtil.getInstance().isCoinFirst(applicationContext).toString())
                "fbt" -> CallApiTask.start("CM_LaunchActivity", mHandler, "fbt", AccountUtil.getInstance().cachedToken, AccountUtil.getInstance().readString(applicationContext, "firebaseToken"))
                "createDummyAccount" -> CallApiTask.start("CM_LaunchActivity", mHandler, "createDummyAccount", AccountUtil.getInstance().readString(applicationContext, "deviceId"), RewardHelper.advertisingId)


            }
        } else {
            val d = AccountSetupDialog()
            d.show(supportFragmentManager, "")
        }
    }

    /**
     * One-time settings step: it runs when VERSION is unset or below 13015, then stores 13015. For
     * example, a stored 13000 runs it once, and the next launch reads 13015 and skips it.
     */
    private fun checkVersionUpdates() {
        SettingsUtil.instance.loadSettings(applicationContext)
        val prevVersion = SettingsUtil.instance.getIntSetting(applicationContext, "VERSION")
        if (prevVersion == null || prevVersion < 13015) {
            SettingsUtil.instance.setIntSetting(applicationContext, "VERSION", 13015)

            SettingsUtil.instance.setIntSetting(applicationContext, "maxOfferCount", 250)
            // After storing 250, a larger in-memory maxOfferCount is lowered to the default, both
            // in memory and in storage.
            if (SettingsUtil.maxOfferCount > SettingsUtil.defaultMaxOfferCount) {
                SettingsUtil.maxOfferCount = SettingsUtil.defaultMaxOfferCount
                SettingsUtil.instance.setIntSetting(applicationContext, "maxOfferCount", SettingsUtil.defaultMaxOfferCount)
            }
        }

    }


    /**
     * Reply router. A createDummyAccount reply opens login, reveals the finish buttons, or
     * continues to "ba". Every other reply either sends "fbt" or opens the home screen.
     */
    fun getResponse(action: String, param1: String, code: Int = 0, data: String? = null) {

        if (action == "createDummyAccount" && param1 != "loginPassed") {

            // The account already exists, so the login dialog opens with existingAccount set and a
            // reference back to this activity.
            if (param1 == "loginRequired") {
                val d = NewAidFragment()
                d.launchActivity = this
                d.existingAccount = true
                d.show(supportFragmentManager, "")
            } else {
                // Any other createDummyAccount reply ends account setup on the first-run path by
                // hiding the intro buttons and showing the finish buttons.
                if (initialized) {
                    findViewById<Group>(ViewIds.ftuButtonGroup).visibility = View.GONE
                    findViewById<Group>(ViewIds.finishButtonGroup).visibility = View.VISIBLE
                }
                //restore install referrer here
                if (AccountUtil.getInstance().readInt(applicationContext, "user_has_referrer_set") == 0 && !AccountUtil.getInstance().readBoolean(applicationContext, "googlePlayInstallReferrerChecked")) {
                    // Fetched only when no referrer is stored and no check has been made yet. The
                    // checked flag is cleared again just before the home screen opens.
                    val referrer = GooglePlayReferrer()
                    referrer.fetchInstallReferrer(applicationContext)
                }
            }
        } else if (action == "createDummyAccount") {
            // Marks the intro as shown so the next launch skips it and goes straight to "ba".
            PrefUtil.putBoolean(this, "LaunchFtuShown", true)
            checkNetworkAndGetData("ba")

        } else {

            // Only a "1" reply clears the flag. Any other fbt reply leaves it set, so the token is
            // sent again on the next launch, not at once.
            if (action == "fbt" && param1 == "1") {
                //firebase token saved
                AccountUtil.getInstance().saveBoolean(applicationContext, "firebaseTokenNew", false)
            }
            val isFirebaseTokenNew = AccountUtil.getInstance().readBoolean(applicationContext, "firebaseTokenNew")
            // A "ba" reply with the token flag set sends "fbt" first. The "fbt" reply comes back
            // here with action "fbt" and reaches the else branch, so the home screen opens
            // whatever that reply said.
            if (isFirebaseTokenNew && action != "fbt") {
                checkNetworkAndGetData("fbt")
            } else {
                AccountUtil.getInstance().readString(applicationContext, "firebaseToken")

                //clear install referrer tried flag
                AccountUtil.getInstance().saveBoolean(applicationContext, "googlePlayInstallReferrerChecked", false)
                // finish after starting home, so Back does not return to the launch screen.
                this.startActivity(HomeActivity2.buildLaunchIntent(this))

                this.finish()
            }

        }

    }


    /**
     * Order matters: the layout must be set before any findViewById, settings are loaded in
     * checkVersionUpdates before they are read, and mHandler exists before any request is sent.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        RewardHelper.fetchAdvertisingId(applicationContext)

        FirebaseCrashlytics.getInstance().log("CM_LaunchActivitySimple")

        setContentView(R.layout.activity_launch)


        AccountUtil.getInstance().loadCountry(applicationContext)
        readApplicationInfo()

        checkVersionUpdates()

        try {
            // The service is both started and bound, and the connection is kept in a field so
            // onDestroy can unbind it. Any exception here is only printed, and launch goes on.
            val serviceIntent = Intent(applicationContext, NotificationService::class.java)
            startService(serviceIntent)
            bindService(serviceIntent, object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                }

                override fun onServiceDisconnected(name: ComponentName?) {
                }

            }.also { serviceConnection = it }, Context.BIND_AUTO_CREATE)

        } catch (pe: Exception) {
            pe.printStackTrace()
        }

        // The presenter gets this view and follows the activity lifecycle as an observer.
        launchPresenter.attachView(this)
        lifecycle.addObserver(launchPresenter)

        mHandler = ServerAPIHandlerSimple(applicationContext, mainLooper, null, this)
        initialized = false

        // First run: the intro pager is built and a dummy account is requested. Later launches
        // send "ba" straight away.
        if (!PrefUtil.getBoolean(this, "LaunchFtuShown", false)) {
            initialized = true
            initializeUI()
            checkNetworkAndGetData("createDummyAccount")
        } else {
            checkNetworkAndGetData("ba")
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        serviceConnection?.let { unbindService(it) }
    }


    override fun onNetworkError(errorMessage: String) {
        // The message is shown as a long Snackbar anchored to the intro pager.
        Snackbar.make(findViewById<ViewPager>(ViewIds.viewPager), errorMessage, Snackbar.LENGTH_LONG).show()
    }

    private fun initializeUI() {
        findViewById<ViewPager>(ViewIds.viewPager).adapter = IntroAdapter(supportFragmentManager)
        findViewById<ViewPager>(ViewIds.viewPager).setPageTransformer(false, PageTransformer())
    }

    /**
     * Four intro pages. currentFragment holds the page that getItem built last, and openApp and
     * openCurrencyPicker use it to show loading.
     */
    private inner class IntroAdapter(fm: FragmentManager) : androidx.fragment.app.FragmentPagerAdapter(fm) {
        private var currentFragment: Fragment? = null
        override fun getCount(): Int {
            return 4   // count of No of Intro
        }

        fun getCurrentFragment(): Fragment? {
            return currentFragment
        }

        /**
         * Positions 0 to 2 map to fixed pages. Any other position builds the fourth page, the only
         * one created with true.
         */
        override fun getItem(position: Int): Fragment {
            when (position) {
                0 -> {
                    currentFragment = IntroSimpleFragment.newInstance(R.raw.smiley_stack, getString(R.string.intro_title_1), getString(R.string.intro_desc_1), position, false)
                }
                1 -> {
                    currentFragment = IntroSimpleFragment.newInstance(R.raw.btcwallet, getString(R.string.intro_title_2), getString(R.string.intro_desc_2), position, false)
                }
                2 -> {
                    currentFragment = IntroSimpleFragment.newInstance(R.raw.graph, getString(R.string.intro_title_3), getString(R.string.intro_desc_3), position, false)
                }
                else -> {
                    currentFragment = IntroSimpleFragment.newInstance(R.raw.lock, getString(R.string.intro_title_4), getString(R.string.intro_desc_4), position, true)
                }

            }
            // Every branch assigns currentFragment, so this cast always has a fragment.
            return currentFragment as Fragment
        }
    }


    private fun readApplicationInfo() {
        applicationContext.packageManager.getApplicationInfo(applicationContext.packageName, PackageManager.GET_META_DATA)
    }

    /**
     * Ends the intro with USD as the currency. It then shows loading on the last built page,
     * starts a fake drag on the pager, and sets LaunchFtuShown before sending "ba".
     */
    fun openApp() {
        PrefUtil.putString(this, "DefaultCurrency", "USD")
        val loadingFragment = (findViewById<ViewPager>(ViewIds.viewPager).adapter as IntroAdapter).getCurrentFragment() as? IntroSimpleFragment
        (loadingFragment)?.showLoadingScreen()
        findViewById<ViewPager>(ViewIds.viewPager).beginFakeDrag()
        PrefUtil.putBoolean(this, "LaunchFtuShown", true)
        fragmentManager.popBackStack()


        checkNetworkAndGetData("ba")
    }

    /**
     * Does the same as openApp, but uses the currency code chosen in the picker. If building or
     * showing the picker throws, the error is only logged and the intro stays.
     */
    fun openCurrencyPicker() {
        try {
            val currencyPicker = CurrencyPickerDialog.newInstance(getString(R.string.select_currency))
            currencyPicker.setFormatter(NumberFormatter.instance.formatter)
            currencyPicker.setListener { name, code, _, _ ->
                Logger.log("Currency code selected $name,$code")
                PrefUtil.putString(this, "DefaultCurrency", code)
                currencyPicker.dismiss()
                val loadingFragment = (findViewById<ViewPager>(ViewIds.viewPager).adapter as IntroAdapter).getCurrentFragment() as? IntroSimpleFragment
                (loadingFragment)?.showLoadingScreen()
                findViewById<ViewPager>(ViewIds.viewPager).beginFakeDrag()
                PrefUtil.putBoolean(this, "LaunchFtuShown", true)
                checkNetworkAndGetData("ba")
            }
            currencyPicker.show(supportFragmentManager, "CURRENCY_PICKER")

        } catch (ex: Exception) {
            Logger.logError(ex)
        }
    }


    companion object {
        const val TAG = "CM_LaunchActivitySimple"
    }
}
