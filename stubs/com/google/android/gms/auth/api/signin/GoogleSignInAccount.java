/*
 * Holds just four values; the real account also reports an id and granted scopes.
 */
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

/** Stand-in for the Google sign-in service's account: what the account picker handed back. */
public final class GoogleSignInAccount {
    private final String idToken;
    private final String email;
    private final String displayName;
    private final Uri photoUrl;

    GoogleSignInAccount(final String idToken, final String email, final String displayName, final Uri photoUrl) {
        this.idToken = idToken;
        this.email = email;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }
}
