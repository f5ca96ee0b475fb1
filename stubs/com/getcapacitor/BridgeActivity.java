/*
 * Collects plugin classes before creation and builds the bridge in onCreate with its WebView as
 * content. Activity results and permission answers go to callbacks held by request code.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.core.app.ActivityOptionsCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Stand-in for Capacitor's BridgeActivity: plugins registered before {@code super.onCreate} are
 * created by the bridge, whose WebView is the content view. It also offers androidx's
 * {@code registerForActivityResult}, which Capacitor's activity inherits from ComponentActivity.
 */
public class BridgeActivity extends Activity {
    protected Bridge bridge;
    private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();
    private final Map<Integer, BiConsumer<Integer, Intent>> resultCallbacks = new HashMap<>();

    public void registerPlugin(final Class<? extends Plugin> plugin) {
        initialPlugins.add(plugin);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridge = new Bridge(this, initialPlugins);
        setContentView(bridge.getWebView());
    }

    public Bridge getBridge() {
        return bridge;
    }

    public <I, O> ActivityResultLauncher<I> registerForActivityResult(
        final ActivityResultContract<I, O> contract,
        final ActivityResultCallback<O> callback
    ) {
        // No lifecycle check is made here, so registering after the activity has started succeeds,
        // unlike androidx, which throws in that case.
        final int requestCode = 7000 + resultCallbacks.size();
        resultCallbacks.put(requestCode,
            (resultCode, data) -> callback.onActivityResult(contract.parseResult(resultCode, data)));
        return new ActivityResultLauncher<I>() {
            @Override
            public void launch(final I input, final ActivityOptionsCompat options) {
                startActivityForResult(contract.createIntent(BridgeActivity.this, input), requestCode,
                    options == null ? null : options.toBundle());
            }

            @Override
            public void unregister() {
                resultCallbacks.remove(requestCode);
            }

            @Override
            public ActivityResultContract<I, ?> getContract() {
                return contract;
            }
        };
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final BiConsumer<Integer, Intent> callback = resultCallbacks.get(requestCode);
        if (callback != null) callback.accept(resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(
        final int requestCode,
        final String[] permissions,
        final int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        bridge.onRequestPermissionsResult(requestCode);
    }

    @Override
    protected void onDestroy() {
        bridge.onDestroy();
        super.onDestroy();
    }
}
