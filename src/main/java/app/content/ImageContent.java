/*
 * Wraps one image asset as a note element and converts between an imported attachment, stored JSON
 * with the asset id under "asset", and the in-memory Asset. Import, JSON and direct construction
 * all finish in fromAsset. The asset may be null when the import fails or the stored id is no
 * longer found. An element in that state still previews, but it is left out of the saved note
 * because buildJson returns null.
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

public class ImageContent extends NoteContent {

    private final Asset asset;

    private ImageContent(Asset asset) {
        this.asset = asset;
    }

    public static ImageContent fromImportSource(Context context, AssetManager assets, Attachment attachment) {
        // A null id from importFromUri means the attachment could not be brought in as an image.
        String assetId = assets.importFromUri(context, AssetType.IMAGE, Uri.parse(attachment.getUri()));
        if (assetId != null) {
            Asset imageAsset = assets.getAsset(assetId);
            return fromAsset(imageAsset);
        } else {
            Toast.makeText(context, R.string.composer_import_failed_subtitle, Toast.LENGTH_LONG).show();
            // After the failure toast, an element with a null asset is still returned rather than
            // null.
            return fromAsset(null);
        }
    }

    public static ImageContent fromJson(AssetManager assets, JSONObject json) throws JSONException {
        String assetId = json.getString("asset");
        // A missing asset is only logged; the element is built anyway and will be skipped at the
        // next save.
        Asset asset = assets.getAsset(assetId);
        if (asset == null) {
            CrashLog.log("ImageContent", "ImageContent did not deserialize correctly, asset not found");
        }
        return fromAsset(asset);
    }

    public static ImageContent fromAsset(Asset asset) {
        return new ImageContent(asset);
    }

    @Override
    public AssetType getType() {
        return AssetType.IMAGE;
    }

    @Override
    public String getPreview(Resources r) {
        return r.getString(R.string.element_image_content_preview);
    }

    @Override
    protected JSONObject buildJson(AssetManager assets) throws JSONException {
        // The null return travels through NoteContent.serialize to Note, which logs a warning and
        // leaves this element out of the content array.
        if (asset == null) {
            CrashLog.log("ImageContent", "Cannot serialize ImageContent, no AssetDescriptor or asset id");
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
