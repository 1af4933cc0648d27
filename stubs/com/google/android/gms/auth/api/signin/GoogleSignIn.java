// Stand-in for Google sign-in (sign-in services are not rebuilt): the signed-in account is the
// email a run sets in the system property "google.signin.email" (display name: "google.signin.name");
// without one, or without a result intent, sign-in fails with status 12501 (cancelled).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import java.util.ArrayList;
import java.util.UUID;

public final class GoogleSignIn {
    /**
     * The activity is ignored.
     */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) { return new GoogleSignInClient(options); }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = System.getProperty("google.signin.email", "");
        if (data == null || email.isEmpty()) return new Task<>(null, new ApiException(12501));
        ArrayList<String> scopes = data.getStringArrayListExtra("scopes");
        // The auth code is a fresh random UUID that no Google server would exchange for tokens.
        String authCode = data.getStringExtra("serverClientId") == null ? null : UUID.randomUUID().toString();
        return new Task<>(new GoogleSignInAccount(email, System.getProperty("google.signin.name"), authCode,
                scopes == null ? new ArrayList<>() : scopes), null);
    }
}
