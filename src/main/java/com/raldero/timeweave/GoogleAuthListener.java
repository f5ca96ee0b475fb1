package com.raldero.timeweave;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Forwards the sign-in Task completion and the launched activity's result
 * to {@link GoogleAuthPlugin}.
 */
public final class GoogleAuthListener implements OnCompleteListener, ActivityResultCallback {

    /**
     * One instance serves both callbacks. They are raw types, so the argument types are not
     * checked at compile time.
     */
    public final GoogleAuthPlugin plugin;

    public GoogleAuthListener(final GoogleAuthPlugin plugin) {
        super();
        this.plugin = plugin;
    }

    @Override
    public void onActivityResult(final Object o) {
        // The cast assumes this listener is registered only with an activity-result launcher.
        plugin.onSignInResult((ActivityResult) o);
    }

    @Override
    public void onComplete(final Task o) {
        // The completed Task is forwarded without inspection; success or failure is judged in the
        // plugin.
        plugin.startSignInIntent(o);
    }
}
