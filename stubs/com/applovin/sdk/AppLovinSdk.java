// Stand-in for the AppLovin SDK (ad services are not rebuilt): initialization finishes on the
// main thread and the settings are kept.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AppLovinSdk {
    private static final AppLovinSdk INSTANCE = new AppLovinSdk();
    private String mediationProvider, userIdentifier;

    public static AppLovinSdk getInstance(Context context) { return INSTANCE; }

    public String getMediationProvider() { return mediationProvider; }

    public void setMediationProvider(String provider) { mediationProvider = provider; }

    public void setUserIdentifier(String userIdentifier) { this.userIdentifier = userIdentifier; }

    /**
     * Calls back after one main-thread post, without the network round trip the real SDK makes.
     */
    public void initializeSdk(SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onSdkInitialized(new AppLovinSdkConfiguration()));
    }

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }
}
