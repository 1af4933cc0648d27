// Stand-in for Google sign-in's client (sign-in services are not rebuilt): the sign-in intent
// carries the options; whoever answers it hands it back as the result (see GoogleSignIn).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) { this.options = options; }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
                .putStringArrayListExtra("scopes", options.scopes).putExtra("serverClientId", options.serverClientId);
    }

    /**
     * Clears nothing; Play services signs the account out.
     */
    public Task<Void> signOut() { return new Task<>(null, null); }
}
