package com.getcapacitor;

/**
 * Stand-in for Capacitor's PluginCall: one call from the web layer, with its options, answered
 * through the bridge.
 */
public class PluginCall {
    private final Bridge bridge;
    private final String callbackId;
    private final String pluginId;
    private final String methodName;
    private final JSObject data;

    PluginCall(
        final Bridge bridge,
        final String callbackId,
        final String pluginId,
        final String methodName,
        final JSObject data
    ) {
        this.bridge = bridge;
        this.callbackId = callbackId;
        this.pluginId = pluginId;
        this.methodName = methodName;
        this.data = data;
    }

    public JSObject getData() {
        return data;
    }

    /** The option as a string, or null when it is missing or not a string. */
    public String getString(final String key) {
        final Object value = data.opt(key);
        return value instanceof String ? (String) value : null;
    }

    public Boolean getBoolean(final String key, final Boolean defaultValue) {
        final Object value = data.opt(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    // A call kept open by addListener is resolved once for each event.
    public void resolve(final JSObject result) {
        final JSObject out = header();
        out.put("success", true);
        out.put("data", result);
        bridge.sendResponse(out);
    }

    public void reject(final String message) {
        reject(message, null, null);
    }

    public void reject(final String message, final String code) {
        reject(message, code, null);
    }

    public void reject(final String message, final String code, final Exception exception) {
        final JSObject error = new JSObject();
        error.put("message", message);
        error.put("code", code);
        final JSObject out = header();
        out.put("success", false);
        out.put("error", error);
        bridge.sendResponse(out);
    }

    private JSObject header() {
        final JSObject out = new JSObject();
        out.put("callbackId", callbackId);
        out.put("pluginId", pluginId);
        out.put("methodName", methodName);
        return out;
    }
}
