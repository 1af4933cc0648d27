// Stand-in for AdColony's app options (see AdColony): accepted, not acted on.
package com.adcolony.sdk;

public class AdColonyAppOptions {
    /**
     * Ignores its argument; the real options keep the user ID.
     */
    public AdColonyAppOptions setUserID(String userId) { return this; }

    public AdColonyAppOptions setKeepScreenOn(boolean keepScreenOn) { return this; }
}
