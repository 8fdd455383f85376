/*
 * Null-tolerant readers for org.json values: each returns the caller's default when the object
 * itself is null, and the get and opt names are aliases of the same methods.
 */
package util;

import org.json.JSONObject;

/**
 * Reads a value of a JSON object, or the default when the key is missing, null or of another
 * type.
 */
public final class JsonUtils {

    public static String getStringOrDefault(JSONObject json, String key, String defaultValue) {
        // isNull is true both for a missing key and for a JSON null, so either gives the default
        // rather than a string made from the null value.
        return json == null || json.isNull(key) ? defaultValue : json.optString(key, defaultValue);
    }

    public static String getString(JSONObject json, String key, String defaultValue) { return getStringOrDefault(json, key, defaultValue); }

    public static String optString(JSONObject json, String key, String defaultValue) { return getStringOrDefault(json, key, defaultValue); }

    public static int getInt(JSONObject json, String key, int defaultValue) {
        return json == null ? defaultValue : json.optInt(key, defaultValue);
    }

    public static long getLong(JSONObject json, String key, long defaultValue) {
        return json == null ? defaultValue : json.optLong(key, defaultValue);
    }

    public static double getDouble(JSONObject json, String key, double defaultValue) {
        return json == null ? defaultValue : json.optDouble(key, defaultValue);
    }

    /**
     * A number counts as true when it is not 0, as servers send 1/0 for flags.
     */
    public static boolean getBoolean(JSONObject json, String key, boolean defaultValue) {
        Object value = json == null ? null : json.opt(key);
        // Numbers are checked before optBoolean, which handles only booleans and their text: 1 or
        // 2 give true, 0 gives false, and 0.5 also gives false because intValue truncates it to 0.
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return json == null ? defaultValue : json.optBoolean(key, defaultValue);
    }

    public static boolean optBoolean(JSONObject json, String key, boolean defaultValue) { return getBoolean(json, key, defaultValue); }
}
