/*
 * Holds a note element made of an ordered, immutable list of text items, each with a checked flag.
 * It renders that list four ways: a localized comma-separated preview, a JSON array under "items",
 * space-joined search text, and plain text with "[X] " or "[ ] " markers. Instances come from a
 * given list, pasted text, stored JSON, or the starter from empty(). Because of() turns a null
 * list into an empty one, items is never null.
 */
package app.content;

import android.content.res.Resources;

import com.selrovia.writenow.R;
import com.selrovia.writenow.data.AssetManager;
import com.selrovia.writenow.data.model.AssetType;
import com.google.common.collect.ImmutableList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChecklistContent extends NoteContent {

    private final ImmutableList<ChecklistItem> items;

    private ChecklistContent(ImmutableList<ChecklistItem> items) {
        this.items = items;
    }

    public static ChecklistContent of(ImmutableList<ChecklistItem> items) {
        return new ChecklistContent(items != null ? items : ImmutableList.of());
    }

    public static ChecklistContent empty() {
        // Unlike of(null), this starts with one unchecked item whose text is empty rather than
        // with no items.
        return new ChecklistContent(ImmutableList.of(ChecklistItem.of("", false)));
    }

    @Override
    public AssetType getType() {
        return AssetType.CHECKLIST;
    }

    public static ChecklistContent fromText(String text) {
        // Trimming first drops blank leading and trailing lines, and inner empty lines are skipped
        // below, so "a\n\nb" gives two unchecked items. Lines are not trimmed one by one: a line
        // of spaces becomes an item, and a "\r" before each "\n" stays in the item text.
        text = text.trim();
        String[] lines = text.split("\n");
        ImmutableList.Builder<ChecklistItem> builder = ImmutableList.builder();
        for (String line : lines) {
            if (!line.isEmpty()) {
                builder.add(ChecklistItem.of(line, false));
            }
        }
        return ChecklistContent.of(builder.build());
    }

    public static ChecklistContent fromJson(JSONObject json) throws JSONException {
        ImmutableList.Builder<ChecklistItem> builder = ImmutableList.builder();
        // A missing key or a non-boolean "checked" throws JSONException, which Note.load catches
        // and records as loadState 2.
        JSONArray itemsArray = json.getJSONArray("items");
        for (int i = 0; i < itemsArray.length(); i++) {
            JSONObject itemJson = itemsArray.getJSONObject(i);
            String text = itemJson.getString("text");
            boolean checked = itemJson.getBoolean("checked");
            builder.add(new ChecklistItem(text, checked));
        }
        return ChecklistContent.of(builder.build());
    }

    @Override
    public String getPreview(Resources r) {
        StringBuilder preview = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            ChecklistItem item = items.get(i);
            int format;
            if (item.isChecked()) {
                format = R.string.element_checklist_content_preview_checked_item;
            } else {
                format = R.string.element_checklist_content_preview_unchecked_item;
            }
            // Each item's text fills the checked or unchecked format string. For two items the
            // result is "first, second" in those formats, with no separator after the last one.
            preview.append(String.format(r.getString(format), item.getText()));
            if (i < (items.size() - 1)) {
                preview.append(", ");
            }
        }
        return preview.toString();
    }

    @Override
    protected JSONObject buildJson(AssetManager assets) throws JSONException {
        JSONArray itemsArray = new JSONArray();
        for (ChecklistItem item : items) {
            JSONObject itemJson = new JSONObject();
            itemJson.put("text", item.getText());
            itemJson.put("checked", item.isChecked());
            itemsArray.put(itemJson);
        }
        JSONObject json = new JSONObject();
        json.put("items", itemsArray);
        return json;
    }

    @Override
    public String getSearchText() {
        StringBuilder sb = new StringBuilder();
        for (ChecklistItem item : items) {
            sb.append(item.getText());
            sb.append(" ");
        }
        // Trim removes the space appended after the last item; an empty list gives an empty
        // string.
        return sb.toString().trim();
    }

    @Override
    public String getFullText() {
        StringBuilder sb = new StringBuilder();
        // Newlines go only between items, so two items give "[X] a\n[ ] b"; the final trim can
        // also strip trailing spaces of the last item's text.
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                sb.append("\n");
            }
            ChecklistContent.ChecklistItem item = items.get(i);
            if (item.checked) {
                sb.append("[X] ");
            } else {
                sb.append("[ ] ");
            }
            sb.append(item.getText());
        }
        return sb.toString().trim();
    }

    public ImmutableList<ChecklistItem> getItems() {
        return items;
    }

    /**
     * Immutable value; the constructor is private, so code outside this class creates items only
     * through of().
     */
    public static class ChecklistItem {
        private final String text;
        private final boolean checked;

        public static ChecklistItem of(String text, boolean checked) {
            return new ChecklistItem(text, checked);
        }

        public String getText() {
            return text;
        }

        public boolean isChecked() {
            return checked;
        }

        private ChecklistItem(String text, boolean checked) {
            this.text = text;
            this.checked = checked;
        }
    }
}
