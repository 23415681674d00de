/*
 * Models one note: its title, timestamps, color and ordered content elements, plus values derived
 * when it is saved. load parses stored JSON and compares its minClientVersion with this client.
 * Only version 12 is read, through readFromJson, and loadState records the outcome. serialize
 * writes the note back and, in the same pass, rebuilds the search text, the preview and the set of
 * referenced asset ids, so those are current only after a serialize call. The Resources and
 * AssetManager given to the constructor are passed on to elements for previews and asset lookups.
 */
package app.content;

import android.content.res.Resources;
import android.text.TextUtils;

import com.selrovia.writenow.R;
import com.selrovia.writenow.data.AssetManager;
import com.selrovia.writenow.data.model.AssetType;
import com.selrovia.writenow.data.model.note.NoteColor;
import com.google.common.base.Preconditions;

import app.telemetry.CrashLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.TimeUtils;
import app.util.JsonUtils;

public class Note {
    private final int clientVersion;

    private String title;
    private long lastModified;
    private long created;
    private NoteColor color = NoteColor.DEFAULT;
    private List<NoteContent> contents;
    private final AssetManager assets;
    private String fileName;
    private String noteId;
    private boolean encrypted;
    private boolean legacy;
    private boolean timestampsFrozen;

    private String searchText;

    private String preview;
    private final Set<String> referencedAssetIds;
    private final Resources resources;
    /**
     * 0 before load or reset, 1 once read or reset, 2 after a parse error or unknown element type,
     * 3 when the stored format is not one this client reads.
     */
    private int loadState;

    public Note(String noteId, int clientVersion, Resources r, AssetManager assets) {
        this.noteId = Preconditions.checkNotNull(noteId);
        this.clientVersion = clientVersion;
        this.resources = r;
        this.assets = assets;
        contents = new ArrayList<>();
        referencedAssetIds = new HashSet<>();
        loadState = 0;
    }

