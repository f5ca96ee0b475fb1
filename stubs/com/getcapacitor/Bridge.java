/*
 * Turns web-layer messages into plugin calls, finds each method by name and PluginMethod
 * annotation, and sends each outcome back as script the WebView evaluates. Permission answers
 * reach plugins through request codes counted from 9000.
 */
package com.getcapacitor;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Capacitor's Bridge: holds the WebView and the plugins, takes the web layer's
 * messages on the {@code androidBridge} interface and sends every outcome back through
 * {@code window.Capacitor.fromNative}.
 */
public class Bridge {
    private final BridgeActivity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<Integer, Runnable> permissionCallbacks = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private int nextRequestCode = 9000;

    Bridge(final BridgeActivity activity, final List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        this.webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(this, "androidBridge");
        for (final Class<? extends Plugin> pluginClass : pluginClasses) {
            final Plugin plugin;
            try {
                plugin = pluginClass.getDeclaredConstructor().newInstance();
            } catch (final ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plugin " + pluginClass.getName(), e);
            }
            plugin.setBridge(this);
            plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
            plugin.load();
        }
    }

    public WebView getWebView() {
        return webView;
    }

    public BridgeActivity getActivity() {
        return activity;
    }

    /** The names the web layer can call the plugins by. */
    public Set<String> getPluginNames() {
        return plugins.keySet();
    }

    /** A web-layer call: {@code {"callbackId", "pluginId", "methodName", "options"}}. */
    @JavascriptInterface
    public void postMessage(final String message) {
        // Plugin methods run on the main looper here, whereas Capacitor runs them on its own
        // background thread.
        main.post(() -> dispatch(message));
    }

    private void dispatch(final String message) {
        final PluginCall call;
        final String pluginId;
        final String methodName;
        try {
            final JSONObject json = new JSONObject(message);
            final JSONObject options = json.optJSONObject("options");
            pluginId = json.optString("pluginId");
            methodName = json.optString("methodName");
            call = new PluginCall(this, json.optString("callbackId"), pluginId, methodName,
                new JSObject(options == null ? "{}" : options.toString()));
        } catch (final JSONException e) {
            // A message that is not JSON names no call to answer.
            return;
        }
        final Plugin plugin = plugins.get(pluginId);
        final Method method = plugin == null ? null : pluginMethod(plugin, methodName);
        if (method == null) {
            call.reject("\"" + pluginId + "." + methodName + "()\" is not implemented on android", "UNIMPLEMENTED");
            return;
        }
        invoke(plugin, method, call);
    }

    private static Method pluginMethod(final Plugin plugin, final String name) {
        for (final Method method : plugin.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(PluginMethod.class)) {
                return method;
            }
        }
        return null;
    }

    private static void invoke(final Plugin plugin, final Method method, final PluginCall call) {
        try {
            method.setAccessible(true);
            method.invoke(plugin, call);
        } catch (final InvocationTargetException e) {
            call.reject(String.valueOf(e.getCause()));
        } catch (final IllegalAccessException e) {
            call.reject(e.toString());
        }
    }

    void requestPermissions(
        final Plugin plugin,
        final String[] permissions,
        final PluginCall call,
        final String callbackName
    ) {
        final int requestCode = nextRequestCode++;
        permissionCallbacks.put(requestCode, () -> {
            try {
                final Method method = plugin.getClass().getDeclaredMethod(callbackName, PluginCall.class);
                if (method.isAnnotationPresent(PermissionCallback.class)) {
                    invoke(plugin, method, call);
                    return;
                }
            } catch (final NoSuchMethodException ignored) {
                // Rejected below.
            }
            call.reject("No permission callback " + callbackName);
        });
        activity.requestPermissions(permissions, requestCode);
    }

    void onRequestPermissionsResult(final int requestCode) {
        final Runnable callback = permissionCallbacks.remove(requestCode);
        if (callback != null) callback.run();
    }

    void onDestroy() {
        for (final Plugin plugin : plugins.values()) {
            plugin.handleOnDestroy();
        }
    }

    void sendResponse(final JSObject response) {
        final String js = "window.Capacitor.fromNative(" + response + ")";
        main.post(() -> webView.evaluateJavascript(js, null));
    }
}
