// Stand-in for Google sign-in's options (sign-in services are not rebuilt): the scopes asked for
// and the server client id that a server auth code is wanted for.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;
import java.util.ArrayList;

public class GoogleSignInOptions {
    /**
     * Starts with no scopes, whereas Play services' default asks for the basic profile.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(new ArrayList<>(), null);

    final ArrayList<String> scopes;
    final String serverClientId;

    GoogleSignInOptions(ArrayList<String> scopes, String serverClientId) { this.scopes = scopes; this.serverClientId = serverClientId; }

    public static final class Builder {
        private final ArrayList<String> scopes;
        private String serverClientId;

        public Builder(GoogleSignInOptions options) { scopes = new ArrayList<>(options.scopes); serverClientId = options.serverClientId; }

        public Builder requestEmail() { scopes.add("email"); return this; }

        public Builder requestScopes(Scope scope, Scope... more) {
            scopes.add(scope.toString());
            for (Scope s : more) scopes.add(s.toString());
            return this;
        }

        /**
         * forceCodeForRefreshToken is ignored.
         */
        public Builder requestServerAuthCode(String serverClientId, boolean forceCodeForRefreshToken) { this.serverClientId = serverClientId; return this; }

        public GoogleSignInOptions build() { return new GoogleSignInOptions(scopes, serverClientId); }
    }
}
