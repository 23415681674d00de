/*
 * Wraps one audio asset as a note element and converts between an imported attachment, stored JSON
 * holding only the asset id, and the in-memory Asset. Every factory path ends in fromAsset, and
 * the asset can be null after a failed import or when a stored id no longer resolves. Such an
 * element still gives a preview, but buildJson returns null for it, so it is dropped when the note
 * is saved.
 */
package app.content;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.widget.Toast;

import app.telemetry.CrashLog;
import com.selrovia.writenow.R;
import com.selrovia.writenow.data.AssetManager;
import com.selrovia.writenow.data.model.AssetType;

import asset.Asset;
import asset.Attachment;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioContent extends NoteContent {

    private final Asset asset;

    private AudioContent(Asset asset) {
        this.asset = asset;
    }

    public static AudioContent fromImportSource(Context context, AssetManager assets, Attachment attachment) {
        // The attachment's URI string is parsed and handed to the asset manager; a null id signals
        // that the import did not succeed.
        String assetId = assets.importFromUri(context, AssetType.AUDIO, Uri.parse(attachment.getUri()));
        if (assetId != null) {
            Asset audioAsset = assets.getAsset(assetId);
            return fromAsset(audioAsset);
        } else {
            Toast.makeText(context, R.string.composer_import_failed_subtitle, Toast.LENGTH_LONG).show();
            // The user is shown a toast, but an element is still returned, carrying a null asset.
            return fromAsset(null);
        }
    }

    public static AudioContent fromJson(AssetManager assets, JSONObject json) throws JSONException {
        String assetId = json.getString("asset");
        Asset asset = assets.getAsset(assetId);
        if (asset == null) {
            CrashLog.log("AudioContent", "AudioContent did not deserialize correctly, asset not found");
        }
        return fromAsset(asset);
    }

    public static AudioContent fromAsset(Asset asset) {
        return new AudioContent(asset);
    }

    @Override
    public AssetType getType() {
        return AssetType.AUDIO;
    }

    @Override
    public String getPreview(Resources r) {
        return r.getString(R.string.element_audio_content_preview);
    }

    @Override
    protected JSONObject buildJson(AssetManager assets) throws JSONException {
        // Returning null makes NoteContent.serialize return null too, so Note skips this element
        // instead of writing an entry with no asset id.
        if (asset == null) {
            CrashLog.log("AudioContent", "Cannot serialize AudioContent, no AssetDescriptor");
            return null;
        }

        JSONObject json = new JSONObject();
        json.put("asset", asset.getId());
        return json;
    }

    public Asset getAsset() {
        return asset;
    }
}
