/*
 * Null-tolerant JSON readers. The opt methods return the caller's backup when the object is null,
 * the key is absent, or the value cannot be read as the requested type. The file and string
 * parsers return null instead of throwing.
 */
package app.util;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import app.file.FileUtils;

public abstract class JsonUtils {
    public static int optInt(JSONObject json, String key, int backup) {
        try {
            // A JSON null counts as missing, so {"n": null} gives the backup directly instead of
            // going through a failed getInt.
            if (json == null || !json.has(key) || json.isNull(key)) {
                return backup;
            }
            return json.getInt(key);
        } catch (JSONException e) {
            return backup;
        }
    }

    public static long optLong(JSONObject json, String key, long backup) {
        try {
            if (json == null || !json.has(key) || json.isNull(key)) {
                return backup;
            }
            return json.getLong(key);
        } catch (JSONException e) {
            return backup;
        }
    }

    public static JSONObject optJSONObject(JSONObject json, String key, JSONObject backup) {
        try {
            // No isNull check here: a null or non-object value makes getJSONObject throw, and the
            // catch still returns backup.
            if (json == null || !json.has(key)) {
                return backup;
            }
            return json.getJSONObject(key);
        } catch (JSONException e) {
            return backup;
        }
    }

    public static String optString(JSONObject json, String key, String backup) {
        try {
            if (json == null || !json.has(key)) {
                return backup;
            }
            return json.getString(key);
        } catch (JSONException e) {
            return backup;
        }
    }

    public static JSONObject readJsonFile(File jsonFile) {
        String jsonText = FileUtils.readFile(jsonFile);
        // A null from readFile means the file could not be read. Invalid JSON also becomes null in
        // parseJson, so callers see a single null for both failures.
        if (jsonText == null) {
            return null;
        }
        return parseJson(jsonText);
    }

    public static JSONObject parseJson(String str) {
        try {
            return new JSONObject(str);
        } catch (JSONException e) {
            return null;
        }
    }
}
