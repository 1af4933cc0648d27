// Stand-in for AdColony's banner sizes (see AdColony).
package com.adcolony.sdk;

public class AdColonyAdSize {
    /**
     * Only BANNER here, with no width or height, unlike the real class.
     */
    public static final AdColonyAdSize BANNER = new AdColonyAdSize();
}
