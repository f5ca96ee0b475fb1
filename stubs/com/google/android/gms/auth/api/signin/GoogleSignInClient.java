package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for the Google sign-in service's client: the device keeps no signed-in session here,
 * so sign-out completes at once, and sign-in is the device's account picker.
 */
public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(final GoogleSignInOptions options) {
        this.options = options;
    }

    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }

    /** The device's Google account picker, carrying the web client id the token is asked for. */
    public Intent getSignInIntent() {
        return AccountManager.newChooseAccountIntent(
                null, null, new String[] {"com.google"}, null, null, null, null)
            .putExtra(GoogleSignIn.EXTRA_SERVER_CLIENT_ID, options.serverClientId);
    }
}
