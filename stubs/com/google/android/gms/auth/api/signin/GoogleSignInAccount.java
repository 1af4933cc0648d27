// Stand-in for Google sign-in's account (sign-in services are not rebuilt): what GoogleSignIn
// hands back for the run's email; no id token, id or photo is issued here.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;
import com.google.android.gms.common.api.Scope;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class GoogleSignInAccount {
    private final String email, displayName, serverAuthCode;
    private final Set<Scope> scopes = new LinkedHashSet<>();

    GoogleSignInAccount(String email, String displayName, String serverAuthCode, List<String> scopes) {
        this.email = email;
        this.displayName = displayName;
        this.serverAuthCode = serverAuthCode;
        for (String s : scopes) this.scopes.add(new Scope(s));
    }

    public String getEmail() { return email; }

    public String getDisplayName() { return displayName; }

    public String getServerAuthCode() { return serverAuthCode; }

    public String getIdToken() { return null; }

    /**
     * Always null; Play services gives the id under DEFAULT_SIGN_IN.
     */
    public String getId() { return null; }

    public Uri getPhotoUrl() { return null; }

    public Set<Scope> getRequestedScopes() { return scopes; }

    /**
     * Same set as requested; Play services reports granted ones.
     */
    public Set<Scope> getGrantedScopes() { return scopes; }
}
