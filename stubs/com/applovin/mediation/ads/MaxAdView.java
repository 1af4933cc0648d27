// Stand-in for AppLovin MAX's banner view (ad services are not rebuilt): loading fills it on the
// main thread with a plain text naming the ad unit; a tap counts as a click.
package com.applovin.mediation.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;

public class MaxAdView extends TextView {
    private final String adUnitId;
    private MaxAdViewAdListener listener;

    public MaxAdView(String adUnitId, Context context) {
        super(context);
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdViewAdListener listener) { this.listener = listener; }

    /**
     * Always succeeds; the real view can call onAdLoadFailed and refreshes itself.
     */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            MaxAd ad = new MaxAd(adUnitId);
            setText("AppLovin ad: " + adUnitId);
            setOnClickListener(v -> listener.onAdClicked(ad));
            listener.onAdLoaded(ad);
        });
    }
}
