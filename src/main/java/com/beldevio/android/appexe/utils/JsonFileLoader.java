/*
 * Reads an asset file whole into memory, parses it as a UTF-8 JSON object and hands it to
 * ConfigUtils.setConfig.
 */
package com.beldevio.android.appexe.utils;

import com.beldevio.android.appexe.core.AppMgr;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Loads a JSON settings file from the app's assets as the settings ConfigUtils answers from. */
public class JsonFileLoader {

    /** A missing or unreadable file leaves no settings (logged). */
    public static void loadJsonFile(String fileName) {
        JSONObject values = new JSONObject();
        try (InputStream in = AppMgr.getInstance().getContext().getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Assigned only after a successful parse, so any read or parse failure leaves values
            // as the empty object.
            values = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            LogUtil.logException(e);
        }
        // Runs on failure too, so a failed load still replaces the settings with an empty object.
        ConfigUtils.setConfig(values);
    }
}
