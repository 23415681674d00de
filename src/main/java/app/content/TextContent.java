/*
 * Plain-text note element whose body string serves as preview, search text, full text and the only
 * JSON field, "body". of() turns null into an empty body, so body is never null.
 */
package app.content;

import android.content.res.Resources;

import com.selrovia.writenow.data.AssetManager;
import com.selrovia.writenow.data.model.AssetType;

import asset.Attachment;

import org.json.JSONException;
import org.json.JSONObject;

public class TextContent extends NoteContent {

    private final String body;

    private TextContent(String body) {
        this.body = body;
    }

    public static TextContent of(String body) {
        return new TextContent(body != null ? body : "");
    }

    @Override
    public AssetType getType() {
        return AssetType.TEXT;
    }

    public static TextContent fromImportSource(Attachment attachment) {
                // The attachment's URI string itself becomes the body; nothing is read from that
                // URI.
                return of(attachment.getUri());
            }

    public static TextContent fromJson(JSONObject json) throws JSONException {
        return of(json.getString("body"));
    }

    @Override
    public String getPreview(Resources r) {
        return body;
    }

    @Override
    protected JSONObject buildJson(AssetManager assets) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("body", body);
        return json;
    }

    @Override
    public String getSearchText() {
        return body;
    }

    @Override
    public String getFullText() {
        return body;
    }

    public String getBody() {
        return body;
    }
}
