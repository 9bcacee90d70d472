package com.zalmevia.iemand.network;

import org.json.JSONObject;

/**
 * Reads a JSONObject like its opt methods do, but a JSON null counts as missing, so it never
 * comes back as the text "null".
 */
public class NonNullJSONObject {

    private JSONObject jsonObject;

    public NonNullJSONObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    /**
     * "" when the key is missing or null.
     */
    public String optString(String name) {
        return optString(name, "");
    }

    public String optString(String name, String fallback) {
        return jsonObject.isNull(name) ? fallback : jsonObject.optString(name, fallback);
    }

    public int optInt(String name, int fallback) {
        return jsonObject.optInt(name, fallback);
    }

    public boolean optBoolean(String name) {
        return jsonObject.optBoolean(name);
    }
}
