package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for the Google sign-in service, which is not rebuilt here. The account picker's result
 * intent carries the account in the extras {@code idToken}, {@code email}, {@code displayName}
 * and {@code photoUrl}; a result with none of them is a cancelled sign-in (status 12501).
 */
public final class GoogleSignIn {
    static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";

    private static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {}

    public static GoogleSignInClient getClient(final Activity activity, final GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(final Intent data) {
        if (data == null || !(data.hasExtra("idToken") || data.hasExtra("email")
                || data.hasExtra("displayName") || data.hasExtra("photoUrl"))) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        }
        final String photoUrl = data.getStringExtra("photoUrl");
        return Tasks.forResult(new GoogleSignInAccount(
            data.getStringExtra("idToken"),
            data.getStringExtra("email"),
            data.getStringExtra("displayName"),
            photoUrl == null ? null : Uri.parse(photoUrl)));
    }
}
