/*
 * Returns the device's own phone number to the web layer, first asking for the phone-numbers
 * permission if it is not held. request and the permission callback both end in resolveNumber,
 * which always resolves.
 */
package com.raldero.timeweave;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
        name = "PhoneHint",
        permissions = {
                @Permission(alias = "phone", strings = { Manifest.permission.READ_PHONE_NUMBERS }),
        }
)
public class PhoneHintPlugin extends Plugin {

    @PermissionCallback
    private void onPermission(PluginCall call) {
        // Resolves even after a denial, because resolveNumber checks the permission again and then
        // returns an empty number.
        resolveNumber(call);
    }

    @PluginMethod
    public void request(PluginCall call) {
        if (getPermissionState("phone") != PermissionState.GRANTED) {
            requestPermissionForAlias("phone", call, "onPermission");
            return;
        }
        resolveNumber(call);
    }

    private void resolveNumber(PluginCall call) {
        String number = "";
        // Any exception leaves the empty default, and a null number is mapped to empty, so the
        // call never rejects.
        try {
            if (getPermissionState("phone") == PermissionState.GRANTED) {
                if (Build.VERSION.SDK_INT >= 33) {
                    SubscriptionManager sm =
                            (SubscriptionManager) getContext().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                    number = sm.getPhoneNumber(SubscriptionManager.getDefaultSubscriptionId());
                } else {
                    TelephonyManager tm =
                            (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
                    number = tm.getLine1Number();
                }
            }
        } catch (Exception ignored) {}
        JSObject result = new JSObject();
        result.put("phone", number == null ? "" : number);
        call.resolve(result);
    }
}
