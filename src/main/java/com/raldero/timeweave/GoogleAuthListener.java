package com.raldero.timeweave;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Forwards the sign-in Task completion and the launched activity's result
 * to {@link GoogleAuthPlugin}.
 */
public final class GoogleAuthListener
        implements OnCompleteListener<Void>, ActivityResultCallback<ActivityResult> {

    /** One instance serves both callbacks. */
    public final GoogleAuthPlugin plugin;

    public GoogleAuthListener(final GoogleAuthPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onActivityResult(final ActivityResult result) {
        plugin.onSignInResult(result);
    }

    @Override
    public void onComplete(final Task<Void> task) {
        // The completed Task is forwarded without inspection; success or failure is judged in the
        // plugin.
        plugin.startSignInIntent(task);
    }
}
