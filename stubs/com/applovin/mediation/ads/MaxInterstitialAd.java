// Stand-in for AppLovin MAX's interstitial (ad services are not rebuilt): loading fills it on the
// main thread; showing opens a plain dialog, and closing the dialog hides the ad.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;

public class MaxInterstitialAd {
    private final String adUnitId;
    private final Activity activity;
    private MaxAdListener listener;
    private MaxAd ad;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
        this.activity = activity;
    }

    public void setListener(MaxAdListener listener) { this.listener = listener; }

    /**
     * Never fails, unlike the real loadAd, which can call onAdLoadFailed.
     */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            ad = new MaxAd(adUnitId);
            listener.onAdLoaded(ad);
        });
    }

    public boolean isReady() { return ad != null; }

    public void showAd(String placement, String customData) {
        MaxAd shown = ad;
        ad = null;
        TextView text = new TextView(activity);
        text.setText("AppLovin ad: " + placement);
        // A dialog stands in for the SDK's full-screen ad activity.
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(text);
        dialog.setOnShowListener(d -> listener.onAdDisplayed(shown));
        dialog.setOnDismissListener(d -> listener.onAdHidden(shown));
        dialog.show();
    }
}
