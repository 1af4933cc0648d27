// Stand-in for Play services' advertising id (ad services are not rebuilt): the id is the one a
// run sets in the system property "advertising.id"; without it the lookup fails as it does
// without Play services.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import java.io.IOException;

public class AdvertisingIdClient {
    /**
     * Answers on any thread; Play services throws on the main thread.
     */
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        String id = System.getProperty("advertising.id", "");
        if (id.isEmpty()) throw new IOException("Google Play services not available");
        return new Info(id);
    }

    public static final class Info {
        private final String id;

        Info(String id) { this.id = id; }

        public String getId() { return id; }
    }
}
