/*
 * Keeps an element stored in an older encrypted form as three opaque values: an integer type, a
 * data string and a password hash string. They are copied between JSON and fields unchanged and
 * never interpreted here. The preview is always the fixed encrypted-note string, and search and
 * full text stay null from the base class.
 */
package app.content;

import android.content.res.Resources;

import com.selrovia.writenow.R;
import com.selrovia.writenow.data.AssetManager;
import com.selrovia.writenow.data.model.AssetType;

import org.json.JSONException;
import org.json.JSONObject;

public class LegacyEncryptedContent extends NoteContent {

    private final int legacyType;
    private final String data;
    private final String passwordHash;

    private LegacyEncryptedContent(int legacyType, String data, String passwordHash) {
        this.legacyType = legacyType;
        this.data = data;
        this.passwordHash = passwordHash;
    }

    public static LegacyEncryptedContent of(int legacyType, String data, String passwordHash) {
        return new LegacyEncryptedContent(legacyType, data, passwordHash);
    }

    @Override
    public AssetType getType() {
        return AssetType.ENCRYPTED_LEGACY;
    }

    /**
     * Any of the three keys missing or of the wrong kind throws JSONException, which Note.load
     * records as loadState 2.
     */
    public static LegacyEncryptedContent fromJson(JSONObject json) throws JSONException {
        return of(
            json.getInt("legacyType"),
            json.getString("data"),
            json.getString("passwordHash")
        );
    }

    @Override
    public String getPreview(Resources r) {
        return r.getString(R.string.note_preview_encrypted);
    }

    @Override
    protected JSONObject buildJson(AssetManager assets) throws JSONException {
        // fromJson reads each key by name, so key order is irrelevant. A null data or hash leaves
        // that key out, and reading it back would then fail.
        JSONObject json = new JSONObject();
        json.put("data", data);
        json.put("legacyType", legacyType);
        json.put("passwordHash", passwordHash);
        return json;
    }

    public String getData() {
        return data;
    }

    public int getLegacyType() {
        return legacyType;
    }

    public String getPasswordHash() {
        return passwordHash;
    }
}
