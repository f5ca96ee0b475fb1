package com.raldero.timeweave;

import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

/**
 * Native Google sign-in through the {@code GoogleSignIn} SDK. Resolves an
 * {@code { idToken, email, name, photo }} object, or an empty {@code idToken} on
 * cancel or failure.
 */
@CapacitorPlugin(name = "GoogleAuth")
public class GoogleAuthPlugin extends Plugin {
    // The web OAuth client id the id token is requested for.
    private static final String WEB_CLIENT_ID =
        "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";

    private GoogleSignInClient client;
    /**
     * Only one sign-in call is tracked. A newer signIn replaces savedCall, and only the call held
     * when the result arrives gets resolved.
     */
    private ActivityResultLauncher<Intent> launcher;
    private PluginCall savedCall;

    @Override
    public void load() {
        // Without requestIdToken, getIdToken() is null and every sign-in resolves an empty
        // idToken.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions
            .DEFAULT_SIGN_IN)
            .requestIdToken(WEB_CLIENT_ID)
            .requestEmail()
            .build();
        client = GoogleSignIn.getClient(getActivity(), gso);
        // Registered at plugin load so the launcher exists before the activity starts.
        launcher = getActivity().registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new GoogleAuthListener(this)
        );
    }

    /** Launches the native Google account picker, resolving {@code { idToken, email, name, photo }}. */
    @PluginMethod
    public void signIn(final PluginCall call) {
        this.savedCall = call;
        // Sign out first so the account picker is always shown instead of a cached session.
        client.signOut().addOnCompleteListener(
            new GoogleAuthListener(this)
        );
    }

    /** Clears the cached Google account so the next sign-in shows the account picker. */
    @PluginMethod
    public void signOut(final PluginCall call) {
        client.signOut().addOnCompleteListener(
            task -> finishSignOut(call, task)
        );
    }

    /**
     * The sign-out result is ignored, so the picker opens even if sign-out failed.
     */
    void startSignInIntent(final Task<Void> task) {
        launcher.launch(client.getSignInIntent());
    }

    /**
     * Resolves with no data, whether or not sign-out succeeded.
     */
    private static void finishSignOut(final PluginCall call, final Task<Void> task) {
        call.resolve();
    }

    void onSignInResult(final ActivityResult result) {
        JSObject out = new JSObject();
        out.put("idToken", "");
        try {
            // getResult throws ApiException on cancel or failure, and the catch below handles it.
            GoogleSignInAccount account = GoogleSignIn
                .getSignedInAccountFromIntent(result.getData())
                .getResult(ApiException.class);
            // An account without an id token counts as a failure. Email, name and photo are set
            // only alongside a token, with null fields sent as "".
            if (account != null && account.getIdToken() != null) {
                out.put("idToken", account.getIdToken());
                out.put(
                            "email",
                            account.getEmail() == null ? "" : account.getEmail()
                        );
                out.put(
                            "name",
                            account.getDisplayName() == null ? "" : account.getDisplayName()
                        );
                out.put(
                            "photo",
                            account.getPhotoUrl() == null ? "" : account.getPhotoUrl().toString()
                        );
            }
        } catch (Exception ignored) {
            // Cancel or failure: idToken stays empty.
        }
        // The call is resolved at most once and then cleared, so a second result finds nothing to
        // resolve.
        PluginCall pending = this.savedCall;
        if (pending != null) {
            pending.resolve(out);
            this.savedCall = null;
        }
    }
}
