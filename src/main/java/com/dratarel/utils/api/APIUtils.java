/*
 * Reads a value from a JSON object and falls back to a default when the key is absent or holds
 * JSON null.
 */
package com.dratarel.utils.api;

import org.json.JSONObject;

/**
 * Reads optional JSON values: a missing key or a JSON null gives the default.
 */
public class APIUtils {
    public static String getString(JSONObject object, String key, String defaultValue) {
        // Without this check, optString would return the text "null" for a JSON null.
        if (!object.has(key) || object.isNull(key)) {
            return defaultValue;
        }
        return object.optString(key, defaultValue);
    }

    public static Integer getInt(JSONObject object, String key, Integer defaultValue) {
        if (!object.has(key) || object.isNull(key)) {
            return defaultValue;
        }
        // optInt also turns numeric strings into numbers, so "12" gives 12. A value such as "abc"
        // gives the default, or 0 when the default is null.
        return object.optInt(key, defaultValue == null ? 0 : defaultValue);
    }
}
