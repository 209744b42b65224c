package com.ralnoren.android.api.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads values from the API's JSON, which may send numbers as strings and the other way round.
 */
public class ModelHelper {

    /**
     * Returns null for a missing key or a JSON null; any other value is returned as text.
     */
    public static String getCorrectStringValueFromJson(JSONObject json, String key) throws JSONException {
        if (json == null || !json.has(key) || json.isNull(key)) return null;
        return json.get(key).toString();
    }

    /**
     * Returns null for a missing key or a JSON null. A value that is not an object throws.
     */
    public static JSONObject getCorrectObjectValueFromJson(JSONObject json, String key) throws JSONException {
        if (json == null || !json.has(key) || json.isNull(key)) return null;
        return json.getJSONObject(key);
    }

    /**
     * Reads numbers and numeric text. A missing key, a JSON null or any other value throws.
     */
    public static int getCorrectIntegerValueFromJson(JSONObject json, String key) throws JSONException {
        if (json == null || json.isNull(key)) throw new JSONException("No integer for " + key);
        return json.getInt(key);
    }

    /**
     * Returns 0 for a missing key or a JSON null; a value that is not numeric throws.
     */
    public static double getCorrectDoubleValueFromJson(JSONObject json, String key) throws JSONException {
        if (json == null || !json.has(key) || json.isNull(key)) return 0d;
        return json.getDouble(key);
    }

    /**
     * "http://" at the start becomes "https://"; null stays null.
     */
    public static String correctHttpToHttps(String url) {
        if (url != null && url.startsWith("http://")) {
            return "https://" + url.substring("http://".length());
        }
        return url;
    }
}
