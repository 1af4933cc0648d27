// Stand-in for AdColony's interstitial ad (see AdColony): a filled ad, shown once as a plain dialog
// whose closing closes the ad; nothing to free.
package com.adcolony.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

public class AdColonyInterstitial {
    private final Activity activity;
    private final AdColonyInterstitialListener listener;
    private boolean shown;

    AdColonyInterstitial(Activity activity, AdColonyInterstitialListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Shows a dialog, where the real ad opens its own full-screen activity.
     */
    public boolean show() {
        if (shown) return false;
        shown = true;
        TextView text = new TextView(activity);
        text.setText("AdColony ad");
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(text);
        dialog.setOnShowListener(d -> listener.onOpened(this));
        dialog.setOnDismissListener(d -> listener.onClosed(this));
        dialog.show();
        return true;
    }

    public boolean destroy() { return true; }
}
