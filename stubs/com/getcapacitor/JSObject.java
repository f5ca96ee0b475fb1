package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Capacitor's JSON object: its puts throw no checked exception, so plugin code
 * can build results inline.
 */
public class JSObject extends JSONObject {
    public JSObject() {
        super();
    }

    public JSObject(final String json) throws JSONException {
        super(json);
    }

    @Override
    public JSObject put(final String key, final boolean value) {
        return putSafe(key, value);
    }

    @Override
    public JSObject put(final String key, final int value) {
        return putSafe(key, value);
    }

    @Override
    public JSObject put(final String key, final long value) {
        return putSafe(key, value);
    }

    @Override
    public JSObject put(final String key, final double value) {
        return putSafe(key, value);
    }

    @Override
    public JSObject put(final String key, final Object value) {
        return putSafe(key, value);
    }

    private JSObject putSafe(final String key, final Object value) {
        try {
            super.put(key, value);
        } catch (final JSONException ignored) {
            // A null key or a non-finite number is left out, as Capacitor does.
        }
        return this;
    }
}
