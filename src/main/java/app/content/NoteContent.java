/*
 * Base for note elements: subclasses supply type, preview and JSON body, and serialize adds the
 * "type" key that Note.readFromJson uses to choose a parser.
 */
package app.content;

import android.content.res.Resources;

import app.telemetry.CrashLog;
import com.selrovia.writenow.data.AssetManager;
import com.selrovia.writenow.data.model.AssetType;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NoteContent {
    public abstract AssetType getType();

    public abstract String getPreview(Resources resources);

    protected abstract JSONObject buildJson(AssetManager assets) throws JSONException;

    public String getSearchText() {
        return null;
    }

    public String getFullText() {
        return null;
    }

    public JSONObject serialize(AssetManager assets) {
        try {
            JSONObject json = buildJson(assets);
            // A null body means the element cannot be saved, and Note then drops it with a logged
            // warning.
            if (json == null) {
                return null;
            }
            json.put("type", AssetType.getName(getType()));
            return json;
        } catch (JSONException e) {
            CrashLog.logWithThrowable("Content", "An error occurred while serializing content:", e);
        }
        return null;
    }
}
