/*
 * getValue asks JsonFileLoader to load the file only while no config is stored. It then reads the
 * section and key with opt lookups, so missing entries never throw.
 */
package com.beldevio.android.appexe.utils;

import org.json.JSONObject;

/**
 * Server settings by section and key, e.g. ("Comm", "apiURL") or ("MobServer", "apiURL"), read
 * from the JSON file "apiParam.txt" in the app's assets.
 */
public class ConfigUtils {
    static final String CONFIG_FILE = "apiParam.txt";
    private static JSONObject config;

    static void setConfig(JSONObject values) {
        config = values;
    }

    /** The setting, or "" when the file, the section or the key is missing. */
    public static String getValue(String section, String key) {
        if (config == null) {
            JsonFileLoader.loadJsonFile(CONFIG_FILE);
        }
        // If loading stored nothing, every call retries the load and returns "".
        JSONObject values = config == null ? null : config.optJSONObject(section);
        return values == null ? "" : values.optString(key, "");
    }
}
