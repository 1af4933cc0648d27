// Stand-in for AdColony's interstitial ad (see AdColony): a filled ad; nothing to free.
package com.adcolony.sdk;

public class AdColonyInterstitial {
    public boolean destroy() { return true; }
}
