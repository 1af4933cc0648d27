/*
 * Runs the launch screen, which chains server calls to set up the account before handing over to
 * HomeActivity2. onCreate requests the advertising id and Firebase token, routes any deep-link
 * data, applies a one-time settings update, starts and binds NotificationService, then begins
 * either the first-launch flow (intro pager plus createDummyAccount) or the returning flow (ba),
 * chosen by the LaunchFtuShown preference. checkNetworkAndGetData starts each call through
 * CallApiTask with apiHandler, and results come back into handleResponse, which picks the next
 * call, shows a login dialog or reveals the intro pager. openApp ends the intro by marking it
 * shown and resuming with ba.
 */
package com.ixmemex.coinbit.features.launch3;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.account.AccountUtil;
import app.account.CallApiTask;
import app.account.NetworkUtils;
import app.account.RewardHelper;
import app.account.SettingsUtil;
import app.referrer.GooglePlayReferrer;

import com.ixmemex.coinbit.R;
import com.ixmemex.coinbit.features.HomeActivity2;
import com.ixmemex.coinbit.features.earn.ServerAPIHandlerLaunch3;
import com.ixmemex.coinbit.utils.notification.NotificationService;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import prefs.PrefUtil;

import intro.DeepLinkTask;
import intro.IntroPagerAdapter;
import intro.LaunchFragment;

import login.GmailLoginDialog;
import login.LoginAccountDialogFragment;

import transformer.ZoomOutPageTransformer;

import dialogs.AccountSetupDialog;

public class Launch3 extends AppCompatActivity {

