// Stand-in for the AdColony SDK (ad services are not rebuilt): after configure, every request is
// filled on the main thread with a plain stand-in ad; before it, requests are not filled. A filled
// interstitial shows as a dialog.
package com.adcolony.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class AdColony {
    private static Activity activity;
    private static final Handler main = new Handler(Looper.getMainLooper());

    public static boolean configure(Activity activity, AdColonyAppOptions options, String appId) {
        AdColony.activity = activity;
        return true;
    }

    /** Options set after configure (e.g. the user id); accepted, not acted on. */
    public static boolean setAppOptions(AdColonyAppOptions options) { return activity != null; }

    /**
     * A fixed text, unlike the real SDK, which gives its own version string.
     */
    public static String getSDKVersion() { return "stand-in"; }

    public static boolean requestAdView(String zoneId, AdColonyAdViewListener listener, AdColonyAdSize size, AdColonyAdOptions options) {
        main.post(() -> {
            if (activity == null) listener.onRequestNotFilled(new AdColonyZone());
            else listener.onRequestFilled(new AdColonyAdView(activity, zoneId));
        });
        return activity != null;
    }

    public static boolean requestInterstitial(String zoneId, AdColonyInterstitialListener listener, AdColonyAdOptions options) {
        main.post(() -> {
            if (activity == null) listener.onRequestNotFilled(new AdColonyZone());
            else listener.onRequestFilled(new AdColonyInterstitial(activity, listener));
        });
        return activity != null;
    }
}
