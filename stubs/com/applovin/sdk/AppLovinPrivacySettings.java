// Stand-in for AppLovin's privacy settings (see AppLovinSdk): the consent is kept.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    /**
     * No hasUserConsent getter here, unlike the real class.
     */
    private static boolean userConsent;

    public static void setHasUserConsent(boolean consent, Context context) { userConsent = consent; }
}