    private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c',
            'd', 'e', 'f' };
    /**
     * Set true only when the intro has not been marked shown; handleResponse uses it to swap the
     * splash group for the intro pager.
     */
    Boolean isFirstLaunch = false;
    private Context context;
    private ServerAPIHandlerLaunch3 apiHandler;
    private boolean serviceBound = false;
    /**
     * Set by openApp to the pager's current page; until then it is null, so the dialog fallbacks
     * in handleResponse that use it throw and fall through to the next try.
     */
    private static Fragment currentFragment;
    private Group splashGroup, viewPagerGroup;
    private ViewPager introPager;
    private TextView skipButton;

    /**
     * When the stored node is empty, getNode is sent whatever apiType asked for, and
     * handleResponse then continues with createDummyAccount; an apiType matching no branch sends
     * nothing, and without network only AccountSetupDialog is shown.
     */
    private void checkNetworkAndGetData(String apiType) {
                Log.d("ZZZ", "Check Network Connectivity 4 apiType" + apiType);
                if (NetworkUtils.isNetworkAvailable(this)) {
                    if(AccountUtil.Companion.getInstance().loadNode(context) == "") {
                        String email = AccountUtil.Companion.getInstance().readUsername(context);
                        String deviceId = AccountUtil.Companion.getInstance().readString(context,"deviceId");
                        CallApiTask.start("CM_Launch3", apiHandler, "getNode", deviceId, RewardHelper.INSTANCE.getAdvertisingId(), email);
                    }
                    else if (apiType == "createDummyAccount") {
                        String deviceId = AccountUtil.Companion.getInstance().readString(context,"deviceId");
                        CallApiTask.start("CM_Launch3", apiHandler, "createDummyAccount", deviceId, RewardHelper.INSTANCE.getAdvertisingId());
                    } else if (apiType == "ba") {
                        AccountUtil.Companion.getInstance().loadPappaFlag(context);
                        Log.d("PAPPALOG", "PAPPALOG ispappa from Launch3: " + AccountUtil.Companion.getInstance().isPappa());
                        String token = AccountUtil.Companion.getInstance().loadToken(context);
                        boolean coinfirst = AccountUtil.Companion.getInstance().isCoinFirst(context);
                        // The coin-first flag is sent as a string, so "" + coinfirst gives "true"
                        // or "false".
                        CallApiTask.start("CM_Launch3", apiHandler, "ba", token, "1", "" + coinfirst);
                    } else if (apiType == "fbt") {
                        // Uses the cached token, unlike ba, which calls loadToken with the
                        // context.
                        String token = AccountUtil.Companion.getInstance().getCachedToken();
                        String firebaseToken = AccountUtil.Companion.getInstance().readString(context, "firebaseToken");
                        CallApiTask.start("CM_Launch3", apiHandler, "fbt", token, firebaseToken);
                    }
                } else {
                    AccountSetupDialog asd = new AccountSetupDialog();
                    asd.show(getSupportFragmentManager(), "");
                }
    }

    /**
     * One-time settings update: when VERSION is absent or below 13015 it is set to 13015, so later
     * launches skip the block, and maxOfferCount is stored as 250; e.g. a stored 13000 becomes
     * 13015 with maxOfferCount 250.
     */
    private void checkVersionUpdates() {
        SettingsUtil.Companion.getInstance().loadSettings(context);
        Integer oldVersion = SettingsUtil.Companion.getInstance().getIntSetting(context, "VERSION");
        if (oldVersion == null || oldVersion < 13015) {
            SettingsUtil.Companion.getInstance().setIntSetting(context, "VERSION", 13015);
            SettingsUtil.Companion.getInstance().setIntSetting(context,"maxOfferCount", 250);
            // When the companion's max offer count exceeds the default it is lowered to the
            // default, and the default also overwrites the 250 just stored; otherwise 250 stays.
            if (SettingsUtil.Companion.getMaxOfferCount() > SettingsUtil.Companion.getDefaultMaxOfferCount()) {
                SettingsUtil.Companion.setMaxOfferCount(SettingsUtil.Companion.getDefaultMaxOfferCount());
                SettingsUtil.Companion.getInstance().setIntSetting(context,"maxOfferCount", SettingsUtil.Companion.getDefaultMaxOfferCount());
            }
        }
    }

    private void initializeUI() {
        // Only the first-launch branch of onCreate calls this, so the pager has an adapter only on
        // that path; openApp casts that adapter.
        IntroPagerAdapter mainPagerAdapter = new IntroPagerAdapter(getSupportFragmentManager(), getApplicationContext());
        introPager.setAdapter(mainPagerAdapter);
        introPager.setPageTransformer(false, new ZoomOutPageTransformer());
    }



    /**
     * Callback for the calls started by checkNetworkAndGetData. The chain runs getNode, then
     * createDummyAccount, which leads to a login dialog, the intro pager, or "ba". It then sends
     * "fbt" once while firebaseTokenNew is true, and ends in HomeActivity2.
     */
    public void handleResponse(String action, String result, Integer userId, String email) {
        Log.d("ZZZ","getResponse action: " + action + " param1:" + result + " initialized: " + isFirstLaunch);
        // The getNode result is not checked; the chain moves on to createDummyAccount, and
        // checkNetworkAndGetData sends getNode again if the node is still empty.
        if (action  == "getNode") {
            checkNetworkAndGetData("createDummyAccount");
        }

        else if (action == "createDummyAccount" && result != "loginPassed") {
            if(result == "loginRequired" ) {
                // Each login dialog is tried on the activity's fragment manager first, then on
                // currentFragment's child manager, then its parent manager; an exception at each
                // step falls to the next, and the last only logs.
                try {
                    LoginAccountDialogFragment ladf = new LoginAccountDialogFragment();
                    ladf.setPrefillEmail(email);
                    ladf.setLaunch3(Launch3.this);
                    ladf.show(getSupportFragmentManager(), "");
                } catch (Exception ex) {
                    try {
                        LoginAccountDialogFragment ladf = new LoginAccountDialogFragment();
                        ladf.setPrefillEmail(email);
                        ladf.setLaunch3(Launch3.this);
                        ladf.show(currentFragment.getChildFragmentManager(), "");
                    } catch (Exception ex2) {
                        try {
                            LoginAccountDialogFragment ladf = new LoginAccountDialogFragment();
                            ladf.setPrefillEmail(email);
                            ladf.setLaunch3(Launch3.this);
                            ladf.show(currentFragment.getParentFragmentManager(), "");
                        } catch (Exception ex3) {
                            Log.d("ZZZ", "cannot open new browser to go to there: " + ex3.getMessage());
                        }
                    }
                }
            } else if (result == "loginRequiredGmail" ) {
                    Log.d("ZZZ","starting loginRequiredGmail with email: " + email);
                    // Same three-step fallback as the password dialog, with the email passed to
                    // the Gmail dialog.
                    try {
                        GmailLoginDialog gmailDialog = new GmailLoginDialog();
                        gmailDialog.setEmailAddress(email);
                        gmailDialog.setLaunchScreen(Launch3.this);
                        gmailDialog.show(getSupportFragmentManager(), "");
                    } catch (Exception ex) {
                        try {
                            GmailLoginDialog gmailDialog = new GmailLoginDialog();
                            gmailDialog.setEmailAddress(email);
                            gmailDialog.setLaunchScreen(Launch3.this);
                            gmailDialog.show(currentFragment.getChildFragmentManager(), "");
                        } catch (Exception ex2) {
                            try {
                                GmailLoginDialog gmailDialog = new GmailLoginDialog();
                                gmailDialog.setEmailAddress(email);
                                gmailDialog.setLaunchScreen(Launch3.this);
                                gmailDialog.show(currentFragment.getParentFragmentManager(), "");
                            } catch (Exception ex3) {
                                Log.d("ZZZ", "cannot open new browser to go to there: " + ex3.getMessage());
                            }
                        }
                    }
            } else {
                // Results other than loginPassed and the two login requests land here: on first
                // launch the splash gives way to the intro pager and the skip button appears, and
                // no further call is started from this branch.
                if (isFirstLaunch) {
                    splashGroup.setVisibility(View.GONE);
                    viewPagerGroup.setVisibility(View.VISIBLE);
                }
                int fromPlayStore = AccountUtil.Companion.getInstance().readInt(context, "user_has_referrer_set");
                // The install referrer is fetched only while user_has_referrer_set reads 0 and the
                // referrer has not yet been checked.
                if (fromPlayStore == 0 && !AccountUtil.Companion.getInstance().readBoolean(context, "googlePlayInstallReferrerChecked")) {

                    new GooglePlayReferrer().fetchInstallReferrer(context);
                }

                skipButton.setVisibility(View.VISIBLE);
            }
        }
        else if (action == "createDummyAccount") {
            // A loginPassed result marks the intro as shown, so later launches take the ba path
            // directly.
            PrefUtil.putBoolean(this, "LaunchFtuShown", true);
            checkNetworkAndGetData("ba");
        } else {
            Log.d("ZZZ","Launch proceed 0 action:" + action + " param1 |" + result + "|");
            // Only a "1" result of "fbt" clears firebaseTokenNew. Any other result leaves it true,
            // so "fbt" is sent again on the next launch. The "ba" response also arrives in this
            // branch.
            if (action == "fbt" && result.equals("1")) {
                AccountUtil.Companion.getInstance().saveBoolean(context, "firebaseTokenNew", false);
            }
            Log.d("ZZZ","Launch proceed 1 action:" + action);
            boolean newToken = AccountUtil.Companion.getInstance().readBoolean(context, "firebaseTokenNew");
            Log.d("ZZZ","Launch proceed 1 with isFirebaseTokenNew: " + newToken);
            // Because fbt's own response never sends fbt again, a failed fbt cannot loop, and the
            // chain always reaches HomeActivity2 after it.
            if (newToken && !action.equals("fbt")) {
                checkNetworkAndGetData("fbt");
            } else {
                String newFirebaseToken = AccountUtil.Companion.getInstance().readString(context, "firebaseToken");
                // Clearing this flag lets the referrer check in the createDummyAccount branch run
                // again on a later launch.
                AccountUtil.Companion.getInstance().saveBoolean(context, "googlePlayInstallReferrerChecked", false);

                Intent launchIntent = HomeActivity2.buildLaunchIntent(this);
                startActivity(launchIntent);
                // Finishing removes the launch screen, so going back from HomeActivity2 does not
                // return here.
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        context = getApplicationContext();

        // Requested before any server call, since the calls below send the advertising id and read
        // the stored Firebase token.
        RewardHelper.INSTANCE.fetchAdvertisingId(context);
        RewardHelper.INSTANCE.fetchFirebaseToken(context);

        final String action = getIntent().getAction();
        final Uri data = getIntent().getData();
        Log.d("ZZZ","Launch3 action: " + action + " data: " + data);
        // No deep-link task is pending before any account call is made.
        AccountUtil.Companion.getInstance().setPendingTaskId("0");
        // Tracking links are resolved by running a DeepLinkTask on the full URL, while links on
        // the two dl hosts go to the static handleDeepLink; other data, or none, is ignored.
        if (data != null && (data.toString().startsWith("http://track.senderbulk.com/") || data.toString().startsWith("https://track.senderbulk.com/"))) {
            DeepLinkTask task = new DeepLinkTask();
            task.execute(data.toString());
        } else if (data != null && (data.toString().startsWith("https://www.firstsite.example/dl?") || data.toString().startsWith("https://www.secondsite.example/dl?"))) {
            DeepLinkTask.handleDeepLink(data.toString());
        }

        FirebaseCrashlytics.getInstance().log("CM_Launch3");

        setContentView(R.layout.activity_launch3);
        AccountUtil.Companion.getInstance().loadCountry(context);

        splashGroup = findViewById(R.id.splashGroup);
        viewPagerGroup = findViewById(R.id.viewpagerGroup);
        introPager = findViewById(R.id.introPager);
        skipButton = findViewById(R.id.tvSkipBtn);
        // Hidden until a first-launch createDummyAccount response shows it.
        skipButton.setVisibility(View.INVISIBLE);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumps to pager item 4 and hides the button so it is not offered again.
                introPager.setCurrentItem(4);
                skipButton.setVisibility(View.INVISIBLE);

            }
        });

        checkVersionUpdates();


        try {
            Intent serviceIntent = new Intent(context, NotificationService.class);
            startService(serviceIntent);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            // Set only when start and bind threw nothing, so onDestroy unbinds only after a bind
            // call went through.
            serviceBound = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Built with the main looper and this activity before either flow starts, because every
        // call passes it to CallApiTask.
        apiHandler = new ServerAPIHandlerLaunch3(context, context.getMainLooper(), null, this);
        isFirstLaunch = false;

        // The default passed is isFirstLaunch, still false here, so a missing LaunchFtuShown
        // preference counts as not shown and takes the first-launch path.
        if(!PrefUtil.getBoolean(Launch3.this, "LaunchFtuShown", isFirstLaunch)) { // this is first time launch
            isFirstLaunch = true;
            initializeUI();
            checkNetworkAndGetData("createDummyAccount");
        } else {
            checkNetworkAndGetData("ba");
        }
    }

    /**
     * Both callbacks are empty; the binding only ties NotificationService to this activity until
     * onDestroy unbinds it.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the connection with the service disconnect unexpectedly

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Called when the connection with the service established


        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (serviceBound) unbindService(serviceConnection);

    }


    /**
     * Needs the pager adapter set by initializeUI, which only the first-launch path sets. It
     * stores USD as the default currency, shows the loading screen when the current page is a
     * LaunchFragment, remembers that page in currentFragment for the dialog fallbacks, marks the
     * intro shown and resumes the chain with ba.
     */
    public void openApp() {
        PrefUtil.putString(this, "DefaultCurrency", "USD");

        Fragment fragment = ((IntroPagerAdapter) introPager.getAdapter()).getCurrentFragment();
        currentFragment = fragment;
        if(fragment != null){
            if (fragment instanceof LaunchFragment) {
                ((LaunchFragment) fragment).showLoadingScreen();
            }
        }

        introPager.beginFakeDrag();

        PrefUtil.putBoolean(this, "LaunchFtuShown", true);
        getFragmentManager().popBackStack();
        checkNetworkAndGetData("ba");

    }
}
