// Stand-in for AdColony's banner view (see AdColony): a plain view naming its zone.
package com.adcolony.sdk;

import android.content.Context;
import android.widget.TextView;

/**
 * A TextView with no destroy(), unlike the real banner view.
 */
public class AdColonyAdView extends TextView {
    AdColonyAdView(Context context, String zoneId) {
        super(context);
        setText("AdColony ad: " + zoneId);
    }
}
