// Stand-in for Firebase Cloud Messaging's token source: the token is the one a run sets in the
// system property "firebase.token"; without it the task fails as FCM does without Play services.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import java.io.IOException;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    public Task<String> getToken() {
        String token = System.getProperty("firebase.token", "");
        return token.isEmpty() ? new Task<>(null, new IOException("SERVICE_NOT_AVAILABLE")) : new Task<>(token, null);
    }
}