    private void readFromJson(JSONObject json) throws JSONException {
        title = json.getString("title");
        created = json.getLong("created");
        lastModified = json.getLong("lastModified");

        // A missing color key passes an empty name to NoteColor.fromName.
        color = NoteColor.fromName(JsonUtils.optString(json, "color", ""));

        // Clearing first means loading into an existing Note does not keep its earlier elements.
        contents.clear();
        JSONArray jsonArray = json.getJSONArray("content");
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject elementJson = jsonArray.getJSONObject(i);
            AssetType type = AssetType.find(elementJson.getString("type"));
            NoteContent contentElement;
            switch (type) {
                case TEXT:
                    contentElement = TextContent.fromJson(elementJson);
                    break;
                case CHECKLIST:
                    contentElement = ChecklistContent.fromJson(elementJson);
                    break;
                case IMAGE:
                    contentElement = ImageContent.fromJson(assets, elementJson);
                    break;
                case AUDIO:
                    contentElement = AudioContent.fromJson(assets, elementJson);
                    break;
                case ENCRYPTED_LEGACY:
                    contentElement = LegacyEncryptedContent.fromJson(elementJson);
                    break;
                // An unknown type stops reading at once. Elements parsed before it stay in
                // contents, later ones are skipped, and loadState moves from 1 to 2.
                default:
                    CrashLog.log("Note", "An error occurred while deserializing note content, unknown type: " + type);
                    loadState = 2;
                    return;
            }
            contents.add(contentElement);
        }
    }

    public long getCreated() {
        return created;
    }

    public String getNoteId() {
        return noteId;
    }

    /**
     * Once set, serialize keeps the existing lastModified instead of stamping the current time;
     * nothing in this class unsets it.
     */
    public void freezeTimestamps() {
        timestampsFrozen = true;
    }

    /**
     * The live list is returned, so edits by callers change the note directly.
     */
    public List<NoteContent> getContents() {
        return contents;
    }

    public long getLastModified() {
        return lastModified;
    }

    public NoteColor getColor() {
        return color;
    }

    public String getPreview() {
        return preview;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Rebuilt only by serialize and empty until the first call.
     */
    public Set<String> getReferencedAssetIds() {
        return referencedAssetIds;
    }

    public int getLoadState() {
        return loadState;
    }

    public String getSearchText() {
        return searchText;
    }

    public String getTitle() {
        return title;
    }

    public void load(String serialized) {
        try {
            JSONObject json = new JSONObject(serialized);
            int minClientVersion = json.getInt("minClientVersion");
            if (clientVersion >= minClientVersion) {
                // legacy is set before the version switch. For example, minClientVersion 10 with a
                // client at 12 sets legacy true and loadState 3, while 12 sets legacy false and
                // reads the note.
                legacy = 12 > minClientVersion;
                switch (minClientVersion) {
                    case 12:
                        // Set before reading so readFromJson can replace it with 2 when it meets
                        // an unknown element type.
                        loadState = 1;
                        readFromJson(json);
                        break;
                    default:
                        loadState = 3;
                }
            } else {
                loadState = 3;
            }
        } catch (JSONException e) {
            CrashLog.logWithThrowable("Note", "Error occurred parsing note", e);
            loadState = 2;
        }
    }

    /**
     * Starts a blank note: contents are emptied and both timestamps set from TimeUtils.now(),
     * while title, color and ids keep their values.
     */
    public void reset() {
        contents.clear();
        created = TimeUtils.now();
        lastModified = TimeUtils.now();
        loadState = 1;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public boolean isLegacy() {
        return legacy;
    }

    public String serialize() {
        try {
            JSONObject json = new JSONObject();

            // Every save stamps lastModified with the current time unless freezeTimestamps was
            // called.
            if (!timestampsFrozen) {
                lastModified = TimeUtils.now();
            }

            json.put("minClientVersion", 12);
            json.put("title", title);
            json.put("created", created);
            json.put("lastModified", lastModified);
            json.put("color", color.name());

            // Cleared before the loop so ids of removed images or audio do not linger; only
            // elements that serialize successfully add their id back.
            referencedAssetIds.clear();

            // Generate search and preview text
            StringBuilder searchText = new StringBuilder(getTitle()).append(" ");
            StringBuilder preview = new StringBuilder();
            JSONArray contentArray = new JSONArray();
            for (NoteContent content : contents) {
                JSONObject contentJson = content.serialize(assets);
                if (contentJson != null) {
                    contentArray.put(contentJson);

                    // Asset refs
                    if (content instanceof ImageContent) {
                        // getAsset() is non-null here, because image and audio elements without an
                        // asset return null from serialize and never reach this branch.
                        referencedAssetIds.add(((ImageContent) content).getAsset().getId());
                    } else if (content instanceof AudioContent) {
                        referencedAssetIds.add(((AudioContent) content).getAsset().getId());
                    }

                    // Text content, non-encrypted notes only
                    if (!isEncrypted()) {
                        String t = content.getSearchText();
                        if (!TextUtils.isEmpty(t)) {
                            searchText.append(t).append(" ");
                        }
                        // The check is on the length so far, so the last appended preview can go
                        // past 200; the text is cut back after the loop.
                        if (preview.length() < 200) {
                            preview.append(content.getPreview(resources)).append(" ");
                        }
                    }

                } else {
                    CrashLog.log("Note", "Warning, content (" + content + ") did not serialize properly, ignoring content");
                }
            }
            json.put("content", contentArray);

            // Postprocess preview text
            this.searchText = searchText.toString().trim();
            // Line breaks become spaces so the preview reads as a single line.
            this.preview = preview.toString().trim().replace("\n", " ");
            // An encrypted note always shows the fixed encrypted preview, ahead of the empty and
            // length checks.
            if (isEncrypted()) {
                this.preview = resources.getString(R.string.note_preview_encrypted);
            } else if (this.preview.isEmpty()) {
                this.preview = resources.getString(R.string.note_preview_empty);
            } else if (this.preview.length() > 200) {
                this.preview = this.preview.substring(0, 200);
                this.preview = this.preview + resources.getString(R.string.ellipsis);
            }

            return json.toString();
        } catch (JSONException e) {
            // On a JSON error null is returned and searchText and preview keep their old values,
            // though lastModified and the asset ids may already have changed.
            CrashLog.logWithThrowable("Note", "Unable to serialize Note data:", e);
        }

        return null;
    }

    public void setColor(NoteColor color) {
        this.color = color;
    }

    public void setContents(List<NoteContent> contents) {
        // The given list replaces the internal one without a copy, and later load or reset calls
        // clear that same list in place.
        this.contents = contents;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public void setNoteId(String noteId) {
        this.noteId = Preconditions.checkNotNull(noteId);
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
