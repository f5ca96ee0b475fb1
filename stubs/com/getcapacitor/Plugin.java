package com.getcapacitor;

import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Capacitor's Plugin base class: the bridge creates each plugin, hands it the bridge
 * and loads it; permission aliases come from its {@link CapacitorPlugin} annotation.
 */
public class Plugin {
    private Bridge bridge;
    // Calls the web layer keeps open through addListener, by event name.
    private final Map<String, List<PluginCall>> listeners = new HashMap<>();

    void setBridge(final Bridge bridge) {
        this.bridge = bridge;
    }

    public void load() {}

    public Bridge getBridge() {
        return bridge;
    }

    public Context getContext() {
        return bridge.getActivity();
    }

    public BridgeActivity getActivity() {
        return bridge.getActivity();
    }

    protected void handleOnDestroy() {}

    /** GRANTED when every permission of the alias is held, else PROMPT. */
    public PermissionState getPermissionState(final String alias) {
        for (final String permission : permissionsOf(alias)) {
            if (getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return PermissionState.PROMPT;
            }
        }
        return PermissionState.GRANTED;
    }

    /** Asks for the alias's permissions; the answer calls the plugin's callback method with the call. */
    protected void requestPermissionForAlias(final String alias, final PluginCall call, final String callbackName) {
        bridge.requestPermissions(this, permissionsOf(alias), call, callbackName);
    }

    private String[] permissionsOf(final String alias) {
        for (final Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (permission.alias().equals(alias)) {
                return permission.strings();
            }
        }
        throw new IllegalArgumentException("No permission alias " + alias);
    }

    /** Keeps the call open; each event of that name resolves it again. */
    @PluginMethod
    public void addListener(final PluginCall call) {
        listeners.computeIfAbsent(call.getString("eventName"), name -> new ArrayList<>()).add(call);
    }

    protected void notifyListeners(final String eventName, final JSObject data) {
        final List<PluginCall> calls = listeners.get(eventName);
        if (calls == null) return;
        for (final PluginCall call : calls) {
            call.resolve(data);
        }
    }
}
