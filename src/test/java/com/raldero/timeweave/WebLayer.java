package com.raldero.timeweave;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.Bridge;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android and the web layer: launches the manifest's launcher activity, posts calls to
 * the bridge's {@code androidBridge} and reads the answers that come back through
 * {@code window.Capacitor.fromNative}.
 */
final class WebLayer {
    static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    private int nextCallbackId = 1;

    private WebLayer(final ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** Launches the app as the launcher does, with {@code extra}'s action and data when given. */
    static WebLayer launch(final Intent extra) throws Exception {
        final Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        if (extra != null) intent.setAction(extra.getAction()).setDataAndType(extra.getData(), extra.getType());
        @SuppressWarnings("unchecked")
        final Class<MainActivity> launcher = (Class<MainActivity>) Class.forName(intent.getComponent().getClassName());
        final WebLayer web = new WebLayer(Robolectric.buildActivity(launcher, intent).setup());
        idle();
        return web;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    Bridge bridge() {
        return activity.getBridge();
    }

    String lastScript() {
        return shadowOf(bridge().getWebView()).getLastEvaluatedJavascript();
    }

    /** Answers the activity's last permission request as the user does, after granting {@code granted}. */
    PermissionsRequest answerPermissions(final String... granted) {
        final PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(granted);
        final int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = app.checkSelfPermission(request.requestedPermissions[i]);
        }
        // Android clears this flag when it delivers the answer; without that, the activity
        // cancels the next request at once.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return request;
    }

    /** Posts a web-layer call and returns its callback id. */
    String post(final String plugin, final String method, final String options) throws Exception {
        final String callbackId = String.valueOf(nextCallbackId++);
        bridge().postMessage(new JSONObject().put("callbackId", callbackId).put("pluginId", plugin)
            .put("methodName", method).put("options", new JSONObject(options)).toString());
        return callbackId;
    }

    /** The answer to the call, waited for up to 5 s of work off the main thread. */
    JSONObject answer(final String callbackId) throws Exception {
        for (int i = 0; i < 500; i++) {
            idle();
            final String js = lastScript();
            if (js != null && js.startsWith(FROM_NATIVE)) {
                final JSONObject answer = new JSONObject(js.substring(FROM_NATIVE.length(), js.length() - 1));
                if (callbackId.equals(answer.getString("callbackId"))) return answer;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer to call " + callbackId + "; last script: " + lastScript());
    }

    JSONObject call(final String plugin, final String method, final String options) throws Exception {
        return answer(post(plugin, method, options));
    }

    /** The data of a resolved call. */
    JSONObject resolve(final String plugin, final String method, final String options) throws Exception {
        return resolveAnswer(post(plugin, method, options));
    }

    JSONObject resolveAnswer(final String callbackId) throws Exception {
        final JSONObject answer = answer(callbackId);
        if (!answer.getBoolean("success")) throw new AssertionError("rejected: " + answer);
        return answer.getJSONObject("data");
    }
}
